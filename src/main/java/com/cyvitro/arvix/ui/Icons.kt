/*
 * Defines the app's icons as data and draws them on a Compose Canvas. Each glyph has a view box
 * size, a stroke width and a list of parts: path strings, rounded rectangles, circles and lines,
 * each stroked or filled. The short builders g, p, r, c and l turn numeric literals into floats
 * and wrap the parts. Icon sizes a Canvas and calls drawGlyph, which fits and centres the view
 * box, then paints each part. Path strings are parsed once and kept in a shared cache. The two
 * logo composables scale fixed path data to the requested size.
 */
package com.cyvitro.arvix.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp

/**
 * Central icon registry.
 *
 * Glyphs are stroke-style on a 24-unit view box (stroke width given per glyph)
 * unless noted; parts marked filled are painted solid.
 */
object Ic {
    /**
     * Glyphs built with g use a 24 x 24 view box; here the lens is a radius 7.5 circle centred at
     * (11, 11) and the handle runs from (16.5, 16.5) to (21, 21).
     */
    val Search = g(2f,
        c(11, 11, 7.5),
        l(16.5, 16.5, 21, 21))

    val Home = g(2f,
        p("M3.5 10.2 12 3.2l8.5 7V21h-5.6v-6.2H9.1V21H3.5z"))

    val LiveTv = g(2f,
        r(2.5, 7, 19, 13.5, 1.5),
        p("M8 2.5 12 6.5 16 2.5"))

    val Monitor = g(2f,
        r(2.5, 3.5, 19, 13, 1),
        l(12, 16.5, 12, 20),
        l(7.5, 20.5, 16.5, 20.5))

    val Movies = g(2f,
        r(3.5, 10, 17, 11, 0.5),
        p("M3.5 10 3 5.6 19.6 3.2l.6 4.4z"),
        l(8.2, 4.9, 9.6, 8.6),
        l(13.4, 4.1, 14.8, 7.8),
        l(3.5, 14, 20.5, 14))

    val Add = g(2f,
        l(12, 2.5, 12, 21.5),
        l(2.5, 12, 21.5, 12))

    /**
     * Unlike Add, the arms span 4 to 20 instead of 2.5 to 21.5 and the stroke is 2.4 instead of 2.
     */
    val AddBold = g(2.4f,
        l(12, 4, 12, 20),
        l(4, 12, 20, 12))

    // Question mark in a circle
    val Help = g(2f,
        c(12, 12, 9.5),
        p("M9.2 9.2a2.9 2.9 0 0 1 5.6 1c0 1.9-2.8 2.4-2.8 4.3"),
        l(12, 17.6, 12.01, 17.6))

    val Back = g(2.2f,
        p("M20 12H4.5"),
        p("M11 5 4 12l7 7"))

    val ChevronLeft = g(2.4f, p("M15 5 8 12l7 7"))
    val ChevronRight = g(2.4f, p("M9 5.5 15.5 12 9 18.5"))
    val ChevronRightSm = g(2.2f, p("M9 5l7 7-7 7"))

    val ChevronDown = g(2.2f, p("M5 9l7 7 7-7"))
    val ChevronUp = g(2.2f, p("M5 15l7-7 7 7"))

    /** Filled play triangle on a 28x29 view box. */
    val Play = Glyph(28f, 29f, 0f, listOf(
        p("M1 0.5 27.5 14.5 1 28.5z", fill = true)))
    /** Small filled play triangle. */
    val PlaySolid = g(0f, p("M5 3 21 12 5 21z", fill = true))
    /** Filled pause bars. */
    val Pause = g(0f,
        r(5.5, 3, 4, 18, fill = true),
        r(14.5, 3, 4, 18, fill = true))
    /** Rounded filled pause bars. */
    val PauseRound = g(0f,
        r(5, 3.5, 4.5, 17, 1, fill = true),
        r(14.5, 3.5, 4.5, 17, 1, fill = true))
    val Check = g(2.6f, p("M4.5 12.5 9.5 17.5 19.5 6.5"))
    /**
     * Uses the same path as Check; only the stroke width differs, 2.8 instead of 2.6.
     */
    val CheckBold = g(2.8f, p("M4.5 12.5 9.5 17.5 19.5 6.5"))

