/*
 * Holds the browsing screens and the focus helper they all call. FocusOnShow waits for layout,
 * then gives focus back to the remembered item of a layer that was covered, or to its own
 * requester, or to the section rail. HomeScreen stacks category tabs, a hero and catalog rows for
 * Nav.homeCat; ViewAllScreen, MyListScreen and SearchScreen each put their own header above
 * TitleGrid's poster grid. SearchScreen sends every edit to the engine and shows results only once
 * they answer the text now in the field.
 */
package com.cyvitro.arvix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyvitro.arvix.net.Row as CatalogRow
import com.cyvitro.arvix.ui.tv.TvBack
import com.cyvitro.arvix.ui.tv.FocusState
import com.cyvitro.arvix.ui.tv.GroupMemory
import com.cyvitro.arvix.ui.tv.LocalGroup
import com.cyvitro.arvix.ui.tv.LocalShown
import com.cyvitro.arvix.ui.tv.TvEdges
import com.cyvitro.arvix.ui.tv.TvSearchState
import com.cyvitro.arvix.ui.tv.tvFocusable
import java.awt.event.KeyEvent as AwtKeyEvent
import kotlinx.coroutines.delay

/**
 * Focuses [req] once the screen that holds it has been laid out. When its layer shows again after
 * being covered, the item that had focus there comes first; when [req] takes no focus, the section's rail entry.
 */
@Composable
fun FocusOnShow(req: FocusRequester, key: Any? = Unit) {
    // False means this screen's layer is covered.
    val shown = LocalShown.current
    val group = LocalGroup.current
    val covered = remember { mutableStateOf(false) }
    // Restarts whenever key or shown changes, so a new key and the layer showing again both
    // refocus.
    LaunchedEffect(key, shown) {
        // Being hidden is noted so the next showing tries to restore the remembered focus.
        if (!shown) { covered.value = true; return@LaunchedEffect }
        // Lets the screen's layout settle before focus is requested.
        delay(120)
        // covered is read and reset in one step; a restore is tried only on the first run after
        // being covered and inside a group, and stops here only when GroupMemory restored
        // something.
        if (covered.value.also { covered.value = false } && group != null && GroupMemory.restore(group)) return@LaunchedEffect
        // A requester that is not attached fails or throws; either way focus goes to the left
        // edge's handler instead.
        if (!runCatching { req.requestFocus(FocusDirection.Enter) }.getOrDefault(false)) TvEdges.left?.invoke()
    }
}

/** A screen's title in the display font. */
@Composable
fun Heading(text: String, modifier: Modifier = Modifier) =
    BasicText(text, modifier, style = display(44))

/**
 * The key is stored in Nav.homeCat and indexes data.hero and data.rows.
 */
private val HOME_TABS = listOf("home" to "Inicio", "movies" to "Películas", "series" to "Series")

/** Inicio, Películas and Series: the category tabs, the hero and the category's rows. */
@Composable
fun HomeScreen() {
    val first = remember { FocusRequester() }
    val data = Engine.data
    val cat = Nav.homeCat
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 40.dp)) {
        Row(Modifier.padding(start = 40.dp, top = 24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            HOME_TABS.forEach { (key, label) ->
                val fs = remember { FocusState() }
                BasicText(
                    label,
                    Modifier.tvFocusable({ Nav.homeCat = key }, chrome = true, state = fs, radius = 4.dp)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    style = ui(18, if (key == cat) FontWeight.Bold else FontWeight.Medium,
                        if (key == cat) Arvix.Text else Arvix.Secondary),
                )
            }
        }
        // Only the first hero id is used. Without one, or when its item is unknown, first stays
        // unattached and FocusOnShow falls back to the rail.
        data.hero[cat]?.firstOrNull()?.let { Hero(it, first) }
        data.rows[cat].orEmpty().forEach { HomeRow(it) }
    }
    // Keyed on the category so switching tabs refocuses the hero's play button.
    FocusOnShow(first, cat)
}

/** The featured title with its backdrop and play, info and Mi lista buttons. */
@Composable
private fun Hero(id: String, first: FocusRequester) {
    val item = Engine.item(id) ?: return
    Box(Modifier.fillMaxWidth().height(420.dp).padding(top = 16.dp)) {
        if (item.hasWide) RemoteImage(item.backdrop, "backdrop", Modifier.fillMaxSize())
        // Fades from the page colour on the left, where the text sits, to clear on the right.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Arvix.Bg, Color.Transparent))))
        Column(Modifier.align(Alignment.BottomStart).padding(start = 40.dp, bottom = 24.dp).width(620.dp)) {
            BasicText(item.title, style = display(64))
            BasicText(
                listOf(item.label, item.year.takeIf { it > 0 }?.toString() ?: "", item.lengthLabel)
                    .filter { it.isNotBlank() }.joinToString(" · "),
                Modifier.padding(top = 8.dp), style = ui(15, FontWeight.SemiBold, Arvix.Muted),
            )
            BasicText(
                item.synopsis, Modifier.padding(top = 10.dp), style = ui(16, color = Arvix.HeroBody),
                maxLines = 3, overflow = TextOverflow.Ellipsis,
            )
            Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TvButton("Reproducir", Ic.PlaySolid, primary = true, requester = first) { Actions.play(id) }
                TvButton("Más info", Ic.Info) { Nav.openDetail(id) }
                TvButton("Mi lista", if (id in Engine.data.library) Ic.Check else Ic.Add) { Actions.toggleLibrary(id) }
            }
        }
    }
}

