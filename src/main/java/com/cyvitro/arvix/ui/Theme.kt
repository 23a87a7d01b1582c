package com.cyvitro.arvix.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.awt.event.KeyEvent as AwtKeyEvent

// ============================================================
// Theme — the Arvix design system (palette + responsive scaling)
//
// Example — responsive sizing / typography (scales to display):
//   Column(Modifier.padding(12.u).clip(RoundedCornerShape(8.u))) {
//       Text("Hello", style = display(44))      // Bebas headline
//       Text("body", style = ui(15))            // Figtree (weight defaults to Normal)
//   }
// ============================================================

val ArvixBg = Arvix.Bg
/**
 * Top-level shortcuts that read the same values as Arvix.Bg and Arvix.Red.
 */
val ArvixRed = Arvix.Red

// Responsive scale factor. 1f = baseline; e.g. 0.92f makes everything roughly 8% smaller.
val LocalScale = staticCompositionLocalOf { 1f }

// Layout dims: 12.u
val Int.u: Dp @Composable @ReadOnlyComposable get() = (this * LocalScale.current).dp
/**
 * Fractional values keep their fraction: 0.5f.u at scale 0.92 gives 0.46dp.
 */
val Float.u: Dp @Composable @ReadOnlyComposable get() = (this * LocalScale.current).dp
/**
 * Double values are narrowed to Float before scaling, so 1.5.u at scale 0.92 gives 1.38dp.
 */
val Double.u: Dp @Composable @ReadOnlyComposable get() = (this.toFloat() * LocalScale.current).dp

// Text sizes (cancel the system font scale so only the scale factor applies): 12.tu
val Int.tu: TextUnit @Composable @ReadOnlyComposable get() = (this * LocalScale.current / LocalDensity.current.fontScale).sp
/**
 * Float overload for fractional text sizes. Dividing by fontScale cancels system font scaling: at
 * scale 1 and fontScale 1.3, 13f.tu gives 10sp, which renders at 13.
 */
val Float.tu: TextUnit @Composable @ReadOnlyComposable get() = (this * LocalScale.current / LocalDensity.current.fontScale).sp

/** UI text style: Figtree, weight defaults to Normal. */
@Composable @ReadOnlyComposable
fun ui(
    size: Int,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Arvix.Text,
    lineHeight: Float = 0f,
    spacing: Float = 0f,
) = TextStyle(
    fontFamily = Arvix.Figtree,
    fontSize = size.tu,
    fontWeight = weight,
    color = color,
    lineHeight = if (lineHeight > 0f) lineHeight.tu else TextUnit.Unspecified,
    letterSpacing = if (spacing != 0f) spacing.tu else TextUnit.Unspecified,
)

/**
 * Display style: Bebas, line height locked to 0.92 × size, trimmed.
 */
@Composable @ReadOnlyComposable
fun display(
    size: Int,
    color: Color = Arvix.Text,
    spacing: Float = 0f,
) = TextStyle(
    fontFamily = Arvix.Bebas,
    fontSize = size.tu,
    fontWeight = FontWeight.Normal,
    color = color,
    letterSpacing = spacing.tu,
    lineHeight = (size * 0.92f).tu,
    lineHeightStyle = Arvix.trim,
)

// AWT key code of the event: taken from the native AWT event when there is one, else mapped from the key.
val KeyEvent.awtCode: Int
    get() = (nativeKeyEvent as? AwtKeyEvent)?.keyCode ?: key.nativeKeyCode
