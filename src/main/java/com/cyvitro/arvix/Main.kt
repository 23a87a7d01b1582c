/*
 * Starts the desktop app and hosts its one window. main wires the engine's play requests into
 * Model.play and the back key into Nav.back, then opens the window, whose first composition runs
 * boot. boot works in a fixed order (settings, player warm-up, sidecar, libraries, catalog,
 * updates) and either sets Model.error or ends by setting Splash.done. App reads those two values
 * and Model.play to choose between the error view, the splash, the shell and the player, and draws
 * the toast, focus ring and update notice above whichever shows.
 */
package com.cyvitro.arvix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.cyvitro.arvix.net.Settings
import com.cyvitro.arvix.net.Updates
import com.cyvitro.arvix.player.VlcFactory
import com.cyvitro.arvix.ui.Arvix
import com.cyvitro.arvix.ui.ArvixLogo
import com.cyvitro.arvix.ui.CyvitroMark
import com.cyvitro.arvix.ui.Engine
import com.cyvitro.arvix.ui.FocusOnShow
import com.cyvitro.arvix.ui.Layer
import com.cyvitro.arvix.ui.Nav
import com.cyvitro.arvix.ui.PlayerScreen
import com.cyvitro.arvix.ui.Shell
import com.cyvitro.arvix.ui.arrowDirection
import com.cyvitro.arvix.ui.Splash
import com.cyvitro.arvix.ui.TvButton
import com.cyvitro.arvix.ui.UpdateNotice
import com.cyvitro.arvix.ui.awtCode
import com.cyvitro.arvix.ui.tv.FocusRing
import com.cyvitro.arvix.ui.tv.LocalFocusRing
import com.cyvitro.arvix.ui.tv.RingOverlay
import com.cyvitro.arvix.ui.tv.TvBack
import com.cyvitro.arvix.ui.ui
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Starts Arvix: one window that boots the services and shows the app. */
fun main() = application {
    // Whatever the engine launches lands in Model.play, which App reads to put PlayerScreen over
    // the shell.
    Engine.launcher = { Model.play = it }
    TvBack.handler = { Nav.back(Settings.hideTaskbar) }
    // handleAppKey sees each key event before the content's own key handlers do.
    Window(onCloseRequest = ::exitApplication, state = Model.win, title = "Arvix", onPreviewKeyEvent = ::handleAppKey) {
        LaunchedEffect(Unit) {
            // Model.booted stops a second run of this effect from booting again; the retry button
            // calls boot directly instead.
            if (!Model.booted) { Model.booted = true; boot(this@Window) }
        }
        App(this)
    }
}

/** Loads settings, the sidecar, the libraries and the catalog; a failure leaves Model.error set. */
private suspend fun boot(window: FrameWindowScope) {
    // Cleared first so a retry leaves the error view while it runs, since App checks the error
    // before anything else.
    Model.error = null
    Settings.load()
    Engine.cmd("setAdults", "on" to Settings.adults)
    // Hiding the taskbar implies starting fullscreen.
    if (Settings.hideTaskbar) Model.fullscreen = true
    VlcFactory.warmUp()
    // Returns before the libraries and the catalog load, so Splash.done stays false and the error
    // view with its retry button is what shows.
    if (!ensureSidecarRunning()) { Model.error = "No se pudo iniciar el servicio de Arvix."; return }
    loadLibraries()
    // A false result from the catalog load, run on the IO dispatcher, ends boot with an error.
    if (!withContext(Dispatchers.IO) { loadEngine() }) { Model.error = "No se pudo cargar el catálogo."; return }
    Updates.start()
    maximizeWindow(window)
    // Set last, so the shell replaces the splash only once the catalog has loaded and the window
    // is maximized.
    Splash.done = true
}

/** The window's content: error, splash, shell or player, with the toast, the focus ring and the update notice over it. */
@Composable
private fun App(window: FrameWindowScope) {
    // One ring for the window, handed to descendants through LocalFocusRing and drawn by
    // RingOverlay below.
    val ring = remember { FocusRing() }
    val fm = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    CompositionLocalProvider(LocalFocusRing provides ring) {
        Box(
            Modifier.fillMaxSize().background(Arvix.Bg).onKeyEvent { e ->
                val dir = arrowDirection(e.awtCode) ?: return@onKeyEvent false
                // Keys that are not arrows return false and keep propagating; only a key-down
                // moves focus, and the event counts as handled only when moveFocus actually moved
                // it.
                e.type == KeyEventType.KeyDown && fm.moveFocus(dir)
            },
        ) {
            val error = Model.error
            val play = Model.play
            when {
                error != null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    val retry = remember { androidx.compose.ui.focus.FocusRequester() }
                    BasicText(error, style = ui(20))
                    TvButton("Reintentar", primary = true, requester = retry, modifier = Modifier.padding(top = 20.dp)) {
                        // Runs boot again in the composition's scope, without going through
                        // Model.booted.
                        scope.launch { boot(window) }
                    }
                    FocusOnShow(retry)
                }
                !Splash.done -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    ArvixLogo(120.dp, 117.dp)
                    CyvitroMark(40.dp, Modifier.padding(top = 28.dp))
                }
                else -> {
                    // The shell stays composed under the player, so closing it comes back to the focused item.
                    Layer(play == null) { Shell() }
                    if (play != null) PlayerScreen(play)
                }
            }
            // Only the toast's second component is shown; drawn after the screens, so it sits
            // above them.
            Engine.toast?.let { (_, text) ->
                BasicText(
                    text,
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp).clip(RoundedCornerShape(8.dp))
                        .background(Arvix.Panel).padding(horizontal = 20.dp, vertical = 12.dp),
                    style = ui(16),
                )
            }
            // Drawn after the screens and toast, so the ring sits on top of them.
            RingOverlay(ring)
            if (Splash.done) UpdateNotice()
        }
    }
    // Asks Updates to check every 15 minutes for as long as App stays composed.
    LaunchedEffect(Unit) {
        while (true) { delay(15 * 60_000L); Updates.checkIfStale() }
    }
    // Runs at most once, after the splash and once the catalog is ready; the flag is set before
    // anything else.
    if (Splash.done && Engine.catalogReady && !Model.devHooksDone) {
        LaunchedEffect(Unit) {
            Model.devHooksDone = true
            // Without a non-blank ARVIX_SHOT nothing more happens.
            val shot = System.getenv("ARVIX_SHOT")?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
            delay(3000)
            // After a 3 s wait the screenshot is taken off the UI thread and its result printed to
            // stderr.
            System.err.println("[arvix] screenshot $shot: " + withContext(Dispatchers.IO) { takeScreenshot(shot) })
        }
    }
}
