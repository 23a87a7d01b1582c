/*
 * Provides the shared UI pieces: a channel filter, arrow-key mapping, the TV button, poster,
 * channel and continue tiles, a progress bar, and TileRow. Every tile takes an optional
 * FocusRequester and onFocus callback and passes them to tvFocusable. TileRow uses this to give
 * each tile its RowNav requester and a focus callback for its index. TileRow caps its entries at
 * ROW_LIMIT, keeps RowNav's count current, and routes the row's key events to RowNav.
 */
package com.cyvitro.arvix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyvitro.arvix.net.Channel
import com.cyvitro.arvix.ui.tv.FocusChannelRow
import com.cyvitro.arvix.ui.tv.FocusState
import com.cyvitro.arvix.ui.tv.PlayChannelAction
import com.cyvitro.arvix.ui.tv.RowNav
import com.cyvitro.arvix.ui.tv.tvFocusable
import java.awt.event.KeyEvent as AwtKeyEvent

/** The channels the adults setting allows: "Adultos" only while it is on. */
val AppData.shownChannels: List<Channel> get() = channels.filter { adults || it.category != "Adultos" }

/** The focus direction of an arrow key's AWT code, null for any other key. */
fun arrowDirection(code: Int): FocusDirection? = when (code) {
    // Shell's rail keeps only the Up and Down results.
    AwtKeyEvent.VK_UP -> FocusDirection.Up
    AwtKeyEvent.VK_DOWN -> FocusDirection.Down
    AwtKeyEvent.VK_LEFT -> FocusDirection.Left
    AwtKeyEvent.VK_RIGHT -> FocusDirection.Right
    else -> null
}

