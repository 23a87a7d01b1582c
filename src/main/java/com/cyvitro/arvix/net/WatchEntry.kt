package com.cyvitro.arvix.net

/** One saved position: [pct] is how far in (0..1), [leftMin] the minutes left, rounded up. */
data class WatchEntry(val id: String, val posMs: Long, val durMs: Long, val episodeId: String?, val at: Long) {
    val pct: Float get() = if (durMs > 0) (posMs.toFloat() / durMs).coerceIn(0f, 1f) else 0f
    val leftMin: Int get() = (((durMs - posMs).coerceAtLeast(0) + 59_999) / 60_000).toInt()
}
