package com.cyvitro.arvix

import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.delay

/** Re-applies maximize with the screen's work area as bounds, then raises the window
 *  and focuses the Compose canvas. */
suspend fun maximizeWindow(frameWindow: FrameWindowScope) {
    // Errors here are swallowed, so raising and focusing below still run.
    runCatching {
        frameWindow.window.maximizedBounds =
            java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        if (frameWindow.window.extendedState and java.awt.Frame.MAXIMIZED_BOTH != 0) {
            // Passing through NORMAL first forces a real state change, so the new maximized bounds
            // are applied.
            frameWindow.window.extendedState = java.awt.Frame.NORMAL
            frameWindow.window.extendedState = java.awt.Frame.MAXIMIZED_BOTH
        }
    }
    // Raise the window and hand keyboard focus to Compose.
    frameWindow.window.toFront()
    delay(150)
    focusComposeCanvas(frameWindow.window)
}
