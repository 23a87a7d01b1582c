package com.cyvitro.arvix.player

/** An id→label pair. */
data class Track(val id: Int, val name: String)
