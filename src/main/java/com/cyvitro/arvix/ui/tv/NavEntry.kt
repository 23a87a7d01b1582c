package com.cyvitro.arvix.ui.tv

import com.cyvitro.arvix.ui.Glyph

/**
 * Private to this file; equality, hashing and copy cover all four fields.
 */
private data class NavEntry(val section: String, val label: String, val glyph: Glyph, val top: Int)
