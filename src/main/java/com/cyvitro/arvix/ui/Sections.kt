/*
 * Draws the app's section screens (live TV, downloads, settings, help) and the update modal. Each
 * screen reads state straight from shared objects such as Engine, Downloads, Settings, Support and
 * Updates, and sends user actions back through calls on those objects or Engine.cmd commands. Most
 * screens build inside Page, which adds scrolling, a heading and an optional back button. Most
 * screens remember a FocusRequester, attach it to one element, and hand it to FocusOnShow after
 * that element is composed. UpdateNotice differs: while it is shown it installs its own key
 * handler in UpdateKeys.handler and removes it on dispose.
 */
package com.cyvitro.arvix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyvitro.arvix.Model
import com.cyvitro.arvix.net.DownloadJob
import com.cyvitro.arvix.net.Downloads
import com.cyvitro.arvix.net.Settings
import com.cyvitro.arvix.net.Updates
import com.cyvitro.arvix.ui.tv.SupItem
import com.cyvitro.arvix.ui.tv.TvBack
import com.cyvitro.arvix.ui.tv.runTvSupportTest
import com.cyvitro.arvix.ui.tv.tvFocusable
import java.awt.event.KeyEvent as AwtKeyEvent
import kotlinx.coroutines.launch

/** A scrolling page under [title], with a back button when [back]. */
@Composable
private fun Page(title: String, back: Boolean = false, content: @Composable () -> Unit) {
    // Remembered so the same requester stays on the back button across recompositions; it is used
    // only when back is true.
    val backReq = remember { FocusRequester() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(40.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // The empty text makes TvButton draw only the glyph. A click runs TvBack.handler if
            // one is set and does nothing when it is null.
            if (back) TvButton("", Ic.Back, requester = backReq) { TvBack.handler?.invoke() }
            Heading(title)
        }
        content()
    }
    // Comes after the Column so backReq is already attached to the back button. Pages without a
    // back button pass their own requester to FocusOnShow instead.
    if (back) FocusOnShow(backReq)
}

/** TV en vivo: the favourite channels, then one row per category; a long press toggles a favourite. */
@Composable
fun LiveScreen() {
    // shownChannels already drops "Adultos" channels while the adults setting is off, so
    // favourites come only from what may be shown.
    val data = Engine.data
    val shown = data.shownChannels
    // Keeps favChannels order and drops ids not found among the shown channels. Example: with
    // favChannels [5, 9], where 9 is an "Adultos" channel and adults is off, favs holds only
    // channel 5.
    val favs = data.favChannels.mapNotNull { id -> shown.firstOrNull { it.id == id } }
    // The "Favoritos" row comes first, then one row per category in order of first appearance. An
    // empty favourites list still gets an entry here, but TileRow draws nothing for it.
    val rows = listOf("Favoritos" to favs) + shown.groupBy { it.category }.toList()
    // Attached to the whole focus-group Column rather than to a tile, so FocusOnShow targets the
    // group.
    val first = remember { FocusRequester() }
    Column(Modifier.fillMaxSize().focusRequester(first).focusGroup().verticalScroll(rememberScrollState()).padding(vertical = 24.dp)) {
        Heading("TV en vivo", Modifier.padding(start = 40.dp))
        // scrollStep is one ChannelTile width (180dp) plus TileRow's 14dp spacing, which gives
        // 194dp. The long press reads `was` before sending toggleFavChannel, so the toast
        // describes the change: a channel that was a favourite gets "Quitado de favoritos".
        rows.forEach { (title, list) ->
            TileRow(title, list, scrollStep = 194.dp) { ch, req, onFocus ->
                ChannelTile(ch, requester = req, onFocus = onFocus, onLongClick = {
                        val was = ch.id in Engine.data.favChannels
                        Engine.cmd("toggleFavChannel", "id" to ch.id)
                        Engine.showToast(if (was) "Quitado de favoritos" else "Agregado a favoritos")
                    })
            }
        }
    }
    FocusOnShow(first)
}

