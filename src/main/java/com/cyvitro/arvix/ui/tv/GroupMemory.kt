package com.cyvitro.arvix.ui.tv

import androidx.compose.ui.focus.FocusRequester
import java.util.WeakHashMap

/**
 * Last focused item per focus group, keyed weakly by the group's [FocusRequester].
 */
object GroupMemory {
    /**
     * Keys are weak, so an entry drops once its group's requester is otherwise unreachable. The
     * saved FocusState itself is held strongly.
     */
    private val saved = WeakHashMap<FocusRequester, FocusState>()

    /** Record [s] for [group] if it is a focused, non-chrome item. */
    fun save(group: FocusRequester?, s: FocusState?) {
        // Chrome or unfocused items are ignored and leave the earlier entry in place.
        if (group != null && s != null && !s.chrome && s.focused) {
            saved[group] = s
        }
    }

    /**
     * Re-drop focus on the remembered item. Returns true when the item was
     * attached and ends up focused.
     */
    fun restore(group: FocusRequester): Boolean {
        val s = saved[group] ?: return false

        // Detached items are not requested but stay saved.
        if (s.coords?.isAttached != true || s.requester == null) return false
        runCatching { s.requester?.requestFocus() }
        return s.focused
    }
}
