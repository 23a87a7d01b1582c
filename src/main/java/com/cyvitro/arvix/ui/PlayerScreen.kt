/*
 * Shows playback for one PlayRequest and tears it down. PlayerScreen gets the engine, builds a
 * PlayerUiState and a PlayerController keyed on the request, publishes them on Model while
 * composed, and draws the picture with status text, feedback, channel badge, controls, channel
 * strip and side panels on top. The controller ends playback through finishPlayback, which records
 * the position, releases the engine and clears Model.play; leaving composition makes the
 * controller finish with "closed". A 200 ms ticker drives the timed parts: hiding the controls and
 * expiring the feedback and badge.
 */
package com.cyvitro.arvix.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.cyvitro.arvix.Model
import com.cyvitro.arvix.net.Settings
import com.cyvitro.arvix.net.WatchProgress
import com.cyvitro.arvix.player.PlayerController
import com.cyvitro.arvix.player.PlayerHolder
import com.cyvitro.arvix.player.PlayerUiState
import com.cyvitro.arvix.player.VlcEngine
import kotlinx.coroutines.delay

/**
 * Panel labels and setSpeed both index this list, so its order is what the speed panel shows and
 * picks.
 */
private val SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

/** The player: fills the window while Model.play holds a request, and ends through onFinish. */
@Composable
fun PlayerScreen(req: PlayRequest) {
    // Tried once per request; on failure only the effect below is composed and the screen returns.
    val engine = remember(req) { runCatching { PlayerHolder.engine() } }.getOrElse {
        // Clearing Model.play removes this screen from App; the toast says why.
        LaunchedEffect(req) { Model.play = null; Engine.showToast("No se pudo iniciar el reproductor") }
        return
    }
    val ui = remember(req) { PlayerUiState() }
    // Records whether this player switched fullscreen on, so finishPlayback only turns off a
    // fullscreen it entered itself.
    val enteredFullscreen = remember(req) { mutableStateOf(false) }
    val controller = remember(req) {
        // The callback's fourth value is unused; the end reason, position and length go to
        // finishPlayback.
        PlayerController(req, ui, engine, Engine.data.shownChannels) { reason, posMs, durMs, _ ->
            finishPlayback(req, reason, posMs, durMs, enteredFullscreen.value)
        }
    }
    DisposableEffect(controller) {
        // Published so code outside this screen can reach the running controller and its state
        // while it plays.
        Model.controller = controller; Model.playerUi = ui; Engine.playerOpen = true
        controller.onToggleFullscreen = { Model.fullscreen = !Model.fullscreen }
        // A fullscreen already on is left alone; only when it was off is it turned on and flagged.
        if (Settings.playFullscreen && !Model.fullscreen) { Model.fullscreen = true; enteredFullscreen.value = true }
        // Started after the fullscreen callback is wired, so the controller never sees it unset.
        controller.start()
        // Leaving composition for any reason, including a cleared Model.play or a new request,
        // ends playback as closed.
        onDispose { controller.finishWith("closed") }
    }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on ui, so one ticker per request; each 200 ms tick also refreshes now, which the
    // feedback and badge checks read.
    LaunchedEffect(ui) {
        while (true) {
            delay(200)
            now = System.currentTimeMillis()
            // Controls hide only while playing with no panel open and the content available, once
            // more than 4000 ms passed since touchedAt; with 200 ms ticks that is between 4.0 and
            // 4.2 s after the last touch.
            if (ui.controlsVisible && ui.playing && ui.panel == null && !ui.unavailable && now - ui.touchedAt > 4000) {
                ui.controlsVisible = false
            }
        }
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Picture(engine)
        val center = Modifier.align(Alignment.Center)
        // Unavailable wins over loading when both hold.
        when {
            ui.unavailable -> BasicText("No disponible", center, style = display(48))
            ui.loading -> BasicText("Cargando…", center, style = ui(20, FontWeight.SemiBold))
        }
        // Visible until feedbackAt + feedbackMs; feedbackAt 10 000 with feedbackMs 1 500 keeps it
        // up while now is below 11 500.
        if (ui.feedback.isNotEmpty() && now < ui.feedbackAt + ui.feedbackMs) {
            BasicText(ui.feedback, Modifier.align(Alignment.TopCenter).padding(top = 40.dp).clip(RoundedCornerShape(8.dp))
                .background(Arvix.Panel).padding(horizontal = 18.dp, vertical = 10.dp), style = ui(18, FontWeight.SemiBold))
        }
        // The channel badge shows for 3000 ms after badgeAt.
        ui.badge?.takeIf { now - ui.badgeAt < 3000 }?.let { b ->
            Column(Modifier.align(Alignment.TopEnd).padding(32.dp).clip(RoundedCornerShape(8.dp)).background(Arvix.Panel).padding(16.dp)) {
                BasicText("${b.number}", style = display(48, Arvix.Red))
                BasicText(b.name, style = ui(18, FontWeight.Bold))
            }
        }
        // The channel strip and the controls share the bottom edge; the strip wins when open.
        if (ui.stripOpen) ChannelStrip(controller, ui, Modifier.align(Alignment.BottomStart))
        else if (ui.controlsVisible) Controls(controller, ui, engine, Modifier.align(Alignment.BottomStart))
        // Drawn last, so an open panel covers the controls.
        ui.panel?.let { Panel(it, controller, ui, Modifier.align(Alignment.CenterEnd)) }
    }
}

