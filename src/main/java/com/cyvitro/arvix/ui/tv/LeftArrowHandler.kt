package com.cyvitro.arvix.ui.tv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import com.cyvitro.arvix.ui.Nav
import com.cyvitro.arvix.ui.awtCode
import java.awt.event.KeyEvent as AwtKeyEvent

/** Left arrow: move focus left, or, when nothing lies to the left and Nav has no top entry,
 *  back to the nav item of the current section. */
internal class LeftArrowHandler(
    private val focusManager: FocusManager,
    private val box: BoxScope,
    private val focus: TvFocus,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        if (ev.type != KeyEventType.KeyDown || ev.awtCode != AwtKeyEvent.VK_LEFT) return false
        if (!focusManager.moveFocus(FocusDirection.Left) && Nav.top == null) {
            // getValue throws when the current section has no nav item; runCatching drops that
            // failure, so the key is still consumed.
            box.runCatching { focus.navItems.getValue(Nav.section).requestFocus() }
        }
        // Every Left key-down is consumed, even when focus stays where it was.
        return true
    }
}
