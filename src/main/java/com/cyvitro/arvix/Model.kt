package com.cyvitro.arvix

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.cyvitro.arvix.player.PlayerController
import com.cyvitro.arvix.player.PlayerUiState
import com.cyvitro.arvix.ui.PlayRequest

/**
 * Global application state shared across the desktop UI.
 */
object Model {
    /**
     * These are plain fields, not Compose state, so changing them never triggers recomposition.
     */
    var booted = false
    var devHooksDone = false
    var error by mutableStateOf<String?>(null)
    var play by mutableStateOf<PlayRequest?>(null)

    /**
     * The width and height apply only when the placement is Floating.
     */
    val win = WindowState(
        placement = WindowPlacement.Maximized,   // open at (near) desktop size on first launch
        width = 1360.dp, height = 820.dp,
    )
    /**
     * This is non-null only after the setter has entered fullscreen, and it is cleared on exit.
     */
    private var placementBeforeFullscreen: WindowPlacement? = null

    /**
     * Player state holder; null when nothing is playing.
     */
    var controller by mutableStateOf<PlayerController?>(null)
    var playerUi by mutableStateOf<PlayerUiState?>(null)

    /**
     * True while the window is fullscreen. Toggling writes the window placement (and
     * restores the previous placement on exit, falling back to Maximized); reading
     * derives it from the placement so it can never get out of sync.
     */
    var fullscreen: Boolean
        get() = win.placement == WindowPlacement.Fullscreen
        set(on) {
            if (on) {
                // Snapshot only a *real* placement — re-entering would otherwise capture
                // Fullscreen itself and strand the window there on exit.
                if (win.placement != WindowPlacement.Fullscreen) {
                    placementBeforeFullscreen = win.placement
                    win.placement = WindowPlacement.Fullscreen
                }
            } else if (win.placement == WindowPlacement.Fullscreen) {
                // The fallback covers fullscreen entered by writing win.placement directly, where
                // no snapshot was taken.
                win.placement = placementBeforeFullscreen ?: WindowPlacement.Maximized
                placementBeforeFullscreen = null
            }
        }
}
