/*
 * Plays FakeSidecar media through a real PlayerController and engine. The tests cover source
 * fallback, resume and progress on close, key handling with controls and panels, and channel
 * zapping. open builds the controller the way the player screen does, with its finish callback
 * wired to finishPlayback. It sets Model.play and Model.controller and calls start on the Swing
 * event thread, and later key and finish calls also run there through edt.
 */
package com.cyvitro.arvix.player

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.cyvitro.arvix.FakeSidecar
import com.cyvitro.arvix.Model
import com.cyvitro.arvix.net.Channel
import com.cyvitro.arvix.net.WatchProgress
import com.cyvitro.arvix.ui.PlayRequest
import com.cyvitro.arvix.ui.finishPlayback
import com.cyvitro.arvix.waitUntil
import java.awt.event.KeyEvent.VK_ESCAPE
import java.awt.event.KeyEvent.VK_PAGE_DOWN
import java.awt.event.KeyEvent.VK_RIGHT
import java.awt.event.KeyEvent.VK_SPACE
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/** PlayerController with real libVLC: fallback, resume, progress, keys and channel zapping. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PlayerControllerTest {
    @BeforeAll
    fun boot() = FakeSidecar.start()

    /**
     * Runs block on the Swing event thread, waits for it, and returns its value. The unchecked
     * cast lets a nullable T pass through.
     */
    private fun <T> edt(block: () -> T): T {
        var r: T? = null
        SwingUtilities.invokeAndWait { r = block() }
        @Suppress("UNCHECKED_CAST") return r as T
    }

    /**
     * Builds a Compose key event from an AWT key code.
     */
    @OptIn(androidx.compose.ui.InternalComposeUiApi::class)
    private fun key(code: Int, type: KeyEventType = KeyEventType.KeyDown) = KeyEvent(Key(code), type)

    /** A controller as the player screen makes it, ending through finishPlayback. */
    private fun open(req: PlayRequest, channels: List<Channel> = emptyList()): PlayerController {
        val ui = PlayerUiState()
        val c = PlayerController(req, ui, PlayerHolder.engine(), channels) { reason, pos, dur, _ ->
            finishPlayback(req, reason, pos, dur, false)
        }
        edt { Model.play = req; Model.controller = c; c.start() }
        return c
    }

    @Test
    fun failedSourceFallsBackKeepingTheResumePointAndCloseRecordsProgress() {
        // pm's first server, gone.mp4, returns 404, so playback must move to index 1 and still
        // seek to 16 s.
        val c = open(PlayRequest("pm", "Peli", "movie", startMs = 16_000))
        assertTrue(waitUntil(20_000) { c.ui.serverIndex == 1 && c.engine.playing })
        assertEquals(listOf("gone.mp4", "test.mp4"), c.ui.servers)
        assertTrue(waitUntil { c.engine.timeMs >= 16_000 })
        edt { c.finishWith("closed") }
        val e = WatchProgress.entries["pm"]!!
        // The saved position is at or past the resume point, and the duration is the resource
        // clip's length, about 20 s.
        assertTrue(e.posMs >= 16_000 && e.durMs in 19_000..21_000, "$e")
        assertNull(Model.play)
        assertNull(Model.controller)
    }

    @Test
    fun keysFollowTheControlsAndPanels() {
        val c = open(PlayRequest("pm", "Peli", "movie"))
        val ui = c.ui
        assertTrue(waitUntil(20_000) { c.engine.playing && ui.playing })
        edt {
            assertFalse(c.handleKey(key(VK_RIGHT)))              // controls shown: the focused button takes it
            ui.panel = "speed"
            // The first Escape key up closes the open panel and the second hides the controls.
            // With the controls hidden, Right seeks 10 s and Space pauses.
            assertTrue(c.handleKey(key(VK_ESCAPE, KeyEventType.KeyUp)))
            assertNull(ui.panel)
            c.handleKey(key(VK_ESCAPE, KeyEventType.KeyUp))
            assertFalse(ui.controlsVisible)
            assertTrue(c.handleKey(key(VK_RIGHT)))
            assertEquals("+10 s", ui.feedback)
            assertTrue(c.handleKey(key(VK_SPACE)))
        }
        assertTrue(waitUntil { !c.engine.playing })
        // Escape with playback paused and the controls hidden ends playback, which clears
        // Model.play.
        edt { c.handleKey(key(VK_ESCAPE, KeyEventType.KeyUp)) }
        assertNull(Model.play)
    }

    @Test
    fun zapWrapsAndOnlyTheLastOfABurstCommits() {
        val chans = listOf(Channel("c1", "Uno", 1, "A", ""), Channel("c2", "Dos", 2, "A", ""), Channel("c3", "Tres", 3, "B", ""))
        val c = open(PlayRequest("c1", "Uno", "live"), chans)
        val ui = c.ui
        // From c1 at index 0, Page Down wraps to c3 in the badge while channelIdx stays 0. The
        // second press shows c2, and only that choice commits, moving channelIdx to 1.
        edt { c.handleKey(key(VK_PAGE_DOWN)) }
        assertEquals("c3", ui.badge?.id)
        assertEquals(0, ui.channelIdx)
        edt { c.handleKey(key(VK_PAGE_DOWN)) }
        assertEquals("c2", ui.badge?.id)
        assertTrue(waitUntil { ui.channelIdx == 1 })
        assertEquals("Dos", ui.title)
        // After 600 ms the index is still 1, so the first press of the burst never commits late.
        Thread.sleep(600)
        assertEquals(1, ui.channelIdx)
        edt { c.finishWith("closed") }
        // Closing a live channel leaves no progress entry.
        assertNull(WatchProgress.entries["c1"])
    }
}