/** What a download job's state reads as in the list. */
private fun stateWords(job: DownloadJob) = when (job.state) {
    "queued" -> "En cola"
    "running" -> "Descargando ${(job.progress * 100).toInt()} %"
    "paused" -> "Pausada"
    "done" -> if (job.isDone) "Completada" else "Archivo no encontrado"
    else -> "Error: ${job.error}"
}

/** Descargas: each job with its progress and the buttons its state allows. */
@Composable
fun DownloadsScreen() {
    // Opened as an overlay from Ajustes, hence the back button.
    Page("Descargas", back = true) {
        // When the list is empty, only this message shows and the loop below draws no rows.
        if (Downloads.jobs.isEmpty()) {
            BasicText("No hay descargas", Modifier.padding(top = 16.dp), style = ui(18, color = Arvix.Secondary))
        }
        // Walks the copy made by toList, so this pass draws a fixed list even if Downloads.jobs
        // changes.
        Downloads.jobs.toList().forEach { job ->
            Row(
                Modifier.padding(top = 14.dp).width(900.dp).clip(RoundedCornerShape(8.dp)).background(Arvix.Surface2).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                RemoteImage(job.poster, "poster", Modifier.width(60.dp).padding(end = 4.dp))
                Column(Modifier.weight(1f)) {
                    BasicText(job.label, style = ui(17, FontWeight.SemiBold))
                    // stateWords turns progress 0.42 into "Descargando 42 %". A "done" job whose
                    // isDone is false reads "Archivo no encontrado".
                    BasicText(stateWords(job), Modifier.padding(vertical = 6.dp), style = ui(14, color = Arvix.Secondary))
                    // ProgressBar clamps the value into 0..1.
                    ProgressBar(job.progress, Modifier.fillMaxWidth())
                }
                // Reproducir appears only when isDone holds. The tap looks up the matching season
                // and episode number among the title's episodes and falls back to an empty episode
                // id when none matches.
                if (job.isDone) TvButton("Reproducir", Ic.PlaySolid, primary = true) {
                    val ep = Engine.episodesOf(job.id).firstOrNull { it.season == job.season && it.number == job.episode }
                    // Passing localFile = job.file plays the downloaded file.
                    Model.play = PlayRequest(job.id, job.title, job.kind, job.subtitle, job.season, job.episode,
                        ep?.id ?: "", localFile = job.file)
                }
                // Queued and running jobs get Pausar, which calls Downloads.cancel. Paused and
                // errored jobs get Reanudar. A "done" job shows neither button, and Eliminar shows
                // for every state.
                if (job.state == "queued" || job.state == "running") TvButton("Pausar", Ic.Pause) { Downloads.cancel(job) }
                if (job.state == "paused" || job.state == "error") TvButton("Reanudar", Ic.Download) { Downloads.resume(job) }
                TvButton("Eliminar", Ic.Trash) { Downloads.remove(job) }
            }
        }
    }
}

/** A setting's label with a button that shows its value. */
@Composable
private fun SettingRow(label: String, value: String, first: FocusRequester? = null, onClick: () -> Unit) {
    // The label takes whatever width the 640dp row leaves beside the fixed 200dp value button.
    Row(Modifier.padding(top = 12.dp).width(640.dp), verticalAlignment = Alignment.CenterVertically) {
        BasicText(label, Modifier.weight(1f), style = ui(17, FontWeight.Medium))
        TvButton(value, requester = first, modifier = Modifier.width(200.dp), onClick = onClick)
    }
}

/** The words for a setting that is on or off. */
private fun onOff(on: Boolean) = if (on) "Activado" else "Desactivado"

