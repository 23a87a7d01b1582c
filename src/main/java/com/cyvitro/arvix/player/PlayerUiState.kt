/*
 * Holds the player screen's state as Compose snapshot-backed properties, so a composable that
 * reads a field recomposes when that field changes. Each source list is paired with an index into
 * it, and -1 means nothing is chosen. Times such as touchedAt, badgeAt and feedbackAt are
 * wall-clock milliseconds. Here they are only written, either as defaults or by the helper
 * methods.
 */
package com.cyvitro.arvix.player

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Single observable UI state for the player controls: content facts (title,
 * servers, tracks, episodes, channels) together with the transient control
 * state (panel, strip, feedback).
 */
@Stable
class PlayerUiState {
    // ── shell ───────────────────────────────────────────────────
    var tv by mutableStateOf(false)
    var live by mutableStateOf(false)
    var title by mutableStateOf("")
    var subtitle by mutableStateOf("")
    var kind by mutableStateOf("")
    var poster by mutableStateOf("")
    var loading by mutableStateOf(true)
    var unavailable by mutableStateOf(false)
    var playing by mutableStateOf(true)
    var controlsVisible by mutableStateOf(true)
    /**
     * Starts at construction time, so any idle interval measured from it counts from when this
     * state was created.
     */
    var touchedAt by mutableLongStateOf(System.currentTimeMillis())

    // ── panels ──────────────────────────────────────────────────
    var panel by mutableStateOf<String?>(null)
    var stripOpen by mutableStateOf(false)

    // ── sources = lists + selection index ───────────────────────
    var servers by mutableStateOf<List<String>>(emptyList())
    var serverIndex by mutableIntStateOf(0)
    var qualities by mutableStateOf<List<String>>(emptyList())
    /**
     * The -1 default makes qualityLabel read "Auto", since getOrNull(-1) returns null; any
     * out-of-range index does the same.
     */
    var qualityIndex by mutableIntStateOf(-1)
    var subtitles by mutableStateOf<List<String>>(emptyList())
    var subtitleIndex by mutableIntStateOf(-1)
    var speed by mutableFloatStateOf(1f)

    // ── series ──────────────────────────────────────────────────
    var episodes by mutableStateOf<List<PlayerEpisode>>(emptyList())
    var episodeId by mutableStateOf("")
    var nextEpisodeId by mutableStateOf("")

    // ── live ────────────────────────────────────────────────────
    var channels by mutableStateOf<List<PlayerChannel>>(emptyList())
    var channelIdx by mutableIntStateOf(-1)

    // ── transient feedback ──────────────────────────────────────
    var badge by mutableStateOf<PlayerChannel?>(null)
    var badgeAt by mutableLongStateOf(0L)
    var feedback by mutableStateOf("")
    var feedbackAt by mutableLongStateOf(0L)
    var feedbackMs by mutableLongStateOf(900L)

    fun bumpControls() { touchedAt = System.currentTimeMillis() }

    fun revealControls() { controlsVisible = true; bumpControls() }

    /** Opens the strip and hides the regular controls. */
    fun openStrip() { stripOpen = true; controlsVisible = false; bumpControls() }

    val qualityLabel: String get() = qualities.getOrNull(qualityIndex) ?: "Auto"
    /**
     * Worked values: 1.5f gives "1.5", which trimming leaves as "1.5x"; 2f gives "2.0", then "2.",
     * then "2x"; 1f is special-cased to "1x".
     */
    val speedLabel: String get() = if (speed == 1f) "1x" else "${speed.toString().trimEnd('0').trimEnd('.')}x"

    /**
     * Sets the channel and its stamp together, so a repeat call with the same channel still renews
     * badgeAt.
     */
    fun showChannelBadge(ch: PlayerChannel) { badge = ch; badgeAt = System.currentTimeMillis() }
}
