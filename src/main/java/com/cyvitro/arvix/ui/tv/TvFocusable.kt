/*
 * Wires one element's FocusState to focus changes, Enter and Accept keys, and pointer presses, and
 * keeps the window's shared FocusRing fed with that element's bounds while it is focused.
 * RingOverlay watches the same ring and draws a single border over the window. Both sides read
 * LocalFocusRing, so they must see one instance for the border to follow focus. Bounds reach the
 * ring from two places: every layout pass while focused, and the moment focus arrives if
 * coordinates are already attached.
 */
package com.cyvitro.arvix.ui.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyvitro.arvix.ui.Arvix
import com.cyvitro.arvix.ui.awtCode
import java.awt.event.KeyEvent as AwtKeyEvent
import kotlinx.coroutines.launch

/** The window's one focus ring. */
val LocalFocusRing = staticCompositionLocalOf { FocusRing() }

/** False inside a layer that another covers: its items stay composed but take no focus. */
val LocalShown = compositionLocalOf { true }

/** The focus group of the layer around, under which [GroupMemory] keeps the last focused item. */
val LocalGroup = staticCompositionLocalOf<FocusRequester?> { null }

/**
 * A clickable, focusable thing for keyboard, remote and pointer: Enter or a click runs [onClick],
 * held 500 ms or more runs [onLongClick]. Focus reports to [FocusTracker], [GroupMemory] and the
 * window's [FocusRing]; [state] lets the caller draw its focused and pressed looks.
 */
@Composable
fun Modifier.tvFocusable(
    onClick: (() -> Unit)?,
    onLongClick: (() -> Unit)? = null,
    chrome: Boolean = false,
    requester: FocusRequester? = null,
    group: FocusRequester? = LocalGroup.current,
    radius: Dp = 8.dp,
    state: FocusState = remember { FocusState() },
    onFocus: (() -> Unit)? = null,
): Modifier {
    // A caller-supplied requester lets outside code move focus here. Otherwise one is remembered
    // at this call site and stored on state each composition.
    val req = requester ?: remember { FocusRequester() }
    state.requester = req
    state.chrome = chrome
    val ring = LocalFocusRing.current
    val scope = rememberCoroutineScope()
    val downAt = remember { mutableStateOf(0L) }
    // The ring takes radii in pixels, so the Dp radius is converted here with the current density.
    val radiusPx = with(LocalDensity.current) { radius.toPx() }
    // Keyed on state, so passing a different FocusState disposes the previous result and creates a
    // new one for the new state.
    DisposableEffect(state) { FocusDisposable(state, ring) }
    return this
        .onGloballyPositioned { c ->
            state.coords = c
            // Re-reporting on every layout pass while focused lets the ring follow the element
            // when it moves or resizes.
            if (state.focused) ring.report(state, c.boundsInWindow(), radiusPx)
        }
        .onFocusChanged { f ->
            val was = state.focused
            state.focused = f.isFocused
            // Only a change from unfocused to focused counts as gaining focus. Repeated callbacks
            // with the same value do not re-save, re-report or re-run onFocus.
            if (f.isFocused && !was) {
                FocusTracker.current = state
                FocusTracker.at = System.currentTimeMillis()
                // Items marked chrome update current but never lastContent.
                if (!chrome) FocusTracker.lastContent = state
                GroupMemory.save(group, state)
                // On first focus the layout callback may not have run yet. Bounds are reported
                // here only when coordinates exist and are attached; otherwise the next layout
                // pass reports them.
                state.coords?.takeIf { it.isAttached }?.let { ring.report(state, it.boundsInWindow(), radiusPx) }
                onFocus?.invoke()
            } else if (!f.isFocused && was) ring.clear(state)
        }
        .onKeyEvent { e ->
            if (e.awtCode != AwtKeyEvent.VK_ENTER && e.awtCode != AwtKeyEvent.VK_ACCEPT) return@onKeyEvent false
            // Both key down and key up of Enter or Accept mark the input as non-pointer.
            FocusTracker.pointer = false
            // The pressed check ignores auto-repeated KeyDowns, so downAt keeps the time of the
            // first down. A 700 ms hold therefore measures 700 and counts as long.
            if (e.type == KeyEventType.KeyDown && !state.pressed) {
                state.pressed = true
                downAt.value = System.currentTimeMillis()
            } else if (e.type == KeyEventType.KeyUp && state.pressed) {
                val long = System.currentTimeMillis() - downAt.value >= 500
                scope.launch {
                    if (long) releaseLongPress(state, true, onLongClick, onClick) else releasePress(state, true, onClick)
                }
            }
            // Returning true consumes every Enter and Accept event so parents never see them;
            // other keys returned false above.
            true
        }
        .pointerInput(onClick, onLongClick) { tvFocusPointer(state, onClick, onLongClick, scope, req, downAt) }
        .focusRequester(req)
        .focusable(LocalShown.current)
}

/** Draws [ring]'s target as a rounded border over the whole window. */
@Composable
fun RingOverlay(ring: FocusRing) {
    // Holds the rectangle to draw, in window coordinates, as one animatable value driven by the
    // collector below.
    val anim = remember { Animatable(Rect.Zero, Rect.VectorConverter) }
    val shown = remember { mutableStateOf(false) }
    val origin = remember { mutableStateOf(Offset.Zero) }
    val lastEpoch = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val pad = with(LocalDensity.current) { 4.dp.toPx() }
    // Keyed on ring, so one collection runs for the overlay's life. snapshotFlow emits only when
    // the Triple of target, epoch and hidden differs by equality.
    LaunchedEffect(ring) {
        snapshotFlow { Triple(ring.target, ring.epoch, ring.hidden) }
            .collect(RingOverlayCollector(pad, anim, scope, shown, origin, lastEpoch))
    }
    // origin is the canvas's own window position. Subtracting it turns window coordinates into
    // canvas-local ones: a target at (100, 80) in a canvas placed at (0, 30) draws at (100, 50).
    Canvas(Modifier.fillMaxSize().onGloballyPositioned { origin.value = it.positionInWindow() }) {
        if (!shown.value) return@Canvas
        val r = anim.value.translate(-origin.value)
        // The corner radius is the reported radius plus the 4 dp pad in pixels.
        drawRoundRect(
            Arvix.Text, r.topLeft, r.size, CornerRadius(ring.radius + pad),
            style = Stroke(width = 3.dp.toPx()),
        )
    }
}
