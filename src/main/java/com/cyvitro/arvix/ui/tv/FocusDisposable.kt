/*
 * On effect disposal, unfocuses a focused state, removes it from the ring, and clears the tracker
 * if it still points here.
 */
package com.cyvitro.arvix.ui.tv

import androidx.compose.runtime.DisposableEffectResult

internal class FocusDisposable(
    private val state: FocusState,
    private val focusRing: FocusRing,
) : DisposableEffectResult {
    override fun dispose() {
        if (state.focused) {
            state.focused = false
            focusRing.clear(state)
        }
        // The identity check leaves a newer focus holder in the tracker untouched.
        if (FocusTracker.current === state) FocusTracker.current = null
    }
}
