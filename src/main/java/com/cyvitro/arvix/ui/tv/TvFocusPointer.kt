/*
 * Pointer-input entry for a TV focus item. It opens one awaitPointerEventScope and passes every
 * argument unchanged to awaitFocusPress, returning when that call returns.
 */
package com.cyvitro.arvix.ui.tv

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.tvFocusPointer(
    state: FocusState,
    onClick: (() -> Unit)?,
    onLongClick: (() -> Unit)?,
    scope: kotlinx.coroutines.CoroutineScope,
    selfReq: FocusRequester,
    downAt: androidx.compose.runtime.MutableState<Long>,
) {
    awaitPointerEventScope {
        awaitFocusPress(state, onClick, onLongClick, scope, selfReq, downAt)
    }
}
