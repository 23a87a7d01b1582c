/*
 * Collects the app's shared look as constants on one object: an ARGB palette, two cubic-bezier
 * easing curves, a tile gradient, two font families and a trimmed line-height style. Figtree maps
 * both ExtraBold and Black to the same 800 file.
 */
package com.cyvitro.arvix.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.style.LineHeightStyle

/**
 * Arvix design system: a single dark theme.
 */
object Arvix {
    // Surfaces (ARGB)
    val Bg = Color(0xFF040305)
    val Black = Color(0xFF000000)
    val Surface1 = Color(0xFF141414)
    val Surface2 = Color(0xFF161518)
    val Surface3 = Color(0xFF1C1B1D)
    val TileFrom = Color(0xFF222125)
    val TileTo = Color(0xFF121114)
    /**
     * Alpha byte 0xF5 keeps the panel almost opaque over the content behind it.
     */
    val Panel = Color(0xF50E0E0E)

    // Translucent white fills
    val FillSubtle = Color(0x1AFFFFFF)
    val FillSelected = Color(0x29FFFFFF)
    val FillFaint = Color(0x0FFFFFFF)

    // Brand / accents
    val Red = Color(0xFFE50914)
    val Text = Color.White
    val HeroBody = Color(0xFFF2F2F2)
    val Strong = Color(0xFFE5E5E5)
    val Label = Color(0xFFD3D1D4)
    val IconIdle = Color(0xFFD0CFD1)
    val Muted = Color(0xFFBCBCBC)
    val Secondary = Color(0xFFA3A3A3)
    val Tertiary = Color(0xFF8C8C8C)
    val Dim = Color(0xFF6D6D6E)
    val OnFocus = Color(0xFF111111)
    /**
     * Same RGB as Dim but with a partial alpha byte, so the background shows through idle buttons.
     */
    val BtnIdle = Color(0xBF6D6D6E)
    val Green = Color(0xFF46D369)

    // Motion
    val Ease = CubicBezierEasing(0.2f, 0.75f, 0.2f, 1f)
    /**
     * Its first control point has zero y, so motion starts slowly, whereas Ease starts steeply and
     * then settles.
     */
    val EaseDraw = CubicBezierEasing(0.45f, 0f, 0.35f, 1f)

    /**
     * With no offsets given, the gradient runs from the top-left to the bottom-right of the drawn
     * area.
     */
    val TileBrush = Brush.linearGradient(listOf(TileFrom, TileTo))

    // Font files are loaded as classpath resources.
    val Figtree = FontFamily(
        Font("fonts/figtree_400.ttf", FontWeight.Normal),
        Font("fonts/figtree_500.ttf", FontWeight.Medium),
        Font("fonts/figtree_600.ttf", FontWeight.SemiBold),
        Font("fonts/figtree_700.ttf", FontWeight.Bold),
        Font("fonts/figtree_800.ttf", FontWeight.ExtraBold),
        Font("fonts/figtree_800.ttf", FontWeight.Black),
    )
    val Bebas = FontFamily(
        Font("fonts/bebas_neue.ttf", FontWeight.Normal),
    )

    /** Centers text within its line height and trims the extra space above and below. */
    val trim = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.Both,
    )
}