/**
 * The player's end: a title's position is recorded, the engine released, the player state
 * cleared, the fullscreen that playing entered left, and a reason "episode:ID" plays that episode.
 */
fun finishPlayback(req: PlayRequest, reason: String, posMs: Long, durMs: Long?, leaveFullscreen: Boolean) {
    // Live playback records nothing; an unknown length is stored as 0 and a blank episode id as
    // null.
    if (!req.live) WatchProgress.record(req.id, posMs, durMs ?: 0L, req.episodeId.ifBlank { null })
    PlayerHolder.release()
    // Clearing Model.play removes PlayerScreen, whose dispose then calls finishWith("closed") on
    // the controller.
    Model.controller = null; Model.playerUi = null; Model.play = null
    Engine.playerOpen = false
    if (leaveFullscreen) Model.fullscreen = false
    // Runs after the state is cleared, so the next episode starts as a new request; "episode:e7"
    // plays episode e7 of req.id.
    if (reason.startsWith("episode:")) Actions.play(req.id, reason.removePrefix("episode:"))
}

/** The engine's current video frame, scaled to fit and centred. */
@Composable
private fun Picture(engine: VlcEngine) {
    Canvas(Modifier.fillMaxSize()) {
        // Read only so this draw block depends on it; the picture itself comes from engine.frame.
        engine.frameTick
        val img = engine.frame ?: return@Canvas
        // The smaller ratio keeps the whole frame visible: a 1280×720 frame in a 1920×1200 area
        // gives s 1.5, a 1920×1080 image and 60 px bands above and below.
        val s = minOf(size.width / img.width, size.height / img.height)
        val w = (img.width * s).toInt()
        val h = (img.height * s).toInt()
        drawImage(img, dstOffset = IntOffset(((size.width - w) / 2).toInt(), ((size.height - h) / 2).toInt()), dstSize = IntSize(w, h))
    }
}

/** [ms] as m:ss, or h:mm:ss from one hour up. */
private fun clock(ms: Long): String {
    // Negative times count as 0; milliseconds are truncated to whole seconds.
    val t = ms.coerceAtLeast(0) / 1000
    // For example 65 000 ms gives 1:05 and 3 725 000 ms gives 1:02:05.
    return if (t >= 3600) "%d:%02d:%02d".format(t / 3600, t / 60 % 60, t % 60) else "%d:%02d".format(t / 60, t % 60)
}

