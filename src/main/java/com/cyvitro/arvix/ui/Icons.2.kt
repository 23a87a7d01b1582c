package com.cyvitro.arvix.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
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
 * Keyed by the path string and never evicted, so each distinct string is parsed once and its Path
 * is shared by every draw.
 */
private val pathCache = HashMap<String, Path>()
private val unusedSize = Size.Zero

fun parsed(d: String): Path = pathCache.getOrPut(d) {
    PathParser().parsePathString(d).toPath()
}

/**
 * Every glyph uses a 24 x 24 viewport.
 */
fun g(stroke: Float = 2f, vararg p: Part) = Glyph(24f, 24f, stroke, p.toList())
fun p(d: String, fill: Boolean = false) = Part.P(d, fill)
/**
 * Number parameters let callers pass plain integers.
 */
fun r(x: Number, y: Number, w: Number, h: Number, rad: Number = 0, fill: Boolean = false) =
    Part.R(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat(), rad.toFloat(), fill)
fun c(x: Number, y: Number, rad: Number, fill: Boolean = false) =
    Part.C(x.toFloat(), y.toFloat(), rad.toFloat(), fill)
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
    Canvas(modifier.size(size, height)) {
        drawGlyph(glyph, color, strokeScale)
    }
}

fun DrawScope.drawGlyph(glyph: Glyph, color: Color, strokeScale: Float = 1f) {
    // One uniform factor keeps the glyph's aspect ratio; the smaller fit wins so nothing is
    // clipped.
    val s = minOf(size.width / glyph.vw, size.height / glyph.vh)
    val dx = (size.width - glyph.vw * s) / 2f
    val dy = (size.height - glyph.vh * s) / 2f
    // Centers the scaled viewport: a 48x24 canvas with a 24x24 glyph gives s = 1, dx = 12, dy = 0.
    drawContext.transform.translate(dx, dy)
    try {
        scale(scaleX = s, scaleY = s, pivot = Offset.Zero) {
            // Created inside the scale, so the width is in viewport units: stroke 2 at s = 2 draws
            // 4 pixels wide.
            val stroke = Stroke(
                width = glyph.stroke * strokeScale,
                cap = StrokeCap.Round,
                join = StrokeJoin.Round,
            )
            for (part in glyph.parts) {
                when (part) {
                    is Part.P -> drawPath(
                        path = parsed(part.d),
                        color = color,
                        style = if (part.fill) Fill else stroke,
                    )
                    is Part.R -> {
                        // Rebuilt on every draw; unlike string paths it is not cached.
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
        // The translate was applied straight to the draw context rather than in a scoped block, so
        // it must be undone even if drawing throws; otherwise later drawing in this scope would
        // stay shifted.
        drawContext.transform.translate(-dx, -dy)
    }
}

@Composable
fun ArvixLogo(width: Dp, height: Dp, modifier: Modifier = Modifier, color: Color = arvixRed) {
    val paths = remember {
        Logo.paths.indices.map { Logo.path(it) }
    }
    Canvas(modifier.size(width, height)) {
        // The logo paths are laid out in a 260 x 253 viewport.
        val s = minOf(size.width / 260f, size.height / 253f)
        scale(scaleX = s, scaleY = s, pivot = Offset.Zero) {
            paths.forEach { drawPath(path = it, color = color) }
        }
    }
}

@Composable
fun CyvitroMark(height: Dp, modifier: Modifier = Modifier) {
    val path = remember {
        parsed("M197 0.434391L317.298 0.162403C389.59 0.0994026 454.788 -1.5976 526.94 7.5914C757.158 36.9124 981.015 151.552 1145.6 352.045C1259.53 490.818 1338.98 669.895 1357.72 865.902C1365.18 943.842 1363.27 1018.08 1363.27 1096.3L1363.28 1363.92L1167.91 1364.03C1185.74 1382.91 1205.91 1402.06 1224.27 1420.52L1363.7 1559.72C1362.43 1669.08 1364.28 1779.3 1363.03 1888.75L492.491 1888.73L77.6235 1888.62C78.395 1821.25 77.6679 1752.24 77.5049 1684.73L426.817 1337.04L530.817 1233.52C548.669 1215.73 571.039 1195.89 586.339 1176.49C647.931 1098.38 595.685 997.822 517.661 982.172C453.874 969.382 383.071 1002.22 368.754 1084.52C363.807 1112.96 372.398 1142.61 385.963 1165.46L77.0578 1165.4L76.9985 780.892L76.9425 668.649C76.9301 629.293 82.8078 587.071 54.486 560.305C37.0459 543.823 21.9385 538.157 0 537.223L0.139164 0.363391L196.701 196.431L197 0.434391ZM309.875 699.169C322.782 696.848 329.932 694.919 341.674 688.213C389.385 660.964 398.074 591.021 354.219 552.469C337.008 537.339 309.905 528.287 288.701 532.554C264.653 536.523 243.809 547.096 228.677 570.781C206.242 605.896 214.787 652.583 243.549 677.937C263.777 695.769 285.318 701.457 309.875 699.169Z")
    }
    // Width follows the mark's 1364 x 1889 aspect ratio, e.g. height 100dp gives about 72.2dp.
    Canvas(modifier.size(height * (1364f / 1889f), height)) {
        // Scaling by height alone is enough because the width was derived from the same ratio.
        val s = size.height / 1889f
        scale(scaleX = s, scaleY = s, pivot = Offset.Zero) {
            drawPath(path = path, color = Color.White)
        }
    }
}
