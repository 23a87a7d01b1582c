/*
 * Describes one playback request: only id, title and kind are required, and the rest default to
 * zero or empty.
 */
package com.cyvitro.arvix.ui

data class PlayRequest(
    val id: String,
    val title: String,
    val kind: String,
    val subtitle: String = "",
    val season: Int = 0,
    val episode: Int = 0,
    val episodeId: String = "",
    val startMs: Long = 0L,
    val localFile: String = "",
) {
    /**
     * Recomputed from `kind` on every read, so it is true only for the exact lowercase "live".
     */
    val live get() = kind == "live"
}
