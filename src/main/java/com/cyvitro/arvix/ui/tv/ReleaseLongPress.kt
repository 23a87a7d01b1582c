/*
 * After a 120 ms hold-off, clears the pressed flag and fires onLongClick for a long press,
 * otherwise onClick.
 */
package com.cyvitro.arvix.ui.tv

import kotlinx.coroutines.delay

internal suspend fun releaseLongPress(
    state: FocusState,
    long: Boolean,
    onLongClick: (() -> Unit)?,
    onClick: (() -> Unit)?,
) {
    delay(120)
    state.pressed = false
    // A long press with no onLongClick falls back to onClick.
    if (long && onLongClick != null) onLongClick() else onClick?.invoke()
}
