package com.cyvitro.arvix.ui.tv

/** Currently registered callback for the left edge, if any. */
internal object TvEdges {
    /**
     * One shared slot: a new assignment replaces the previous callback.
     */
    var left: (() -> Unit)? = null
}
