package com.cyvitro.arvix.net

import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery

/** Makes libVLC loadable before the first MediaPlayerFactory is built. */
object VlcLib {
    @Volatile private var ready = false

    @Synchronized
    fun init() {
        if (ready) return
        // Debian's multiarch folder (e.g. /usr/lib/aarch64-linux-gnu) is not among vlcj's
        // well-known Linux folders, so it is handed to discovery as the JNA library path.
        if (System.getProperty("jna.library.path") == null) {
            System.setProperty("jna.library.path", "/usr/lib/${System.getProperty("os.arch")}-linux-gnu")
        }
        if (!NativeDiscovery().discover()) throw IllegalStateException("libVLC no encontrada")
        ready = true
    }
}
