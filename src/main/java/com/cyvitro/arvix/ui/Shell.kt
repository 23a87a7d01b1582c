/*
 * Lays out the app's root: a 190dp nav rail on the left and the content area on the right. A
 * remembered TvFocus holds the requesters for the rail, each rail entry and the content, and the
 * arrow handlers use them to move focus between the two sides. The content draws the current
 * section in a Layer, then each overlay in Nav.stack in its own Layer, and only the top one is
 * placed. A LaunchedEffect runs jumpRing whenever the section or the top overlay changes.
 */
package com.cyvitro.arvix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyvitro.arvix.ui.tv.DownRightArrowHandler
import com.cyvitro.arvix.ui.tv.FocusState
import com.cyvitro.arvix.ui.tv.GroupMemory
import com.cyvitro.arvix.ui.tv.LocalGroup
import com.cyvitro.arvix.ui.tv.LocalShown
import com.cyvitro.arvix.ui.tv.LeftArrowHandler
import com.cyvitro.arvix.ui.tv.LocalFocusRing
import com.cyvitro.arvix.ui.tv.NAV
import com.cyvitro.arvix.ui.tv.TvEdges
import com.cyvitro.arvix.ui.tv.TvFocus
import com.cyvitro.arvix.ui.tv.jumpRing
import com.cyvitro.arvix.ui.tv.tvFocusable

/** The nav rail beside the current section, with the top overlay in its place when there is one. */
@Composable
fun Shell() {
    // Remembered so its requesters stay the same across recompositions.
    val focus = remember { TvFocus() }
    val fm = LocalFocusManager.current
    val ring = LocalFocusRing.current
    // Reassigned on every composition, so it always targets the current section's rail entry.
    // runCatching absorbs getValue's exception when the section has no entry, along with any
    // failure of requestFocus.
    TvEdges.left = { runCatching { focus.navItems.getValue(Nav.section).requestFocus() } }
    Row(Modifier.fillMaxSize().background(Arvix.Bg)) {
        Box(Modifier.width(190.dp).fillMaxHeight().background(Arvix.Surface1)) {
            val box = this
            // The rail is one focus group reachable through focus.nav. Keys the entries don't
            // consume reach DownRightArrowHandler.
            Box(Modifier.padding(top = 32.dp).focusRequester(focus.nav).focusGroup().onKeyEvent(DownRightArrowHandler(box, focus))) {
                ArvixLogo(44.dp, 43.dp, Modifier.padding(start = 24.dp))
                // Each entry keeps its own FocusState. The colour is OnFocus when focused, red for
                // the current section, and IconIdle otherwise.
                NAV.forEach { entry ->
                    val fs = remember { FocusState() }
                    val on = Nav.section == entry.section
                    val color = if (fs.focused) Arvix.OnFocus else if (on) Arvix.Red else Arvix.IconIdle
                    // Entries are placed by offset, not stacking. An entry with top 0 sits 72dp
                    // below the rail's 32dp top padding.
                    Row(
                        Modifier.offset(y = (72 + entry.top).dp).padding(horizontal = 12.dp).fillMaxWidth().height(46.dp)
                            .onKeyEvent {
                                // Handles only vertical arrows, on key down. The moveFocus result
                                // becomes the consumed flag, so a move that fails lets the key
                                // reach the parent handler.
                                val dir = arrowDirection(it.awtCode)?.takeIf { d -> d == FocusDirection.Up || d == FocusDirection.Down }
                                it.type == KeyEventType.KeyDown && dir != null && fm.moveFocus(dir)
                            }
                            .tvFocusable({ Nav.go(entry.section) }, chrome = true, requester = focus.navItems.getValue(entry.section),
                                state = fs, radius = 6.dp)
                            .clip(RoundedCornerShape(6.dp)).background(if (fs.focused) Arvix.Text else Arvix.Surface1)
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Icon(entry.glyph, 22.dp, color)
                        // The current section's label is bold.
                        BasicText(entry.label, style = ui(15, if (on) FontWeight.Bold else FontWeight.Medium, color))
                    }
                }
            }
        }
        // Left out of the content is LeftArrowHandler's: it goes to the current section's rail entry.
        Box(Modifier.weight(1f).fillMaxHeight().focusRequester(focus.content)
            .focusProperties { onExit = { if (requestedFocusDirection == FocusDirection.Left) cancelFocusChange() } }.focusGroup()) {
            val box = this
            // The content's onExit blocks leftward exits, so left presses reach LeftArrowHandler.
            Box(Modifier.fillMaxSize().onKeyEvent(LeftArrowHandler(fm, box, focus))) {
                // Covered screens stay composed, so closing the top one comes back to their focused item.
                Layer(Nav.top == null) {
                    // Any unmatched section shows HomeScreen.
                    when (Nav.section) {
                        "search" -> SearchScreen()
                        "live" -> LiveScreen()
                        "mylist" -> MyListScreen()
                        "help" -> HelpScreen()
                        "settings" -> SettingsScreen()
                        else -> HomeScreen()
                    }
                }
                // key(o) ties each overlay's composition to its own value, so it keeps its state
                // while others are pushed or popped. Only the top overlay is shown.
                Nav.stack.forEach { o ->
                    key(o) {
                        Layer(o == Nav.top) {
                            when (o) {
                                is Overlay.Detail -> DetailScreen(o.id, focus)
                                is Overlay.ViewAll -> ViewAllScreen(o)
                                is Overlay.Downloads -> DownloadsScreen()
                            }
                        }
                    }
                }
            }
        }
    }
    // Restarts whenever the section or the top overlay changes.
    LaunchedEffect(Nav.section, Nav.top, block = jumpRing(ring))
}

/**
 * Keeps [content] composed while another layer covers it, unplaced and unfocusable, so its rows keep
 * their scroll and [GroupMemory] its last focused item under the layer's group.
 */
@Composable
fun Layer(shown: Boolean, content: @Composable () -> Unit) {
    // Provided to the content as LocalGroup, so items inside can be related to this layer's group.
    val group = remember { FocusRequester() }
    // A layer is visible only if every enclosing layer is too, so a hidden parent hides nested
    // layers.
    val visible = shown && LocalShown.current
    // Always measures the content but places it only when visible, so hidden content stays
    // composed without being drawn.
    Box(
        Modifier.fillMaxSize().layout { m, c -> m.measure(c).let { p -> layout(p.width, p.height) { if (visible) p.place(0, 0) } } }
            .focusRequester(group).focusGroup(),
    ) {
        CompositionLocalProvider(LocalShown provides visible, LocalGroup provides group, content = content)
    }
}
