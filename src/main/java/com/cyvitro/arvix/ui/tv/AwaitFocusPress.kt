/*
 * Runs an endless gesture loop for one focusable. Each pointer down marks input as pointer,
 * requests focus, sets pressed and stamps the time. The up, or a cancellation, then picks which
 * release runs in the caller's scope.
 */
package com.cyvitro.arvix.ui.tv

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pointer presses on a focusable: focus it on press, fire its click (long after 500 ms) on release. */
internal suspend fun AwaitPointerEventScope.awaitFocusPress(
    state: FocusState,
    onClick: (() -> Unit)?,
    onLongClick: (() -> Unit)?,
    scope: CoroutineScope,
    selfReq: FocusRequester,
    downAt: MutableState<Long>,
) {
    while (true) {
        awaitFirstDown(requireUnconsumed = false)
        FocusTracker.pointer = true
        runCatching { selfReq.requestFocus() }
        state.pressed = true
        downAt.value = System.currentTimeMillis()
        val up = waitForUpOrCancellation()
        up?.consume()
        val long = System.currentTimeMillis() - downAt.value >= 500
        scope.launch {
            // A press of 500 ms or more that ends in a real up takes the long release. A cancelled
            // gesture, where up is null, passes false to the short release.
            if (up != null && long) releaseLongPress(state, true, onLongClick, onClick)
            else releasePress(state, up != null, onClick)
        }
    }
}
