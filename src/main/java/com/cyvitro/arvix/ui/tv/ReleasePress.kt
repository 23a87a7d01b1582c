/*
 * Clears the pressed flag after 150 ms, then calls onClick only when fire is true.
 */
package com.cyvitro.arvix.ui.tv

import kotlinx.coroutines.delay

internal suspend fun releasePress(state: FocusState, fire: Boolean, onClick: (() -> Unit)?) {
    delay(150)
    state.pressed = false
    if (fire) onClick?.invoke()
}
