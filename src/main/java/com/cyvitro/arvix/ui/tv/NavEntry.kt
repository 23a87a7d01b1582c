package com.cyvitro.arvix.ui.tv

import com.cyvitro.arvix.ui.Glyph
import com.cyvitro.arvix.ui.Ic

/**
 * Equality, hashing and copy cover all four fields.
 */
internal data class NavEntry(val section: String, val label: String, val glyph: Glyph, val top: Int)

/** The nav rail's entries, top to bottom; [NavEntry.top] is the offset in the rail. */
internal val NAV = listOf(
    NavEntry("search", "Buscar", Ic.Search, 0),
    NavEntry("home", "Inicio", Ic.Home, 56),
    NavEntry("live", "TV en vivo", Ic.LiveTv, 112),
    NavEntry("mylist", "Mi lista", Ic.Add, 168),
    NavEntry("help", "Ayuda", Ic.Help, 224),
    NavEntry("settings", "Ajustes", Ic.Settings, 280),
)
