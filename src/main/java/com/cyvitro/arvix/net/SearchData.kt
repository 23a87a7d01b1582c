/*
 * Runs a global search through the sidecar and parses its JSON reply into a SearchResult of items
 * and channels. Found items are also handed to Library.remember, and a failed fetch or parse
 * yields null.
 */
package com.cyvitro.arvix.net

import java.net.URLEncoder
import org.json.JSONObject

/** Global search via the sidecar's /api/roareoz-search endpoint. */
object SearchData {
    fun search(q: String, filter: String = "all"): SearchResult? {
        val body = Sidecar.getText("/api/roareoz-search?q=${URLEncoder.encode(q, "UTF-8")}" +
            "&filter=$filter", 45) ?: return null
        return try {
            val o = JSONObject(body)
            // Items with a blank id are dropped, and a missing array gives an empty list.
            val items = o.optJSONArray("items")?.let { arr ->
                (0 until arr.length()).map { Library.itemFromJson(arr.getJSONObject(it)) }
            }.orEmpty().filter { it.id.isNotBlank() }
            val chans = o.optJSONArray("channels")?.let { arr ->
                (0 until arr.length()).map {
                    val c = arr.getJSONObject(it)
                    // Missing channel fields become an empty string or zero.
                    Channel(c.optString("id"), c.optString("n"), c.optInt("num"),
                        c.optString("c"), c.optString("l"))
                }
            }.orEmpty()
            items.forEach { Library.remember(it) }
            SearchResult(o.optString("q"), items, chans)
        } catch (_: Exception) { null }
    }
}