/** One catalog row drawn with the tile its type asks for. */
@Composable
private fun HomeRow(row: CatalogRow) {
    val data = Engine.data
    when (row.type) {
        "live" -> TileRow(row.title, row.ids.mapNotNull { id -> data.shownChannels.firstOrNull { it.id == id } }) { ch, req, onFocus ->
            ChannelTile(ch, requester = req, onFocus = onFocus)
        }
        "continue" -> TileRow(row.title, row.ids.mapNotNull { id -> data.progress.firstOrNull { it.id == id } }) { p, req, onFocus ->
            ContinueTile(p, requester = req, onFocus = onFocus)
        }
        else -> TileRow(row.title, row.ids.filter { Engine.item(it) != null },
            onViewAll = { Nav.push(Overlay.ViewAll(row.title, row.ids)) }) { id, req, onFocus ->
            PosterTile(id, requester = req, onFocus = onFocus)
        }
    }
}

/** A grid of poster tiles under [header], which spans the whole width. */
@Composable
fun TitleGrid(ids: List<String>, header: @Composable () -> Unit) {
    // Adaptive columns at least 156 dp wide; their count follows the width.
    LazyVerticalGrid(
        GridCells.Adaptive(156.dp), Modifier.fillMaxSize(),
        contentPadding = PaddingValues(40.dp), verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The header takes a whole line of the grid, above the first poster.
        item(span = { GridItemSpan(maxLineSpan) }) { header() }
        // Unknown ids are dropped here, so callers can pass raw id lists.
        items(ids.filter { Engine.item(it) != null }) { PosterTile(it) }
    }
}

/** Every title of a row, opened from its "Ver todo". */
@Composable
fun ViewAllScreen(o: Overlay.ViewAll) {
    val back = remember { FocusRequester() }
    TitleGrid(o.ids) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TvButton("", Ic.Back, requester = back) { TvBack.handler?.invoke() }
            Heading(o.title)
        }
    }
    // Keyed on the overlay, so each opened list refocuses its back button.
    FocusOnShow(back, o)
}

/** Mi lista: the saved titles, or a note that there are none. */
@Composable
fun MyListScreen() {
    val lib = Engine.data.library
    val first = remember { FocusRequester() }
    // Called before the empty check so it runs in both branches; in the empty case first is
    // unattached, so focus goes to the rail.
    FocusOnShow(first)
    if (lib.isEmpty()) {
        Column(Modifier.padding(40.dp)) {
            Heading("Mi lista")
            BasicText("Tu lista está vacía", Modifier.padding(top = 16.dp), style = ui(18, color = Arvix.Secondary))
        }
        return
    }
    // first sits on a focus group around the grid, so entering it hands focus to a poster inside.
    Box(Modifier.focusRequester(first).focusGroup()) { TitleGrid(lib) { Heading("Mi lista") } }
}

/** The search field with the matching channels and titles below it. */
@Composable
fun SearchScreen() {
    val field = remember { FocusRequester() }
    val fm = LocalFocusManager.current
    val s = Engine.search
    val q = TvSearchState.q
    // Needs a trimmed query of at least 2 characters, a result for this exact text and no search
    // in progress: "a" is never finished, "ab" is once results for "ab" arrive.
    val finished = q.trim().length >= 2 && s.q == q && !s.searching
    // Results for earlier text stay hidden until the engine answers the current one.
    TitleGrid(if (s.q == q) s.ids else emptyList()) {
        Column {
            Heading("Buscar")
            // Every edit updates the shared query and starts a search for the new text.
            BasicTextField(
                q, { TvSearchState.q = it; Engine.cmd("search", "q" to it) },
                Modifier.padding(top = 16.dp).width(560.dp).focusRequester(field).onPreviewKeyEvent {
                    // Down leaves the field for the results instead of moving the caret.
                    it.type == KeyEventType.KeyDown && it.awtCode == AwtKeyEvent.VK_DOWN && fm.moveFocus(FocusDirection.Down)
                }
                    .clip(RoundedCornerShape(8.dp)).background(Arvix.Surface3).padding(14.dp),
                textStyle = ui(18), singleLine = true, cursorBrush = SolidColor(Arvix.Red),
                decorationBox = { inner ->
                    Box {
                        // Placeholder while the field is empty; inner() draws the field's text
                        // after it.
                        if (q.isEmpty()) BasicText("Títulos, géneros o canales", style = ui(18, color = Arvix.Dim))
                        inner()
                    }
                },
            )
            // Buscando… comes first; Sin resultados needs a finished search with neither titles
            // nor channels.
            when {
                s.searching -> BasicText("Buscando…", Modifier.padding(top = 16.dp), style = ui(16, color = Arvix.Secondary))
                finished && s.ids.isEmpty() && s.channels.isEmpty() ->
                    BasicText("Sin resultados", Modifier.padding(top = 16.dp), style = ui(16, color = Arvix.Secondary))
            }
            // Channels only appear for a finished search.
            if (finished) TileRow("Canales", s.channels) { ch, req, onFocus -> ChannelTile(ch, requester = req, onFocus = onFocus) }
            if (finished && s.ids.isNotEmpty()) BasicText("Títulos", Modifier.padding(top = 22.dp), style = ui(20, FontWeight.Bold))
        }
    }
    // The search field takes focus whenever this screen shows.
    FocusOnShow(field)
}
