package com.cyvitro.arvix.ui.tv

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * Focus-ring state. Focused anchors report their bounds through [report] and
 * drop them again through [clear]; only the last reporter may clear.
 */
@Stable
class FocusRing {
    /** Border rect of the currently focused anchor; null when nothing is reported. */
    var target: Rect? by mutableStateOf(null)

    /** Corner radius of the currently focused anchor, in px. */
    var radius: Float by mutableFloatStateOf(0f)

    /**
     * Identity of the last reporter, compared by reference in clear.
     */
    var owner: Any? = null

    /** Bumped by [jump]; observers use it to move the ring without travel. */
    var epoch: Int by mutableStateOf(0)

    var hidden: Boolean by mutableStateOf(false)

    fun report(who: Any, bounds: Rect, radiusPx: Float) {
        owner = who
        target = bounds
        radius = radiusPx
    }

    fun clear(who: Any) {
        // Reference equality means an anchor that lost focus after another anchor reported cannot
        // blank the ring. Target is cleared, but radius keeps its last value.
        if (owner === who) {
            owner = null
            target = null
        }
    }

    /** Warp the ring to the current focus. */
    fun jump() {
        epoch++
    }
}
