/*
 * Fetches the home feed JSON from the sidecar and builds an AppData from it: items keyed by id,
 * named row lists, hero id lists, popular ids and channels. Rows, hero and popular entries refer
 * to items only by id strings. Private helpers map the feed's short keys onto model fields, and
 * prettyDuration normalises free-text runtimes for display.
 */
package com.cyvitro.arvix.net

import org.json.JSONArray
import org.json.JSONObject

// Loads and parses the home feed served by the sidecar; null on fetch or parse failure.
object HomeData {
    fun load(): AppData? {
        // A null body from Sidecar.getText ends the load with null before any parsing.
        val body = Sidecar.getText("/api/roareoz-home", 120) ?: return null
        return try {
            val o = JSONObject(body)
            val itemsArr = o.optJSONArray("items") ?: JSONArray()
            val items = LinkedHashMap<String, Item>(itemsArr.length())
            for (i in 0 until itemsArr.length()) {
                val it = parseItem(itemsArr.getJSONObject(i))
                // Items with blank ids are dropped; a repeated id replaces the earlier item but
                // keeps its first position in the LinkedHashMap.
                if (it.id.isNotBlank()) items[it.id] = it
            }
            val rows = LinkedHashMap<String, List<Row>>()
            val ro = o.optJSONObject("rows")
            // getJSONArray and getJSONObject throw on malformed rows, and the catch below turns
            // that into a null result for the whole feed.
            if (ro != null) for (k in ro.keys()) rows[k] = ro.getJSONArray(k).let { a ->
                (0 until a.length()).map { val r = a.getJSONObject(it)
                    Row(r.optString("key"), r.optString("title"), r.optString("type"),
                        strings(r.optJSONArray("ids"))) }
            }
            val hero = LinkedHashMap<String, List<String>>()
            val ho = o.optJSONObject("hero")
            if (ho != null) for (k in ho.keys()) hero[k] = strings(ho.optJSONArray(k))
            val chArr = o.optJSONArray("channels") ?: JSONArray()
            // The ready flag defaults to true when the key is absent.
            AppData(
                o.optBoolean("ready", true), items, rows, hero,
                strings(o.optJSONArray("popular")),
                (0 until chArr.length()).map { parseChannel(chArr.getJSONObject(it)) },
            )
        } catch (e: Exception) { null }
    }
}

/**
 * Accepts minute counts, hour-and-minute text or clock times, for example "90 min" gives "1h 30m",
 * "2h" gives "2h 0m" and "1:05:00" gives "1h 5m"; any other input returns an empty string.
 */
fun prettyDuration(raw: String): String {
    fun fmt(m: Int): String =
        if (m >= 60) "${m / 60}h ${m % 60}m" else "${m}m"

    val s = raw.trim().lowercase()
    if (s.isEmpty()) return ""
    Regex("^(\\d+)\\s*min").find(s)?.let { return fmt(it.groupValues[1].toInt()) }
    Regex("^(\\d+)\\s*h(?:\\s*(\\d+)\\s*m(?:in)?)?$").find(s)?.let {
        val m = it.groupValues[1].toInt() * 60 + (it.groupValues[2].toIntOrNull() ?: 0)
        return fmt(m)
    }
    // The first group is read as hours and the second as minutes; a seconds part is matched but
    // ignored.
    Regex("^(\\d{1,2}):(\\d{2})(?::\\d{2})?$").find(s)?.let {
        return fmt(it.groupValues[1].toInt() * 60 + it.groupValues[2].toInt())
    }
    return ""
}

private fun strings(arr: JSONArray?): List<String> {
    if (arr == null) return emptyList()
    // Blank entries are skipped, so positions in the result need not match those in the source
    // array.
    return (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } }
}

/**
 * Maps the feed's short keys onto Item fields; a NaN score is replaced with 0.0.
 */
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

/**
 * A missing num becomes 0, and missing string keys are read through optString.
 */
private fun parseChannel(o: JSONObject) = Channel(
    o.optString("id"),
    o.optString("n"),
    o.optInt("num"),
    o.optString("c"),
    o.optString("l"),
)
