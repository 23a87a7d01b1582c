/*
 * Turns a Down or Right arrow key-down into a jump to content: first the last remembered content
 * position, otherwise the content requester.
 */
package com.cyvitro.arvix.ui.tv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import com.cyvitro.arvix.ui.awtCode
import java.awt.event.KeyEvent as AwtKeyEvent

/** Down/Right arrow from the nav rail jumps to the remembered content position. */
internal class DownRightArrowHandler(
    private val box: BoxScope,
    private val focus: TvFocus,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        if (ev.type != KeyEventType.KeyDown) return false
        if ((ev.awtCode == AwtKeyEvent.VK_DOWN || ev.awtCode == AwtKeyEvent.VK_RIGHT) && !FocusTracker.focusLastContent())
            // Runs only when FocusTracker reports false; runCatching swallows any requestFocus
            // failure.
            box.runCatching { focus.content.requestFocus() }
        // Both arrows are consumed even when focus did not move, while other keys return false.
        return ev.awtCode == AwtKeyEvent.VK_DOWN || ev.awtCode == AwtKeyEvent.VK_RIGHT
    }
}
