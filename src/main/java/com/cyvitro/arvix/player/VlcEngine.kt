/*
 * Wraps a vlcj embedded media player and exposes its video frames and playback status as Compose
 * state. The format callback records the source size and requests 32-bit frames. The render
 * callback copies each frame into a rotating set of Skia bitmaps and publishes it as frame. Player
 * events update the status fields. Control methods call vlcj and usually set the matching field at
 * once instead of waiting for an event. release must be the last call, and frames that arrive
 * after it are dropped.
 */
package com.cyvitro.arvix.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import java.nio.ByteBuffer
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import uk.co.caprica.vlcj.media.TrackType
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallbackAdapter
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

class VlcEngine {

    var frame: ImageBitmap? by mutableStateOf(null)
        private set
    /**
     * Incremented once per published frame, so observers get a new value for every frame even
     * though the ring reuses its bitmaps.
     */
    var frameTick by mutableLongStateOf(0L)
        private set
    var videoWidth by mutableIntStateOf(0)
        private set
    var videoHeight by mutableIntStateOf(0)
        private set

    var playing by mutableStateOf(false)
        private set
    var buffering by mutableFloatStateOf(0f)
        private set
    var timeMs by mutableLongStateOf(0L)
        private set
    var lengthMs by mutableLongStateOf(0L)
        private set
    var ended by mutableStateOf(false)
        private set
    var failed by mutableStateOf(false)
        private set
    var opening by mutableStateOf(false)
        private set
    var rate by mutableFloatStateOf(1f)
        private set

    var audioTracks by mutableStateOf<List<Track>>(emptyList())
        private set
    var subTracks by mutableStateOf<List<Track>>(emptyList())
        private set
    /**
     * Stays -1 until refreshTracks reads the player's current selection.
     */
    var audioTrack by mutableIntStateOf(-1)
        private set
    var subTrack by mutableIntStateOf(-1)
        private set
    var muted by mutableStateOf(false)
        private set

    /**
     * After play, buffering is 0, so this stays true until a buffering event reports more than
     * 99.9, unless playback ended or failed; for example, 50 gives true and 100 gives false.
     */
    val loading: Boolean
        get() = opening || (buffering in 0f..99.9f && !ended && !failed)

    /**
     * Reused across frames and reallocated only when the needed byte count changes.
     */
    private var scratch = ByteArray(0)
    /**
     * Three bitmaps are used in turn, so each bitmap is refilled only every third frame.
     */
    private val ring = Array(3) { Bitmap() }
    private var ringIdx = 0
    private var fmtW = 0
    private var fmtH = 0
    /**
     * Volatile, so the flag set by release is seen by the frame callback.
     */
    @Volatile private var released = false

    private val factory = VlcFactory.get()
    private val player = factory.mediaPlayers().newEmbeddedMediaPlayer()

    init {
        val fmt = object : BufferFormatCallbackAdapter() {
            override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat {
                fmtW = sourceWidth; fmtH = sourceHeight
                videoWidth = sourceWidth; videoHeight = sourceHeight
                // RV32 gives 32 bits per pixel, which matches the BGRA_8888 layout used in
                // onFrame.
                return RV32BufferFormat(sourceWidth, sourceHeight)
            }
        }
        // Called for each decoded frame; hands the first plane to onFrame.
        val callback = RenderCallback { _: MediaPlayer, buffers: Array<ByteBuffer>, bf: BufferFormat ->
            onFrame(buffers[0], bf)
        }
        player.videoSurface().set(factory.videoSurfaces().newVideoSurface(fmt, callback, true))

        player.events().addMediaPlayerEventListener(object : MediaPlayerEventAdapter() {
            // Clears ended and failed so a restart or retry after an error reports fresh state.
            override fun playing(mp: MediaPlayer) { playing = true; opening = false; ended = false; failed = false }
            override fun paused(mp: MediaPlayer) { playing = false }
            override fun stopped(mp: MediaPlayer) { playing = false }
            // Setting ended makes togglePause restart from zero instead of pausing.
            override fun finished(mp: MediaPlayer) { playing = false; ended = true }
            override fun error(mp: MediaPlayer) { playing = false; opening = false; failed = true }
            override fun opening(mp: MediaPlayer) { opening = true }
            override fun buffering(mp: MediaPlayer, newCache: Float) { buffering = newCache }
            override fun timeChanged(mp: MediaPlayer, newTime: Long) { timeMs = newTime }
            override fun lengthChanged(mp: MediaPlayer, newLength: Long) { lengthMs = newLength }
            // Track lists are read again on ready and on stream events, because tracks can appear
            // or change during playback.
            override fun mediaPlayerReady(mp: MediaPlayer) { opening = false; refreshTracks() }
            override fun elementaryStreamAdded(mp: MediaPlayer, type: TrackType, id: Int) { refreshTracks() }
            override fun elementaryStreamSelected(mp: MediaPlayer, type: TrackType, id: Int) { refreshTracks() }
        })
    }