/** Ajustes: the settings, downloads, history, catalog refresh and the version. */
@Composable
fun SettingsScreen() {
    // Attached only to the Modo TV button, so that button is where FocusOnShow starts.
    val first = remember { FocusRequester() }
    Page("Ajustes") {
        // Model.fullscreen is read after the toggle, so it gets the new hideTaskbar value.
        SettingRow("Modo TV", onOff(Settings.hideTaskbar), first) {
            Settings.toggleTaskbar(); Model.fullscreen = Settings.hideTaskbar
        }
        SettingRow("Reproducir en pantalla completa", onOff(Settings.playFullscreen)) { Settings.togglePlayFullscreen() }
        // The button text follows Engine.data.adults, while the toggle flips Settings.adults and
        // then sends that new value as setAdults. The order makes the command carry the toggled
        // value.
        SettingRow("Contenido para adultos", onOff(Engine.data.adults)) {
            Settings.toggleAdults(); Engine.cmd("setAdults", "on" to Settings.adults)
        }
        // Shows the job count as the value. The push adds Overlay.Downloads to Nav.stack, where
        // Shell draws it over this section.
        SettingRow("Descargas", "${Downloads.jobs.size}") { Nav.push(Overlay.Downloads) }
        // The toast is shown right after the command is sent, without waiting for any result.
        SettingRow("Historial de reproducción", "Borrar") {
            Engine.cmd("clearHistory"); Engine.showToast("Historial borrado")
        }
        SettingRow("Catálogo", "Actualizar") { Engine.cmd("refresh"); Engine.showToast("Actualizando catálogo") }
        BasicText("Versión ${Support.appVersion()}", Modifier.padding(top = 28.dp), style = ui(14, color = Arvix.Tertiary))
    }
    FocusOnShow(first)
}

/**
 * The keys "net" and "device" are what HelpScreen's `open` compares against. The first entry
 * receives the initial focus requester.
 */
private val HELP = listOf(
    SupItem("net", "Prueba de red", "Mide la conexión y la velocidad", Ic.Wifi),
    SupItem("device", "Este equipo", "Datos del dispositivo", Ic.Info),
)

