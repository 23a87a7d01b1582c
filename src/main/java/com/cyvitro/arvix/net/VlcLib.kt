package com.cyvitro.arvix.net

import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery

/** Makes libVLC loadable before the first MediaPlayerFactory is built. */
object VlcLib {
    @Volatile private var ready = false

    @Synchronized
    fun init() {
        if (ready) return
        if (!NativeDiscovery().discover()) throw IllegalStateException("libVLC no encontrada")
        ready = true
    }
}
