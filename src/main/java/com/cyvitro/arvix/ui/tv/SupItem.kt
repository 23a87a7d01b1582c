package com.cyvitro.arvix.ui.tv

import com.cyvitro.arvix.ui.Glyph

/** A list row identified by [key], shown with [label], [sub] and [glyph]. */
internal data class SupItem(
    val key: String,
    val label: String,
    val sub: String,
    val glyph: Glyph,
)