/** Ayuda: the network test and this device's details. */
@Composable
fun HelpScreen() {
    // Starts on the network test. Any value other than "net" shows the device lines.
    var open by remember { mutableStateOf("net") }
    // Tied to this composition, so a running test is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val first = remember { FocusRequester() }
    Page("Ayuda") {
        Row(Modifier.padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
            Column(Modifier.width(320.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Index 0 gets `first`. The open entry is drawn as primary, which is red unless
                // focused.
                HELP.forEachIndexed { i, item ->
                    TvButton(item.label, item.glyph, primary = open == item.key, requester = if (i == 0) first else null,
                        modifier = Modifier.fillMaxWidth()) { open = item.key }
                    BasicText(item.sub, style = ui(13, color = Arvix.Secondary))
                }
            }
            Column(Modifier.width(520.dp).clip(RoundedCornerShape(8.dp)).background(Arvix.Surface2).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the "net" panel reads Support's test state. The else branch lists device
                // details.
                if (open == "net") {
                    // "run" shows the percentage. "done" shows network, latency, speed with one
                    // decimal (12.345 reads 12.3) and the verdict. "error" shows one failure line,
                    // and any other state shows only the network type.
                    val lines = when (Support.netState) {
                        "run" -> listOf("Midiendo… ${Support.netPct.toInt()} %")
                        "done" -> listOf("Red: ${Support.network}", "Latencia: ${Support.ping} ms",
                            "Velocidad: ${"%.1f".format(Support.mbps)} Mbps", Support.verdict())
                        "error" -> listOf("No se pudo completar la prueba")
                        else -> listOf("Red: ${Support.networkType()}")
                    }
                    lines.forEach { BasicText(it, style = ui(16)) }
                    // netPct is on a 0..100 scale, so 45 becomes a 0.45 fill.
                    ProgressBar(Support.netPct / 100f, Modifier.fillMaxWidth())
                    // Each press launches runTvSupportTest in the screen's scope.
                    TvButton("Iniciar prueba", Ic.Wifi, primary = true) { scope.launch { runTvSupportTest() } }
                } else {
                    // Each pair is drawn as a key in a 200dp column beside its value.
                    Support.deviceLines().forEach { (k, v) ->
                        Row { BasicText(k, Modifier.width(200.dp), style = ui(15, color = Arvix.Secondary)); BasicText(v, style = ui(15)) }
                    }
                }
            }
        }
    }
    FocusOnShow(first)
}

/** The update modal while a verdict asks for it; it takes every key through UpdateKeys. */
@Composable
fun UpdateNotice() {
    // With no verdict, nothing is drawn and no key handler is installed.
    val v = Updates.verdict ?: return
    // UPDATE shows until the user dismisses that same latest version. MANDATORY and BLOCKED always
    // show, and NONE never does.
    val show = when (v.kind) {
        Updates.Kind.UPDATE -> v.latest != Updates.dismissedLatest
        Updates.Kind.MANDATORY, Updates.Kind.BLOCKED -> true
        Updates.Kind.NONE -> false
    }
    if (!show) return
    // When hard, the arrows never change the selection, Escape is ignored and the second button is
    // not drawn, so Enter can only open the download.
    val hard = Updates.isHard(v)
    // Keyed on the verdict, so a new verdict starts back on Actualizar. 0 means Actualizar and 1
    // means Más tarde.
    var sel by remember(v) { mutableIntStateOf(0) }
    // Uses v.file unless it is blank, then v.url.
    val open = { Updates.openDownload(v.file.ifBlank { v.url }) }
    // Re-keyed on v and hard, so the handler always captures the current verdict and mode.
    DisposableEffect(v, hard) {
        // Returns true for every key, so the modal consumes all input while shown. Arrows flip sel
        // on key down (0 becomes 1 and 1 becomes 0). Enter and Escape act on key up.
        UpdateKeys.handler = { e ->
            val down = e.type == KeyEventType.KeyDown
            when (e.awtCode) {
                AwtKeyEvent.VK_LEFT, AwtKeyEvent.VK_RIGHT, AwtKeyEvent.VK_UP, AwtKeyEvent.VK_DOWN ->
                    if (down && !hard) sel = 1 - sel
                AwtKeyEvent.VK_ENTER -> if (!down) { if (sel == 0) open() else Updates.dismiss() }
                AwtKeyEvent.VK_ESCAPE -> if (!down && !hard) Updates.dismiss()
            }
            true
        }
        // Clears the handler so it does not outlive the modal.
        onDispose { UpdateKeys.handler = null }
    }
    // A full-screen dark layer with the card centred on it.
    Box(Modifier.fillMaxSize().background(Color(0xCC000000)), contentAlignment = Alignment.Center) {
        Column(Modifier.width(560.dp).clip(RoundedCornerShape(12.dp)).background(Arvix.Surface2).padding(32.dp)) {
            BasicText("Arvix ${Updates.shortVersion(v.latest)}", style = display(48))
            BasicText(v.message, Modifier.padding(top = 10.dp), style = ui(17, FontWeight.SemiBold))
            // Skips notes that repeat the message line.
            v.notes.filter { it != v.message }.forEach { BasicText("• $it", Modifier.padding(top = 6.dp), style = ui(15, color = Arvix.Muted)) }
            Row(Modifier.padding(top = 24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // The highlight follows sel from the key handler. A click still works through
                // tvFocusable.
                ModalButton("Actualizar", sel == 0, open)
                // Labelled with the count from Updates.skipsLeft.
                if (!hard) ModalButton("Más tarde (${Updates.skipsLeft(v)})", sel == 1) { Updates.dismiss() }
            }
        }
    }
}

/** A button of the update modal, white while selected. */
@Composable
private fun ModalButton(text: String, selected: Boolean, onClick: () -> Unit) {
    // Colours follow `selected`, not focus: the selected button is drawn light with OnFocus text.
    BasicText(
        text,
        Modifier.tvFocusable(onClick, chrome = true).clip(RoundedCornerShape(6.dp))
            .background(if (selected) Arvix.Text else Arvix.BtnIdle).padding(horizontal = 18.dp, vertical = 10.dp),
        style = ui(15, FontWeight.SemiBold, if (selected) Arvix.OnFocus else Arvix.Text),
    )
}
