/*
 * Runs one playback session. It fills the shared UI state from the play request, gets a server
 * list (or opens a local download) and hands each URL to the engine. A 200 ms polling loop copies
 * engine flags into the UI. On failure it retries the same server once or moves to the next
 * server, and it ends the session when a VOD item ends. Live channel zaps are debounced before the
 * new channel is resolved, and key events either trigger these actions or pass through to the
 * focused overlay. finishWith is the only exit: it cancels all coroutines and reports once.
 */
package com.cyvitro.arvix.player

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

import com.cyvitro.arvix.net.Channel
import com.cyvitro.arvix.net.PlayData
import com.cyvitro.arvix.net.PlaySource
import com.cyvitro.arvix.ui.ALog
import com.cyvitro.arvix.ui.Engine
import com.cyvitro.arvix.ui.PlayRequest
import com.cyvitro.arvix.ui.awtCode

import java.io.File
import java.awt.event.KeyEvent as AwtKeyEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

class PlayerController(
    val req: PlayRequest,
    val ui: PlayerUiState,
    val engine: VlcEngine,
    allChannels: List<Channel>,
    private val onFinish: (reason: String, posMs: Long, durMs: Long?, channelId: String?) -> Unit,
) {
    /**
     * SupervisorJob keeps one failing child from cancelling the others. The Swing dispatcher runs
     * every launched block on the UI thread, so UI state is changed there. finishWith cancels the
     * whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
    val isLive = req.live

    /**
     * VOD gets an empty list, so zap returns early (size < 2) and jumpTo rejects every index.
     */
    private val channels: List<Channel> = if (isLive) allChannels else emptyList()
    /**
     * Is -1 when the requested id is not in the list; start, zap and finishWith check for that.
     */
    private var channelIdx = channels.indexOfFirst { it.id == req.id }
    /**
     * Is -1 until the first zap. After a commit it stays equal to channelIdx, so the next zap
     * counts from the committed channel.
     */
    private var pendingChannelIdx = -1
    private var zapJob: Job? = null

    private var servers = listOf<PlaySource>()
    private var index = 0
    /**
     * Counts silent retries on the current server; the monitor allows at most one before moving
     * on.
     */
    private var retriesOnServer = 0
    private var finished = false

    private var resolveJob: Job? = null
    /**
     * playGen grows with every startPlay, and lastFailedGen stores the generation whose failure
     * was already handled. A failed flag that stays set therefore triggers only one retry or
     * server switch per attempt.
     */
    private var lastFailedGen = -1
    private var playGen = 0
    // Si el vídeo llegó a reproducirse desde el último startPlay. Un fallo sin
    // haber reproducido nunca se reintenta una vez en el mismo servidor.
    private var readySincePlay = false

    var onToggleFullscreen: (() -> Unit)? = null

    fun start() {
        ui.tv = true
        ui.live = isLive
        ui.title = req.title
        ui.subtitle = req.subtitle
        if (isLive) ui.kind = "" else ui.kind = if (req.kind == "movie") "PELÍCULA" else "SERIE"
        ui.channels = channels.map { PlayerChannel(it.id, it.name, it.number, it.category, it.logo) }
        ui.channelIdx = channelIdx
        if (isLive && channelIdx >= 0) ui.title = channels[channelIdx].name

        if (!isLive && req.kind == "series") {
            val eps = Engine.episodesOf(req.id)
            ui.episodes = eps.map {
                PlayerEpisode(it.id, "T${it.season}:E${it.number}",
                    it.title.ifBlank { "Capítulo ${it.number}" }, it.minutes, it.thumb)
            }
            ui.episodeId = req.episodeId
            val i = eps.indexOfFirst { it.id == req.episodeId }
            // Uses the episode after the current one: with [a,b,c] and b current, i=1 gives c. For
            // c, getOrNull(3) is null, so "". If the id is missing, i=-1 and the first episode is
            // used.
            ui.nextEpisodeId = eps.getOrNull(i + 1)?.id ?: ""
        }

        ui.loading = true
        ui.playing = true
        // A download shows one label "Descarga" but leaves servers empty, so the monitor's retry
        // branch and nextServer's switch branch never run for it.
        if (req.localFile.isNotBlank()) {
            ui.servers = listOf("Descarga"); ui.serverIndex = 0
            startPlay(File(req.localFile).absolutePath, req.startMs)
        } else {
            resolveAndPlay(req.id, req.season, req.episode, req.startMs)
        }
        // The polling loop starts once here and runs until finished is set or the scope is
        // cancelled.
        monitor()
    }

    // Reescribe las URLs de http://localhost: a http://127.0.0.1:.
    private fun localUrl(u: String) = u.replace(
        Regex("^http://localhost:"),
        "http://127.0.0.1:",
    )

    private fun resolveAndPlay(id: String, season: Int, episode: Int, startMs: Long) {
        // Cancelling the previous resolve stops a slow result for an old channel from replacing
        // the servers of the new one.
        resolveJob?.cancel()
        ui.loading = true; ui.unavailable = false
        servers = emptyList(); ui.servers = emptyList()
        resolveJob = scope.launch {
            val r = withContext(Dispatchers.IO) { PlayData.resolve(id, season, episode) }
            // The session may have closed while resolution ran on the IO dispatcher.
            if (finished) return@launch
            val list = r?.servers ?: emptyList()
            if (list.isEmpty()) { unavailable(); return@launch }
            servers = list; retriesOnServer = 0
            play(0, startMs)
        }
    }

    private fun play(i: Int, posMs: Long) {
        if (servers.isEmpty() || i !in servers.indices) return
        index = i
        ui.servers = servers.map { it.name }; ui.serverIndex = i
        ui.unavailable = false
        // Live streams always start at 0; only VOD keeps the position.
        startPlay(localUrl(servers[i].url), if (isLive) 0L else posMs)
    }

    private fun startPlay(mrl: String, posMs: Long) {
        readySincePlay = false              // esta cadena arranca desde cero
        // Resetting lastFailedGen lets a failure of this new attempt be handled even if the
        // previous attempt also failed.
        playGen++; lastFailedGen = -1
        ui.loading = true
        engine.play(mrl, posMs)
    }

    private fun unavailable() {
        ui.loading = false
        when {
            isLive -> {
                ui.unavailable = true
                ui.controlsVisible = true
                showFeedback("Canal no disponible", 2000)
            }
            else -> {
                ui.unavailable = true
                ui.controlsVisible = true
                showFeedback("Contenido no disponible", 2000)
            }
        }
    }

    // Salta al siguiente servidor; si no quedan, cierra la descarga local que no
    // abre o marca el contenido como no disponible.
    private fun nextServer() {
        if (index + 1 < servers.size) {
            retriesOnServer = 0                  // a un servidor nuevo, presupuesto fresco
            // For VOD the current engine position carries over, so the next server resumes at the
            // same point.
            val pos = if (isLive) 0L else engine.timeMs
            showFeedback("Cambiando a ${servers[index + 1].name}", 1500)
            play(index + 1, pos)
        } else if (req.localFile.isNotBlank()) {
            // Archivo local (descarga) que no abre: se avisa y se cierra el reproductor.
            showFeedback("No se pudo abrir la descarga", 2000)
            // The delay leaves the feedback message on screen before the player closes.
            scope.launch { kotlinx.coroutines.delay(1500); finishWith("closed") }
        } else {
            unavailable()
        }
    }

    private fun monitor() {
        scope.launch {
            while (isActive && !finished) {
                // Stays true once the engine reports playing, until the next startPlay clears it.
                if (engine.playing) readySincePlay = true
                // Hides the spinner while the unavailable message is shown.
                ui.loading = engine.loading && !ui.unavailable
                ui.playing = engine.playing || (engine.opening && !engine.failed)
                ui.speed = engine.rate
                // Only tracks with id >= 0 are listed. selectSubtitle uses the same filter, so UI
                // indices match on both sides.
                val subs = engine.subTracks.filter { it.id >= 0 }
                ui.subtitles = subs.map { it.name }
                ui.subtitleIndex = subs.indexOfFirst { it.id == engine.subTrack }

                if (engine.failed && lastFailedGen != playGen) {
                    lastFailedGen = playGen
                    // A silent retry only happens if this attempt never played, no retry has been
                    // used yet and a server list exists.
                    if (!readySincePlay && retriesOnServer < 1 && servers.isNotEmpty()) {
                        // Nunca llegó a reproducir → un reintento silencioso en el
                        // mismo servidor.
                        retriesOnServer++
                        delay(700)
                        play(index, if (isLive) 0L else engine.timeMs)
                    } else {
                        nextServer()
                    }
                }

                // finishWith sets finished, which also ends this loop on its next check.
                if (engine.ended && !isLive) {
                    if (ui.nextEpisodeId.isNotBlank()) finishWith("episode:${ui.nextEpisodeId}") else finishWith("closed")
                }
                delay(200)
            }
        }
    }

    fun showFeedback(text: String, ms: Long = 900) {
        // The UI can hide the message once feedbackMs has passed since feedbackAt.
        ui.feedback = text; ui.feedbackAt = System.currentTimeMillis(); ui.feedbackMs = ms
    }

    fun selectQuality(i: Int) { showFeedback("Calidad: Automática", 1200) }

    fun selectServer(i: Int) {
        // Choosing the current server again does nothing; a new server also gets a fresh retry
        // budget.
        if (i == index || i !in servers.indices) return
        retriesOnServer = 0
        play(i, if (isLive) 0L else engine.timeMs)
    }

    fun selectSubtitle(i: Int) {
        val subs = engine.subTracks.filter { it.id >= 0 }
        val t = subs.getOrNull(i)
        engine.selectSub(t?.id ?: -1)
        // An out-of-range index turns subtitles off with id -1 and shows no selection.
        ui.subtitleIndex = if (t == null) -1 else i
    }

    fun setSpeed(speed: Float) { engine.changeRate(speed); ui.speed = speed }

    private fun commitZap() {
        val target = pendingChannelIdx
        if (target < 0 || target == channelIdx) return
        channelIdx = target; ui.channelIdx = target
        val ch = channels[target]; ui.title = ch.name
        // Stopping first keeps the old channel from playing while the new one resolves.
        engine.stop()
        resolveAndPlay(ch.id, 0, 0, 0L)
    }

    fun zap(delta: Int) {
        if (channels.size < 2) return
        val base = if (pendingChannelIdx >= 0) pendingChannelIdx else channelIdx.coerceAtLeast(0)
        // Adding size keeps the value non-negative: with 5 channels, base 0 and delta -1 gives
        // (0-1+5)%5 = 4, wrapping to the last channel.
        pendingChannelIdx = (base + delta + channels.size) % channels.size
        ui.showChannelBadge(ui.channels[pendingChannelIdx])
        zapJob?.cancel()
        // Each press restarts the 450 ms timer and counts from the pending index, so quick presses
        // add up to one commit.
        zapJob = scope.launch { delay(450); commitZap() }
    }

    fun jumpTo(idx: Int) {
        if (idx !in channels.indices) return
        pendingChannelIdx = idx
        ui.showChannelBadge(ui.channels[idx])
        zapJob?.cancel()
        // A direct jump skips the debounce and commits at once.
        commitZap()
    }

    fun finishWith(reason: String) {
        if (finished) return
        finished = true; zapJob?.cancel(); resolveJob?.cancel()
        // Position and length are read before the scope is cancelled and reported to onFinish.
        val pos = engine.timeMs; val dur = engine.lengthMs
        scope.cancel()
        onFinish(reason, pos, dur, if (isLive && channelIdx >= 0) channels[channelIdx].id else null)
    }

    fun onBackKey() {
        // Back closes the innermost layer first: panel, then strip, then visible controls. It only
        // finishes the session when none of these apply.
        when {
            ui.panel != null -> ui.panel = null
            ui.stripOpen -> ui.stripOpen = false
            ui.controlsVisible && !ui.unavailable && ui.playing -> ui.controlsVisible = false
            else -> finishWith("closed")
        }
    }

    fun seekBy(ms: Long) { if (!isLive) engine.seekBy(ms) }
    fun togglePlay() { engine.togglePause(); ui.bumpControls() }

    /**
     * Teclas para el modo TV. Se usa solo el estado de la UI. Devuelve true si
     * la tecla ya fue manejada aquí.
     *
     *  - Con la capa visible: las flechas y Enter no se consumen (handled=false →
     *    fluyen a los botones enfocados del overlay).
     *  - Con la capa oculta: ↑ cambia de canal y ↓ abre la tira en vivo, ←/→
     *    seek ±10s (en VOD), Espacio/K pausa, Escape vuelve atrás.
     */
    fun handleKey(event: KeyEvent): Boolean {
        val code = event.awtCode
        val down = event.type == KeyEventType.KeyDown
        ALog.d(
            "ArvixKeys",
            "player key code=$code down=$down controls=${ui.controlsVisible} " +
                "playing=${ui.playing} panel=${ui.panel} strip=${ui.stripOpen}",
        )
        when (code) {
            AwtKeyEvent.VK_ESCAPE -> {
                // Escape se maneja al soltar la tecla.
                if (event.type == KeyEventType.KeyUp) onBackKey()
                return true
            }
            // On key-down with controls hidden, both keys toggle. With controls shown, Space falls
            // through and returns false for the focused button, while K still toggles.
            AwtKeyEvent.VK_SPACE, AwtKeyEvent.VK_K -> if (down) { if (!ui.controlsVisible) { togglePlay(); return true }
                // si los controles sí se ven, Espacio va al botón enfocado; K siempre pausa
                if (code == AwtKeyEvent.VK_K) { togglePlay(); return true }
            }
            // Page keys are always consumed but only zap on live streams.
            AwtKeyEvent.VK_PAGE_UP -> { if (down && isLive) zap(1); return true }
            AwtKeyEvent.VK_PAGE_DOWN -> { if (down && isLive) zap(-1); return true }
            AwtKeyEvent.VK_F, AwtKeyEvent.VK_F11 -> { if (down) onToggleFullscreen?.invoke(); return true }
            AwtKeyEvent.VK_M -> { if (down) engine.toggleMute(); return true }
            AwtKeyEvent.VK_N -> { if (down && ui.nextEpisodeId.isNotBlank()) finishWith("episode:${ui.nextEpisodeId}"); return true }
        }

        val isDpad = code in setOf(
            AwtKeyEvent.VK_UP, AwtKeyEvent.VK_DOWN, AwtKeyEvent.VK_LEFT, AwtKeyEvent.VK_RIGHT, AwtKeyEvent.VK_ENTER,
        )

        // Capa oculta: el mando se gobierna aquí. Las teclas de dirección y Enter
        // se consumen tanto al pulsar como al soltar, pero solo actúan al pulsar.
        if (isDpad && !ui.controlsVisible && ui.panel == null && !ui.stripOpen) {
            // Arrow keys and Enter are consumed on key-up too, so a release never reaches the
            // overlay after a hidden-layer action.
            if (down) {
                when (code) {
                    // With more than one live channel, Up zaps; otherwise it only shows the
                    // controls.
                    AwtKeyEvent.VK_UP -> if (isLive && channels.size > 1) zap(1) else ui.revealControls()
                    AwtKeyEvent.VK_DOWN -> if (isLive && channels.size > 1) ui.openStrip() else ui.revealControls()
                    AwtKeyEvent.VK_LEFT, AwtKeyEvent.VK_RIGHT -> {
                        if (!isLive) {
                            val f = code == AwtKeyEvent.VK_RIGHT
                            seekBy(if (f) 10_000L else -10_000L)
                            showFeedback(if (f) "+10 s" else "−10 s", 600)
                        } else ui.revealControls()
                    }
                    else -> ui.revealControls()
                }
            }
            return true
        }

        // With the overlay showing, a key-down on a direction or Enter refreshes the controls
        // timer. Returning false lets the focused button handle the key.
        if (isDpad && down) ui.bumpControls()
        return false
    }
}
