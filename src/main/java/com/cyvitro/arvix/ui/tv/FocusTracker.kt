package com.cyvitro.arvix.ui.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App-wide focus bookkeeping: the [current] focus, when it was set ([at]) and
 * the last content item ([lastContent]).
 */
object FocusTracker {
    /**
     * Volatile only makes each read see the latest write. It does not make read-then-write
     * sequences atomic.
     */
    @Volatile
    var current: FocusState? = null

    @Volatile
    var at = 0L

    @Volatile
    var lastContent: FocusState? = null

    /** Snapshot-observable window counter. */
    var windowEpoch by mutableStateOf(0)

    /** True while the user drives with the pointer, false with keyboard/remote. */
    @Volatile
    var pointer = false

    /**
     * Requests focus on [lastContent] if it is still attached.
     * Returns true when that item is focused.
     */
    fun focusLastContent(): Boolean {
        val h = lastContent
        if (h?.coords?.isAttached == true) {
            // A throwing request is swallowed, so the result then rests on the focused flag alone.
            runCatching { h.requester?.requestFocus() }
        }
        // A null lastContent gives false.
        return h?.focused ?: false
    }
}
