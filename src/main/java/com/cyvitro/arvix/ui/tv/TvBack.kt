package com.cyvitro.arvix.ui.tv

/** Currently registered back handler, if any. */
internal object TvBack {
    /**
     * One shared slot: each assignment replaces the earlier handler; null means none.
     */
    var handler: (() -> Boolean)? = null
}
