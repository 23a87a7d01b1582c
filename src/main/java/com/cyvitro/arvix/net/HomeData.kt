package com.cyvitro.arvix.net

import org.json.JSONArray
import org.json.JSONObject

// Loads and parses the home feed served by the sidecar; null on fetch or parse failure.
object HomeData {
    fun load(): AppData? {
        val body = Sidecar.getText("/api/roareoz-home", 120) ?: return null
        return try {
            val o = JSONObject(body)
            val itemsArr = o.optJSONArray("items") ?: JSONArray()
            // Insertion order keeps the feed's order. Items with a blank id are skipped, and a
            // repeated id keeps its first position but takes the later value.
            val items = LinkedHashMap<String, Item>(itemsArr.length())
            for (i in 0 until itemsArr.length()) {
                val it = parseItem(itemsArr.getJSONObject(i))
                if (it.id.isNotBlank()) items[it.id] = it
            }
            val rows = LinkedHashMap<String, List<Row>>()
            val ro = o.optJSONObject("rows")
            // Unlike hero, a rows entry that is not an array throws, which fails the whole load.
            if (ro != null) for (k in ro.keys()) rows[k] = ro.getJSONArray(k).let { a ->
                (0 until a.length()).map { val r = a.getJSONObject(it)
                    Row(r.optString("key"), r.optString("title"), r.optString("type"),
                        strings(r.optJSONArray("ids"))) }
            }
            val hero = LinkedHashMap<String, List<String>>()
            val ho = o.optJSONObject("hero")
            if (ho != null) for (k in ho.keys()) hero[k] = strings(ho.optJSONArray(k))
            val chArr = o.optJSONArray("channels") ?: JSONArray()
            AppData(
                o.optBoolean("ready", true), items, rows, hero,
                strings(o.optJSONArray("popular")),
                (0 until chArr.length()).map { parseChannel(chArr.getJSONObject(it)) },
            )
        } catch (e: Exception) { null }
    }
}
