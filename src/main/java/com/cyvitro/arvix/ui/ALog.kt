package com.cyvitro.arvix.ui

/** JVM stand-in for Android's Log.d: prints "[tag] msg" to stderr when ARVIX_DEBUG is set. */
object ALog {
    private val on = System.getenv("ARVIX_DEBUG") != null

    fun d(tag: String, msg: String) { if (on) System.err.println("[$tag] $msg") }
}