/** A rounded button: white when focused, red when [primary], grey otherwise. */
@Composable
fun TvButton(
    text: String,
    glyph: Glyph? = null,
    primary: Boolean = false,
    requester: FocusRequester? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // fs goes to tvFocusable and is read for the colours below.
    val fs = remember { FocusState() }
    // Focus wins over primary: a focused primary button is drawn light with OnFocus text.
    val bg = when {
        fs.focused -> Arvix.Text
        primary -> Arvix.Red
        else -> Arvix.BtnIdle
    }
    val fg = if (fs.focused) Arvix.OnFocus else Arvix.Text
    Row(
        modifier.tvFocusable(onClick, requester = requester, state = fs, radius = 6.dp)
            .clip(RoundedCornerShape(6.dp)).background(bg).padding(horizontal = 16.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        glyph?.let { Icon(it, 18.dp, fg) }
        // An empty text gives an icon-only button, as with Page's back button.
        if (text.isNotEmpty()) BasicText(text, style = ui(15, FontWeight.SemiBold, fg))
    }
}

/** A title's poster with its name below; Enter opens its detail. */
@Composable
fun PosterTile(id: String, modifier: Modifier = Modifier, requester: FocusRequester? = null, onFocus: (() -> Unit)? = null) {
    // An unknown id draws nothing, and TileRow still counts that slot.
    val item = Engine.item(id) ?: return
    Column(modifier.width(140.dp)) {
        // Only the poster is focusable. The title below is not part of the focus target.
        RemoteImage(
            item.poster, "poster",
            Modifier.size(140.dp, 210.dp)
                .tvFocusable({ Nav.openDetail(id) }, requester = requester, onFocus = onFocus)
                .clip(RoundedCornerShape(8.dp)),
        )
        BasicText(
            item.title, Modifier.padding(top = 6.dp), style = ui(14, FontWeight.Medium, Arvix.Label),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A channel's logo, number and name; Enter plays it, a long press runs [onLongClick]. */
@Composable
fun ChannelTile(
    ch: Channel,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    onLongClick: (() -> Unit)? = null,
    onFocus: (() -> Unit)? = null,
) {
    Column(modifier.width(180.dp)) {
        Box(
            Modifier.size(180.dp, 101.dp)
                .tvFocusable(PlayChannelAction(ch), onLongClick, requester = requester, onFocus = onFocus)
                .clip(RoundedCornerShape(8.dp)).background(Arvix.Surface3),
            contentAlignment = Alignment.Center,
        ) {
            RemoteImage(ch.logo, "logo", Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)))
        }
        // Reads like "7 · Name", cut to one line with an ellipsis.
        BasicText(
            "${ch.number} · ${ch.name}", Modifier.padding(top = 6.dp), style = ui(14, FontWeight.Medium, Arvix.Label),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** "Seguir viendo": the backdrop with a progress bar and the minutes left; Enter resumes. */
@Composable
fun ContinueTile(p: Progress, modifier: Modifier = Modifier, requester: FocusRequester? = null, onFocus: (() -> Unit)? = null) {
    // An unknown id draws nothing.
    val item = Engine.item(p.id) ?: return
    Column(modifier.width(240.dp)) {
        Box(
            Modifier.size(240.dp, 135.dp)
                .tvFocusable({ Actions.play(p.id, p.episodeId) }, requester = requester, onFocus = onFocus)
                .clip(RoundedCornerShape(8.dp)),
        ) {
            // Falls back to the poster when the item has no wide backdrop.
            RemoteImage(if (item.hasWide) item.backdrop else item.poster, "wide", Modifier.size(240.dp, 135.dp))
            ProgressBar(p.pct, Modifier.align(Alignment.BottomStart).fillMaxWidth())
        }
        BasicText(item.title, Modifier.padding(top = 6.dp), style = ui(14, FontWeight.Medium, Arvix.Label), maxLines = 1)
        // p.left is shown as minutes remaining.
        BasicText("Quedan ${p.left} min", style = ui(12, color = Arvix.Secondary))
    }
}

/** A red bar filled to [pct] over a grey track. */
@Composable
fun ProgressBar(pct: Float, modifier: Modifier = Modifier, height: Dp = 4.dp) {
    Box(modifier.height(height).background(Arvix.FillSelected)) {
        // pct is clamped, so 1.4 fills the track and -0.2 leaves it empty.
        Box(Modifier.fillMaxWidth(pct.coerceIn(0f, 1f)).height(height).background(Arvix.Red))
    }
}

/**
 * A titled row of tiles driven by [RowNav], with an optional "Ver todo" that opens the whole row.
 * With [scrollStep] (one tile and its gap) the focused tile is scrolled to the row's start.
 */
@Composable
fun <T> TileRow(
    title: String,
    entries: List<T>,
    scrollStep: Dp? = null,
    onViewAll: (() -> Unit)? = null,
    tile: @Composable (T, FocusRequester, () -> Unit) -> Unit,
) {
    // An empty list draws nothing, not even the title.
    if (entries.isEmpty()) return
    val state = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Rebuilt only when the list state changes, so its focus index persists.
    val nav = remember(state) { RowNav(state, scope) }
    val shown = entries.take(ROW_LIMIT)
    // Set on every composition, so RowNav always sees the capped count. For example, 30 entries
    // with a ROW_LIMIT of 20 gives 20.
    nav.count = shown.size
    // Converted with the current density: 194dp at density 1.5 is 291px. Without scrollStep this
    // is 0, and it is unused.
    val stepPx = with(LocalDensity.current) { (scrollStep ?: 0.dp).toPx() }
    Column(Modifier.padding(top = 22.dp)) {
        Row(Modifier.padding(start = 40.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText(title, style = ui(20, FontWeight.Bold))
            // Counts all entries, not just the capped ones, and needs more than one entry.
            if (onViewAll != null && entries.size > 1) {
                Box(Modifier.width(16.dp))
                TvButton("Ver todo", onClick = onViewAll)
            }
        }
        LazyRow(
            state = state,
            modifier = Modifier.onKeyEvent { nav.onKey(it) },
            contentPadding = PaddingValues(horizontal = 40.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            itemsIndexed(shown) { i, e ->
                tile(e, nav.req(i), if (scrollStep != null) FocusChannelRow(nav, i, {}, scope, state, stepPx) else ({ nav.focused = i }))
            }
        }
    }
}
