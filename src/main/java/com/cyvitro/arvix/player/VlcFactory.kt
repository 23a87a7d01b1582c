package com.cyvitro.arvix.player

import com.cyvitro.arvix.net.VlcLib
import uk.co.caprica.vlcj.factory.MediaPlayerFactory

/**
 * Process-wide shared libVLC MediaPlayerFactory.
 *
 * Creating a factory loads and initialises the VLC core, so it is created once and reused.
 */
object VlcFactory {
    @Volatile private var factory: MediaPlayerFactory? = null

    @Synchronized
    fun get(): MediaPlayerFactory {
        // Once set, the factory is returned as is, so the options below apply only to the first
        // successful call.
        factory?.let { return it }
        val t0 = System.currentTimeMillis()
        VlcLib.init()
        val f = MediaPlayerFactory(
            "--no-video-title-show", "--quiet", "--no-stats", "--no-osd", "--no-snapshot-preview",
            // Caching, reconnect, bitrate selection and a browser User-Agent.
            "--network-caching=2500", "--live-caching=2500", "--http-reconnect",
            "--adaptive-logic=highest",
            "--http-user-agent=Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
        )
        // Assigned only after construction succeeds, so a failed init leaves it null and the next
        // call retries.
        factory = f
        System.err.println("[arvix] libVLC ready in ${System.currentTimeMillis() - t0} ms")
        return f
    }

    /**
     * Start loading libVLC in a background daemon thread. Does nothing if the factory already
     * exists; any later [get] returns the already-created factory.
     */
    fun warmUp() {
        // Unlocked read: a race only starts an extra thread that waits on the lock and gets the
        // same factory.
        if (factory != null) return
        Thread({ runCatching { get() }.onFailure { System.err.println("[arvix] libVLC warm-up failed: $it") } }, "arvix-vlc-warmup")
            .apply { isDaemon = true }.start()
    }
}