    private fun onFrame(buf: ByteBuffer, fmt: BufferFormat) {
        // Drops frames that arrive during or after release.
        if (released) return
        val w = fmt.width
        val h = fmt.height
        // Rows can be padded beyond w*4 bytes. For example, a 1920x1080 frame with a pitch of 7680
        // needs 8,294,400 bytes.
        val stride = fmt.pitches[0]          // bytes per row, BGRX 32-bit
        val need = stride * h
        if (scratch.size != need) scratch = ByteArray(need)
        // Reads from a duplicate, so rewinding does not move the shared buffer's own position.
        buf.duplicate().apply { rewind(); get(scratch, 0, need) }

        val bmp = ring[ringIdx]
        // Cycles through the ring as 0, 1, 2, 0 and so on.
        ringIdx = (ringIdx + 1) % ring.size
        // OPAQUE, because the fourth byte of each pixel is padding, not alpha.
        val info = ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
        // Publishes only on success; otherwise the previous frame and tick stay as they were.
        if (bmp.installPixels(info, scratch, stride)) {
            bmp.setImmutable()
            frame = bmp.asComposeImageBitmap()
            frameTick += 1
        }
    }

    private fun refreshTracks() {
        // Any failure is swallowed, and the earlier lists and selections are kept.
        runCatching {
            audioTracks = player.audio().trackDescriptions().map { Track(it.id(), it.description()) }
            subTracks = player.subpictures().trackDescriptions().map { Track(it.id(), it.description()) }
            audioTrack = player.audio().track()
            subTrack = player.subpictures().track()
        }
    }

    fun play(url: String, startMs: Long = 0L) {
        // Clears the previous media's state before the new media reports its own; the position
        // starts at startMs, so a fallback before playback keeps it.
        ended = false; failed = false; opening = true
        buffering = 0f; timeMs = startMs; lengthMs = 0
        val opts = mutableListOf<String>()
        // Passed only when positive, in seconds; for example, 90500 ms becomes ":start-time=90.5".
        if (startMs > 0) opts += ":start-time=${startMs / 1000.0}"
        player.media().play(url, *opts.toTypedArray())
    }

    fun togglePause() {
        // Once the media has ended, the player is sent back to 0 and started again.
        if (ended) { player.controls().setTime(0); player.controls().play() } else player.controls().pause()
    }

    fun setPause(p: Boolean) { player.controls().setPause(p) }

    fun seekBy(deltaMs: Long) {
        val len = lengthMs
        val t = (timeMs + deltaMs).coerceAtLeast(0)
        // When the length is known, the target stays 1.5 s before the end; for example, with a
        // length of 60000, a time of 59000 and a delta of 10000, the target is 58500.
        val target = if (len > 0) t.coerceAtMost(len - 1500) else t
        // timeMs is updated right away, so repeated seeks build on the target without waiting for
        // timeChanged.
        player.controls().setTime(target); timeMs = target
    }

    fun seekTo(ms: Long) { player.controls().setTime(ms.coerceAtLeast(0)); timeMs = ms }

    /**
     * The state field is set at once without confirmation from the player; the same holds for the
     * track selectors below.
     */
    fun changeRate(r: Float) { player.controls().setRate(r); rate = r }

    fun selectAudio(id: Int) { player.audio().setTrack(id); audioTrack = id }

    fun selectSub(id: Int) { player.subpictures().setTrack(id); subTrack = id }

    /**
     * The flag is flipped first, and the new value is then sent to the player.
     */
    fun toggleMute() { muted = !muted; player.audio().setMute(muted) }

    /**
     * A failure is returned as a Result instead of being thrown.
     */
    fun stop(): Result<Unit> = runCatching { player.controls().stop() }

    /** Stops and releases the native player; frames arriving afterwards are ignored. */
    fun release() {
        // The flag is set before teardown so late frames are ignored; each step has its own
        // runCatching, so a failed stop does not skip release.
        released = true
        runCatching { player.controls().stop() }
        runCatching { player.release() }
    }
}
