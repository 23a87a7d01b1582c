/*
 * Moves a focus-ring overlay to each emitted target rectangle, grown by pad on every side. A null
 * target or a set hidden flag only hides the ring. While the ring is shown and the epoch equals
 * lastEpoch, the ring glides there with a 280 ms tween launched in scope. Otherwise it snaps and
 * records the new epoch. The origin state is only logged.
 */
package com.cyvitro.arvix.ui.tv

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.cyvitro.arvix.ui.ALog
import com.cyvitro.arvix.ui.Arvix

import kotlinx.coroutines.launch

internal class RingOverlayCollector(
    private val pad: Float,
    private val anim: Animatable<Rect, AnimationVector4D>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val shown: androidx.compose.runtime.MutableState<Boolean>,
    private val origin: androidx.compose.runtime.MutableState<Offset>,
    private val lastEpoch: androidx.compose.runtime.MutableState<Int>,
) : kotlinx.coroutines.flow.FlowCollector<Triple<Rect?, Int, Boolean>> {
    override suspend fun emit(value: Triple<Rect?, Int, Boolean>) {
        val (t, e, hidden) = value
        // The last rect and lastEpoch stay as they are, so the next target snaps because shown is
        // false.
        if (t == null || hidden) {
            shown.value = false
            return
        }
        // With pad 4, the target (10,10,50,30) becomes (6,6,54,34).
        val r = Rect(t.left - pad, t.top - pad, t.right + pad, t.bottom + pad)
        ALog.d("ArvixRing", "target=$t shown=${shown.value} epoch=$e origin=${origin.value}")
        if (shown.value && e == lastEpoch.value) {
            // Launching lets emit return at once, and a newer animateTo cancels the one still
            // running.
            scope.launch {
                anim.animateTo(
                    r,
                    tween(280, easing = Arvix.Ease),
                )
            }
        } else {
            // On first show or a changed epoch, the ring jumps without animating.
            lastEpoch.value = e
            anim.snapTo(r)
            shown.value = true
        }
    }
}
