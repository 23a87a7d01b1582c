/*
 * Draws a title's sheet from two sources: Engine.item gives the header facts, and Engine.detail,
 * used only when its id matches, gives cast, episodes and related titles. Until the item is known
 * only the header, a loading or unavailable note and the back button show. With it, the action
 * row, the season picker for series and the Similares and Recomendados rows follow. Episodes holds
 * the chosen season and lists that season's EpisodeRow entries.
 */
package com.cyvitro.arvix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyvitro.arvix.net.Episode
import com.cyvitro.arvix.net.WatchProgress
import com.cyvitro.arvix.ui.tv.TvBack
import com.cyvitro.arvix.ui.tv.TvFocus

/** A title's sheet: Engine.item for the facts, Engine.detail for cast, episodes and related titles. */
@Composable
internal fun DetailScreen(id: String, focus: TvFocus) {
    val item = Engine.item(id)
    // A detail still held for a previous title is ignored, so stale cast or episodes never show
    // while the new one loads.
    val d = Engine.detail?.takeIf { it.id == id }
    Column(Modifier.fillMaxSize().background(Arvix.Bg).verticalScroll(rememberScrollState()).padding(bottom = 40.dp)) {
        Box(Modifier.fillMaxWidth().height(380.dp)) {
            if (item != null && item.hasWide) RemoteImage(item.backdrop, "backdrop", Modifier.fillMaxSize())
            // Drawn over the backdrop, fading it into the page background at the bottom where the
            // title sits.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Arvix.Bg))))
            TvButton("", Ic.Back, requester = focus.back, modifier = Modifier.padding(24.dp)) { TvBack.handler?.invoke() }
            if (item != null) Column(Modifier.align(Alignment.BottomStart).padding(start = 40.dp).width(720.dp)) {
                BasicText(item.title, style = display(60))
                // Blank parts are dropped before joining, and a year of 0 or less becomes blank;
                // for example label A, year 0, length B and no rating give "A · B".
                BasicText(
                    listOf(item.label, item.year.takeIf { it > 0 }?.toString() ?: "", item.lengthLabel, item.rating)
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    Modifier.padding(top = 8.dp), style = ui(15, FontWeight.SemiBold, Arvix.Muted),
                )
                if (item.genres.isNotEmpty()) {
                    BasicText(item.genres.joinToString(" · "), Modifier.padding(top = 4.dp), style = ui(14, color = Arvix.Secondary))
                }
            }
        }
        if (item == null) {
            // d?.loading != false is true both when no detail exists and while it loads, so "No
            // disponible" appears only once a detail finished loading and the item is still
            // unknown.
            BasicText(if (d?.loading != false) "Cargando…" else "No disponible", Modifier.padding(40.dp), style = ui(16))
            // With no action row, the back button takes focus; keying on id refocuses it when
            // another title opens.
            FocusOnShow(focus.back, id)
            // Skips the rest of the sheet, which needs the item.
            return@Column
        }
        Column(Modifier.padding(horizontal = 40.dp).width(820.dp)) {
            BasicText(item.synopsis, Modifier.padding(top = 12.dp), style = ui(16, color = Arvix.HeroBody, lineHeight = 24f))
            if (d != null && d.cast.isNotEmpty()) {
                BasicText("Reparto: " + d.cast.joinToString(", "), Modifier.padding(top = 10.dp), style = ui(14, color = Arvix.Secondary))
            }
            // A saved position turns the main button into Continuar and adds the restart button.
            val resume = WatchProgress.entries[id] != null
            Row(Modifier.padding(top = 18.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val play = remember { androidx.compose.ui.focus.FocusRequester() }
                TvButton(if (resume) "Continuar" else "Reproducir", Ic.PlaySolid, primary = true, requester = play) { Actions.play(id) }
                if (resume) TvButton("Desde el inicio", Ic.Rw10) { Actions.play(id, fromStart = true) }
                // The icon follows whether the id is in the library.
                TvButton("Mi lista", if (id in Engine.data.library) Ic.Check else Ic.Add) { Actions.toggleLibrary(id) }
                if (item.isMovie) TvButton("Descargar", Ic.Download) { Actions.download(id) }
                // Keyed on id so the main play button takes focus again for each title.
                FocusOnShow(play, id)
            }
            if (d?.loading == true) BasicText("Cargando…", Modifier.padding(top = 16.dp), style = ui(15, color = Arvix.Secondary))
        }
        // Only titles that are not movies and have episodes get the season picker.
        if (d != null && !item.isMovie && d.episodes.isNotEmpty()) Episodes(id, d)
        if (d != null) {
            // Ids the engine does not know are dropped, so no row shows a tile for them.
            TileRow("Similares", d.similar.filter { Engine.item(it) != null }) { sid, req, onFocus ->
                PosterTile(sid, requester = req, onFocus = onFocus)
            }
            TileRow("Recomendados", d.recommended.filter { Engine.item(it) != null }) { sid, req, onFocus ->
                PosterTile(sid, requester = req, onFocus = onFocus)
            }
        }
    }
}

/** The season buttons and the chosen season's episodes. */
@Composable
private fun Episodes(id: String, d: DetailData) {
    // When the detail lists no seasons they come from the episodes, in order of first appearance;
    // the caller only comes here with episodes, so this list is never empty.
    val seasons = d.seasons.ifEmpty { d.episodes.map { it.season }.distinct() }
    // Reset per title. The first season above 0 is chosen so specials are not the default: seasons
    // 0, 1, 2 start on 1, and a list holding only 0 starts on 0.
    var season by remember(id) { mutableStateOf(seasons.firstOrNull { it > 0 } ?: seasons.first()) }
    Row(Modifier.padding(start = 40.dp, top = 24.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Season 0 is labelled Especiales; the chosen season's button is drawn as primary.
        seasons.forEach { s ->
            TvButton(if (s == 0) "Especiales" else "Temporada $s", primary = s == season) { season = s }
        }
    }
    Column(Modifier.padding(start = 40.dp, top = 12.dp).width(900.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Only the chosen season, ordered by episode number whatever order the detail gave.
        d.episodes.filter { it.season == season }.sortedBy { it.number }.forEach { EpisodeRow(id, it) }
    }
}

/** One episode: thumbnail, title and length, with play and download buttons. */
@Composable
private fun EpisodeRow(id: String, e: Episode) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Arvix.Surface2).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        RemoteImage(e.thumb, "wide", Modifier.size(160.dp, 90.dp).clip(RoundedCornerShape(6.dp)))
        // Takes the width left over, keeping the two buttons at the row's right end.
        Column(Modifier.weight(1f)) {
            BasicText(e.displayTitle, style = ui(16, FontWeight.SemiBold))
            // Length shown only when above 0.
            if (e.minutes > 0) BasicText("${e.minutes} min", style = ui(13, color = Arvix.Secondary))
            if (e.synopsis.isNotBlank()) BasicText(e.synopsis, Modifier.padding(top = 4.dp), style = ui(14, color = Arvix.Muted))
        }
        // Both buttons pass the episode id along with the title id.
        TvButton("", Ic.PlaySolid) { Actions.play(id, e.id) }
        TvButton("", Ic.Download) { Actions.download(id, e.id) }
    }
}