/** Title, position bar and the player's buttons. */
@Composable
private fun Controls(c: PlayerController, ui: PlayerUiState, engine: VlcEngine, modifier: Modifier) {
    // Attached to play/pause, which FocusOnShow focuses whenever the controls appear.
    val main = remember { FocusRequester() }
    Column(
        modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Transparent, Arvix.Black)))
            .padding(horizontal = 40.dp, vertical = 28.dp),
    ) {
        BasicText(ui.title, style = display(44))
        val line = listOf(ui.kind, ui.subtitle).filter { it.isNotBlank() }.joinToString(" · ")
        if (line.isNotEmpty()) BasicText(line, style = ui(16, FontWeight.SemiBold, Arvix.Muted))
        // Live content gets no position bar and no seek buttons.
        if (!ui.live) {
            Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                BasicText(clock(engine.timeMs), style = ui(14))
                // Fraction played; 0 while the length is unknown.
                ProgressBar(if (engine.lengthMs > 0) engine.timeMs.toFloat() / engine.lengthMs else 0f, Modifier.weight(1f))
                BasicText(clock(engine.lengthMs), style = ui(14))
            }
        }
        Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (!ui.live) TvButton("10 s", Ic.Rw10) { c.seekBy(-10_000L); ui.bumpControls() }
            TvButton(if (ui.playing) "Pausa" else "Reproducir", if (ui.playing) Ic.PauseRound else Ic.PlaySolid,
                primary = true, requester = main) { c.togglePlay() }
            if (!ui.live) TvButton("10 s", Ic.Ff10) { c.seekBy(10_000L); ui.bumpControls() }
            // Ends this playback with episode:ID, which finishPlayback turns into playing that
            // episode.
            if (ui.nextEpisodeId.isNotBlank()) TvButton("Siguiente", Ic.NextEp) { c.finishWith("episode:${ui.nextEpisodeId}") }
            // Only offered when there is more than one server.
            if (ui.servers.size > 1) TvButton("Fuentes", Ic.Grid) { ui.panel = "sources" }
            TvButton("Subtítulos", Ic.Subtitles) { ui.panel = "subtitles" }
            if (!ui.live) TvButton(ui.speedLabel, Ic.Speed) { ui.panel = "speed" }
            TvButton(ui.qualityLabel, Ic.Quality) { ui.panel = "quality" }
            if (ui.episodes.isNotEmpty()) TvButton("Episodios", Ic.Episodes) { ui.panel = "episodes" }
            TvButton("", Ic.Expand) { c.onToggleFullscreen?.invoke() }
            TvButton("", Ic.Close) { c.finishWith("closed") }
        }
    }
    FocusOnShow(main)
}

/** The side list for [panel]: sources, subtitles, speed, quality or episodes. */
@Composable
private fun Panel(panel: String, c: PlayerController, ui: PlayerUiState, modifier: Modifier) {
    // Subtitles and quality have an extra first row (off and Auto), so their stored index is
    // shifted by one and -1 maps to row 0; speed and episodes give -1 when the current value is
    // not in the list.
    val (title, entries, selected) = when (panel) {
        "sources" -> Triple("Fuentes", ui.servers, ui.serverIndex)
        "subtitles" -> Triple("Subtítulos", listOf("Desactivados") + ui.subtitles, ui.subtitleIndex + 1)
        "speed" -> Triple("Velocidad", SPEEDS.map { if (it == 1f) "Normal" else "${it}x" }, SPEEDS.indexOf(ui.speed))
        "quality" -> Triple("Calidad", listOf("Auto") + ui.qualities, ui.qualityIndex + 1)
        else -> Triple("Episodios", ui.episodes.map { "${it.label} · ${it.title}" }, ui.episodes.indexOfFirst { it.id == ui.episodeId })
    }
    val first = remember(panel) { FocusRequester() }
    Column(modifier.width(360.dp).fillMaxHeight().background(Arvix.Panel).padding(24.dp)) {
        BasicText(title, Modifier.padding(bottom = 14.dp), style = ui(20, FontWeight.Bold))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The selected row gets the check and the focus requester; with nothing selected (-1)
            // row 0 takes focus instead.
            itemsIndexed(entries) { i, label ->
                TvButton(label, if (i == selected) Ic.Check else null, requester = if (i == maxOf(0, selected)) first else null,
                    modifier = Modifier.fillMaxWidth()) {
                    // Rows go back through the same shift: subtitle row 0 becomes
                    // selectSubtitle(-1) and quality row 3 becomes selectQuality(2).
                    when (panel) {
                        "sources" -> c.selectServer(i)
                        "subtitles" -> c.selectSubtitle(i - 1)
                        "speed" -> c.setSpeed(SPEEDS[i])
                        "quality" -> c.selectQuality(i - 1)
                        else -> c.finishWith("episode:" + ui.episodes[i].id)
                    }
                    // Every choice closes the panel.
                    ui.panel = null
                }
            }
        }
    }
    // Keyed on panel, so switching panels moves focus into the new list.
    FocusOnShow(first, panel)
}

/** The strip of channels to jump to while a channel plays. */
@Composable
private fun ChannelStrip(c: PlayerController, ui: PlayerUiState, modifier: Modifier) {
    val current = remember { FocusRequester() }
    LazyRow(
        modifier.fillMaxWidth().background(Arvix.Panel).padding(vertical = 20.dp),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 40.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The current channel is highlighted and receives focus; with a negative index the first
        // channel takes focus.
        itemsIndexed(ui.channels) { i, ch ->
            TvButton("${ch.number} · ${ch.name}", primary = i == ui.channelIdx,
                requester = if (i == maxOf(0, ui.channelIdx)) current else null) {
                // The strip closes before the jump.
                ui.stripOpen = false
                c.jumpTo(i)
            }
        }
    }
    FocusOnShow(current)
}
