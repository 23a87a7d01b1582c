package com.cyvitro.arvix.net

import org.json.JSONArray
import org.json.JSONObject

fun prettyDuration(raw: String): String {
    fun fmt(m: Int): String =
        if (m >= 60) "${m / 60}h ${m % 60}m" else "${m}m"

    val s = raw.trim().lowercase()
    if (s.isEmpty()) return ""
    // Only the start is anchored, so "102 min" and "102 minutes" both give 102 minutes, shown as
    // "1h 42m".
    Regex("^(\\d+)\\s*min").find(s)?.let { return fmt(it.groupValues[1].toInt()) }
    // A bare "2h" becomes 120 minutes and shows as "2h 0m".
    Regex("^(\\d+)\\s*h(?:\\s*(\\d+)\\s*m(?:in)?)?$").find(s)?.let {
        val m = it.groupValues[1].toInt() * 60 + (it.groupValues[2].toIntOrNull() ?: 0)
        return fmt(m)
    }
    // Clock form: "1:45:00" gives 105 minutes, and the seconds are ignored.
    Regex("^(\\d{1,2}):(\\d{2})(?::\\d{2})?$").find(s)?.let {
        return fmt(it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt())
    }
    // Unrecognised formats give an empty label instead of the raw text.
    return ""
}

private fun strings(arr: JSONArray?): List<String> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
}

private fun parseItem(o: JSONObject) = Item(
    id = o.optString("id"),
    title = o.optString("t"),
    kind = o.optString("k", "movie"),
    year = o.optInt("y"),
    poster = o.optString("p"),
    backdrop = o.optString("b"),
    synopsis = o.optString("d"),
    genres = strings(o.optJSONArray("g")),
    score = o.optDouble("s", 0.0).takeIf { !it.isNaN() } ?: 0.0,
    duration = o.optString("du"),
    seasons = o.optInt("sn"),
    rating = o.optString("r"),
)

private fun parseChannel(o: JSONObject) = Channel(
    o.optString("id"),
    o.optString("n"),
    o.optInt("num"),
    o.optString("c"),
    o.optString("l"),
)
