/*
 * Fetches one title's expanded detail as JSON text from Sidecar and turns it into a Detail. It
 * returns null when the fetch yields nothing, when the body has an "error" key, or when parsing
 * throws. Every item, including those in similar and recommended, goes through parseItem, and
 * string arrays go through strings().
 */
package com.cyvitro.arvix.net

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Expansión: trae el item + similares + cast (/api/roareoz-detail). */
object DetailData {

    fun load(id: String): Detail? {
        // The id is URL-encoded so reserved characters stay inside the query parameter.
        val body = Sidecar.getText("/api/roareoz-detail?id=" + URLEncoder.encode(id, "UTF-8"),
            90L) ?: return null
        return try {
            val o = JSONObject(body); if (o.has("error")) return null
            // Entries whose parsed id is blank are dropped, and a missing key yields an empty
            // list.
            fun loadList(key: String) = o.optJSONArray(key)?.let { a ->
                (0 until a.length()).map { parseItem(a.getJSONObject(it)) }.filter { it.id.isNotBlank() }
            } ?: emptyList()
            Detail(
                item = parseItem(o.getJSONObject("item")),
                episodes = o.optJSONArray("episodes")?.let { a ->
                    (0 until a.length()).map { a.getJSONObject(it).let { e -> Episode(e.optString("id"),
                        e.optInt("s"), e.optInt("n"), e.optString("t"), e.optString("d"), e.optInt("m"), e.optString("th")) } }
                } ?: emptyList(),
                similar = loadList("similar"),
                recommended = loadList("recommended"),
                cast = o.optJSONArray("cast").strings(),
                seasons = o.optJSONArray("seasons")?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList(),
            )
        } catch (e: Exception) { null }
    }
}

/**
 * A null array counts as empty and blank entries are dropped, so ["a", "", "b"] gives [a, b].
 */
private fun JSONArray?.strings(): List<String> = this?.let { a ->
    (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() } }
} ?: emptyList()

/**
 * A missing "k" defaults to "movie", and an absent or NaN score becomes 0.0.
 */
private fun parseItem(o: JSONObject) = Item(
    id = o.optString("id"), title = o.optString("t"), kind = o.optString("k", "movie"), year = o.optInt("y"),
    poster = o.optString("p"), backdrop = o.optString("b"), synopsis = o.optString("d"),
    genres = (o.optJSONArray("g")).strings(), score = o.optDouble("s", 0.0).takeUnless { it.isNaN() } ?: 0.0,
    duration = o.optString("du"), seasons = o.optInt("sn"), rating = o.optString("r"),
)
