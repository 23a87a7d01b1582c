package com.cyvitro.arvix.ui.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import com.cyvitro.arvix.ui.awtCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Left/right key navigation across the items of a lazy row, one item per key.
 * Targets that are not composed yet are scrolled in first and focused a frame later.
 */
class RowNav(
    private val state: LazyListState,
    private val scope: CoroutineScope,
) {
    /**
     * One requester per index, so the item and onKey share the same instance.
     */
    private val reqs = HashMap<Int, FocusRequester>()

    fun req(index: Int): FocusRequester = reqs.getOrPut(index) { FocusRequester() }

    /** Index of the entry that currently has focus, -1 for none. */
    var focused = -1

    var count = 0

    /** Moves focus one entry left or right; past the left edge [TvEdges.left] is invoked. */
    fun onKey(e: KeyEvent): Boolean {
        if (e.type != KeyEventType.KeyDown) return false
        // Arrow keys mean keyboard mode.
        FocusTracker.pointer = false
        val step = when (e.awtCode) {
            java.awt.event.KeyEvent.VK_LEFT -> -1
            java.awt.event.KeyEvent.VK_RIGHT -> 1
            else -> return false
        }
        // With no focus (-1) or a stale index past count, the key is left unhandled.
        if (focused !in 0 until count) return false
        val next = focused + step
        if (next < 0) {
            TvEdges.left?.invoke()
            return true
        }
        // The right edge consumes the key, so focus stays in the row.
        if (next >= count) return true
        val composed = state.layoutInfo.visibleItemsInfo.any { it.index == next }
        // A failed request falls through to the scroll path.
        if (composed && runCatching { req(next).requestFocus() }.isSuccess) return true
        // Target not composed: scroll to one item before it, wait a frame, then focus it.
        scope.launch {
            // For example, next = 5 scrolls to item 4, so item 5 is composed just after it. maxOf
            // keeps next = 0 at 0.
            runCatching { state.scrollToItem(maxOf(0, next - 1)) }
            withFrameNanos { }
            runCatching { req(next).requestFocus() }
        }
        // Returns true before the launched focus request has run.
        return true
    }
}
