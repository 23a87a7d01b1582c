package com.cyvitro.arvix.ui.tv

import androidx.compose.ui.focus.FocusRequester

/** Focus requesters for content, nav, back and one per nav section. */
internal class TvFocus {
    val content = FocusRequester()
    val nav = FocusRequester()
    val back = FocusRequester()
    /**
     * Keyed by section; if NAV repeats a section, the later requester wins.
     */
    val navItems = NAV.associate { it.section to FocusRequester() }
}