    /**
     * Fill is set per part: the frame is stroked at width 2 while the triangle inside is painted
     * solid.
     */
    val Trailer = g(2f,
        r(2.5, 4.5, 19, 15, 2),
        p("M10 9v6l5-3z", fill = true))
    val Grid = g(1.9f,
        r(3, 3, 7.5, 7.5, 1),
        r(13.5, 3, 7.5, 7.5, 1),
        r(3, 13.5, 7.5, 7.5, 1),
        r(13.5, 13.5, 7.5, 7.5, 1))
    val Speed = g(1.9f,
        p("M4.2 18.5A9.2 9.2 0 1 1 19.8 18.5"),
        p("M12 14.6 16.2 9.6"),
        c(12, 14.6, 1.2, fill = true))
    val Episodes = g(1.9f,
        r(2.5, 9, 15, 11, fill = true),
        p("M5.5 6.5H20v10"),
        p("M8.5 4H22.5"))
    /**
     * The view box is 26 wide, so in a 24 x 24 dp square drawGlyph scales by width: s = 24 / 26 ≈
     * 0.923, and the drawing is shifted down by about 0.92 dp to centre it vertically.
     */
    val Subtitles = Glyph(26f, 24f, 1.9f, listOf(
        p("M2.5 4.5h21v13h-12l-4 3.5v-3.5h-5z"),
        p("M6 9.5h5M13.5 9.5H20M6 13h9M17.5 13H20"))) // vw 26x24
    /**
     * The stroke width of 0 is only used by stroked parts, and every part here is filled.
     */
    val NextEp = g(0f,
        p("M4 3.5 16.5 12 4 20.5z", fill = true),
        r(18.5, 3.5, 2.6, 17, fill = true))
    /** Curved rewind arrow. */
    val Rw10 = g(1.3f,
        p("M12 3.8a8.6 8.6 0 1 1-6.1 2.5"),
        p("M11.2 1.2 8.9 3.6l2.3 2.4"),
        p("M8.2 1.2 5.9 3.6l2.3 2.4"))
    /**
     * Mirrors Rw10: the arc's sweep flag is 0 instead of 1 and the arrowheads open to the right.
     */
    val Ff10 = g(1.3f,
        p("M12 3.8a8.6 8.6 0 1 0 6.1 2.5"),
        p("M12.8 1.2l2.3 2.4-2.3 2.4"),
        p("M15.8 1.2l2.3 2.4-2.3 2.4"))
    /** Bolder replay / skip-forward arrows. */
    val Rw10M = g(1.8f,
        p("M3 12a9 9 0 1 0 9-9 9.75 9.75 0 0 0-6.74 2.74L3 8"),
        p("M3 3v5h5"))
    val Ff10M = g(1.8f,
        p("M21 12a9 9 0 1 1-9-9c2.52 0 4.93 1 6.74 2.74L21 8"),
        p("M21 3v5h-5"))

    val Bell = g(2f,
        p("M6 8a6 6 0 0 1 12 0c0 7 3 9 3 9H3s3-2 3-9"),
        p("M10.3 21a1.94 1.94 0 0 0 3.4 0"))
    /**
     * The line from (12, 7.6) to (12.01, 7.6) is almost zero length, but its round caps extend it
     * by half the stroke at each end, so it renders as a dot about 2 units wide.
     */
    val Info = g(2f,
        c(12, 12, 9),
        l(12, 11, 12, 16.5),
        l(12, 7.6, 12.01, 7.6))
    val Contact = g(2f,
        p("M21 15a2 2 0 0 1-2 2H7l-4 4V5a2 2 0 0 1 2-2h14a2 2 0 0 1 2 2z"))
    val Wifi = g(2f,
        p("M5 12.6a11 11 0 0 1 14 0"),
        p("M1.5 9a16 16 0 0 1 21 0"),
        p("M8.5 16.1a6 6 0 0 1 7 0"),
        l(12, 20, 12.01, 20))
    val WifiM = g(2f,
        p("M2 9a15 15 0 0 1 20 0"),
        p("M5 12.5a10 10 0 0 1 14 0"),
        p("M8.5 16a5 5 0 0 1 7 0"),
        l(12, 19.5, 12.01, 19.5))
    val Phone = g(2f,
        r(6, 2.5, 12, 19, 2),
        l(11, 18.5, 13, 18.5))
    /** Sliders. */
    val Settings = g(2f,
        p("M4 7h10"),
        p("M18 7h2"),
        c(16, 7, 2),
        p("M4 17h4"),
        p("M12 17h8"),
        c(10, 17, 2))

    val Space = g(2f, p("M3 9.5v4.5h18V9.5"))
    val Backspace = g(2f,
        p("M10 5a2 2 0 0 0-1.34.52l-6.33 5.74a1 1 0 0 0 0 1.48l6.33 5.74A2 2 0 0 0 10 19h10a2 2 0 0 0 2-2V7a2 2 0 0 0-2-2z"),
        p("m12 9 6 6"),
        p("m18 9-6 6"))
    val Download = g(2.2f,
        p("M12 4v11"),
        p("M7 10.5l5 5 5-5"),
        p("M5 20h14"))
    val Share = g(1.9f,
        p("M12 3v12"),
        p("M7 8l5-5 5 5"),
        p("M5 13v6a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2v-6"))
    /**
     * Both diagonals are subpaths of one string, so they are parsed and cached as a single Path.
     */
    val Close = g(2.4f, p("M6 6l12 12M18 6 6 18"))

    /** Hamburger. */
    val Menu = g(2f,
        l(4, 6.5, 20, 6.5),
        l(4, 12, 20, 12),
        l(4, 17.5, 20, 17.5))
    val AudioSubs = g(2f,
        r(2.5, 5, 19, 14, 2),
        p("M6 12.5h4M12.5 12.5H18M6 15.8h8M16.5 15.8H18"))
    /**
     * Its parts match Settings exactly, so the two glyphs draw the same.
     */
    val Quality = g(2f,
        p("M4 7h10"),
        p("M18 7h2"),
        c(16, 7, 2),
        p("M4 17h4"),
        p("M12 17h8"),
        c(10, 17, 2))
    val SpeedM = g(2f,
        p("M12 14l4-4"),
        p("M3.3 19a10 10 0 1 1 17.4 0"))
    val EpisodesM = g(2f,
        r(3, 8, 14, 12.5, 1),
        p("M7 4.5h13.5V17"))
    val NextEpM = g(0f,
        p("M5 4.5 15.5 12 5 19.5z", fill = true),
        r(17.5, 4.5, 2.6, 15, 1, fill = true))

    /** Sun-style brightness glyph. */
    val Brightness = g(2f,
        c(12, 12, 4),
        p("M12 2.5v2M12 19.5v2M2.5 12h2M19.5 12h2M5.3 5.3l1.4 1.4M17.3 17.3l1.4 1.4M5.3 18.7l1.4-1.4M17.3 6.7l1.4-1.4"))

    /** Filled speaker with two sound waves. */
    val Volume = g(2f,
        p("M4 9.5h3.5L12 5.5v13l-4.5-4H4z", fill = true),
        p("M15.5 9a4 4 0 0 1 0 6"),
        p("M18 6.5a7.5 7.5 0 0 1 0 11"))
    /** Four expand corners. */
    val Expand = g(2.2f,
        p("M4 9V4h5"),
        p("M20 9V4h-5"),
        p("M4 15v5h5"),
        p("M20 15v5h-5"))
    val Trash = g(2f,
        p("M4 7h16"),
        p("M10 11v6M14 11v6"),
        p("M6 7l1 13h10l1-13"),
        p("M9 7V4h6v3"))

    /** Stroke heart. */
    val Heart = g(2f,
        p("M12 20s-7-4.4-9.2-9A4.8 4.8 0 0 1 12 6.6 4.8 4.8 0 0 1 21.2 11C19 15.6 12 20 12 20z"))
    /** Filled heart. */
    val HeartFill = g(2f,
        p("M12 20s-7-4.4-9.2-9A4.8 4.8 0 0 1 12 6.6 4.8 4.8 0 0 1 21.2 11C19 15.6 12 20 12 20z", fill = true))
}

/**
 * Keyed by the exact path string, so glyphs that repeat a string, such as Heart and HeartFill,
 * share one Path object.
 */
private val pathCache = HashMap<String, Path>()

/**
 * Parses a string only on its first request; later calls return the same cached Path instance, so
 * any change made to a returned Path would show up wherever that string is drawn.
 */
fun parsed(d: String): Path = pathCache.getOrPut(d) {
    PathParser().parsePathString(d).toPath()
}

/**
 * Every glyph made here gets a 24 x 24 view box; glyphs with other proportions, such as Play and
 * Subtitles, call the Glyph constructor directly.
 */
fun g(stroke: Float = 2f, vararg p: Part) = Glyph(24f, 24f, stroke, p.toList())
fun p(d: String, fill: Boolean = false) = Part.P(d, fill)
/**
 * Top-left corner (x, y), width w, height h, and corner radius rad, which defaults to 0 for square
 * corners. Number parameters let int and decimal literals mix; all are converted with toFloat.
 */
fun r(x: Number, y: Number, w: Number, h: Number, rad: Number = 0, fill: Boolean = false) =
    Part.R(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat(), rad.toFloat(), fill)
fun c(x: Number, y: Number, rad: Number, fill: Boolean = false) =
    Part.C(x.toFloat(), y.toFloat(), rad.toFloat(), fill)
/**
 * Draws from (a, b) to (c, d). There is no fill flag, so lines are always drawn with the glyph's
 * stroke width and a round cap.
 */
fun l(a: Number, b: Number, c: Number, d: Number) =
    Part.L(a.toFloat(), b.toFloat(), c.toFloat(), d.toFloat())

@Composable
fun Icon(
    glyph: Glyph,
    size: Dp,
    color: Color,
    modifier: Modifier = Modifier,
    height: Dp = size,
    strokeScale: Float = 1f,
) {
    // height defaults to size, giving a square canvas; a non-square canvas is handled by
    // drawGlyph's fit and centring.
    Canvas(modifier.size(size, height)) {
        drawGlyph(glyph, color, strokeScale)
    }
}

fun DrawScope.drawGlyph(glyph: Glyph, color: Color, strokeScale: Float = 1f) {
    // Uniform scale that fits the whole view box inside the canvas; for a 48 x 32 px canvas and a
    // 24 x 24 glyph, s = min(2, 1.333) = 1.333.
    val s = minOf(size.width / glyph.vw, size.height / glyph.vh)
    // Centres the scaled glyph in the leftover space; in the 48 x 32 example, dx = (48 - 32) / 2 =
    // 8 and dy = 0.
    val dx = (size.width - glyph.vw * s) / 2f
    val dy = (size.height - glyph.vh * s) / 2f
    // The offset is applied directly to the draw transform and is undone in the finally block,
    // even if drawing throws. Without this, later drawing in the same scope would stay shifted.
    drawContext.transform.translate(dx, dy)
    try {
        scale(scaleX = s, scaleY = s, pivot = Offset.Zero) {
            // The width is in view-box units and is multiplied by s through the scale; a stroke of
            // 2 at s = 1.333 comes out about 2.67 px wide.
            val stroke = Stroke(
                width = glyph.stroke * strokeScale,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
            // Parts are painted in list order, so a later part draws over an earlier one. Lines
            // take their width directly rather than this Stroke, using the same value.
            for (part in glyph.parts) {
                when (part) {
                    is Part.P -> drawPath(
                        path = parsed(part.d),
                        color = color,
                        style = if (part.fill) Fill else stroke,
                    )
                    is Part.R -> {
                        // A new Path is built on each draw from the part's fields; right and
                        // bottom are x + w and y + h, so r(5.5, 3, 4, 18) covers 5.5 to 9.5 across
                        // and 3 to 21 down.
                        val p = Path().apply {
                            addRoundRect(RoundRect(part.x, part.y, part.x + part.w, part.y + part.h, CornerRadius(part.r, part.r)))
                        }
                        drawPath(p, color, style = if (part.fill) Fill else stroke)
                    }
                    is Part.C -> drawCircle(
                        color = color,
                        radius = part.r,
                        center = Offset(part.cx, part.cy),
                        style = if (part.fill) Fill else stroke,
                    )
                    is Part.L -> drawLine(
                        color = color,
                        start = Offset(part.x1, part.y1),
                        end = Offset(part.x2, part.y2),
                        strokeWidth = glyph.stroke * strokeScale,
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    } finally {
        // Reverses the exact translation from above, so the transform is back where it started.
        drawContext.transform.translate(-dx, -dy)
    }
}

@Composable
fun ArvixLogo(width: Dp, height: Dp, modifier: Modifier = Modifier, color: Color = ArvixRed) {
    // remember has no keys, so the Paths are built once and reused across recompositions of this
    // call.
    val paths = remember {
        Logo.paths.indices.map { Logo.path(it) }
    }
    Canvas(modifier.size(width, height)) {
        // The logo paths are laid out in a 260 x 253 viewport.
        val s = minOf(size.width / Logo.W, size.height / Logo.H)
        // Unlike drawGlyph there is no centring offset, so when the box does not match the logo's
        // proportions the leftover space falls to the right or bottom.
        scale(scaleX = s, scaleY = s, pivot = Offset.Zero) {
            paths.forEach { drawPath(path = it, color = color) }
        }
    }
}

@Composable
fun CyvitroMark(height: Dp, modifier: Modifier = Modifier) {
    val path = remember {
        parsed(CyvitroLogo.D)
    }
    // The canvas width is derived from height times the mark's width-to-height ratio, so scaling
    // by height alone fills it exactly.
    Canvas(modifier.size(height * (CyvitroLogo.W / CyvitroLogo.H), height)) {
        val s = size.height / CyvitroLogo.H
        scale(scaleX = s, scaleY = s, pivot = Offset.Zero) {
            drawPath(path = path, color = Color.White)
        }
    }
}
