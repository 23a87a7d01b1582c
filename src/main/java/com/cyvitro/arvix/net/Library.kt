/*
 * Keeps the user's saved item ids, favourite channel ids and full Item records for those ids, as
 * observable state that is backed by two JSON files in the sidecar app directory. load fills the
 * state from disk. toggle and toggleFav flip one id and then rewrite user.json through save.
 * remember stores a whole Item and rewrites items.json. resolveExtras calls DetailData.load for
 * saved or in-progress ids that have no known Item, then hands each result to remember.
 */
package com.cyvitro.arvix.net

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * "Mi lista" persiste el Item COMPLETO (no sólo el id).
 */
object Library {
    val list: SnapshotStateList<String> = mutableStateListOf()
    val favChannels: SnapshotStateList<String> = mutableStateListOf()
    val extraItems = mutableStateMapOf<String, Item>()

    private val file = File(Sidecar.appDir, "user.json")
    private val itemsFile = File(Sidecar.appDir, "items.json")

    @Synchronized
    fun load() {
        // Skips loading once either list has entries, so a second call does not append duplicates
        // to them.
        if (list.isNotEmpty() || favChannels.isNotEmpty()) return
        // Read or parse errors are swallowed, and entries added before the failure stay in memory.
        runCatching {
            if (file.isFile) {
                val o = JSONObject(file.readText())
                o.optJSONArray("list")?.let { a -> for (i in 0 until a.length()) list.add(a.getString(i)) }
                o.optJSONArray("favChannels")
                    ?.let { a -> for (i in 0 until a.length()) favChannels.add(a.getString(i)) }
            }
            if (itemsFile.isFile) {
                val a = JSONArray(itemsFile.readText())
                for (i in 0 until a.length()) {
                    val it = itemFromJson(a.getJSONObject(i))
                    // optString gives an empty id for a missing field, so such records are
                    // dropped.
                    if (it.id.isNotBlank()) extraItems[it.id] = it
                }
            }
        }
    }

    @Synchronized
    private fun save() {
        // A failed write is ignored, and the lists in memory keep their change.
        runCatching {
            val o = JSONObject()
                .put("list", JSONArray(list.toList()))
                .put("favChannels", JSONArray(favChannels.toList()))
            file.writeText(o.toString())
        }
    }

    /** Recuerda un Item y lo persiste. */
    @Synchronized
    fun remember(item: Item) {
        if (item.id.isBlank()) return
        extraItems[item.id] = item
        // Each call rewrites items.json with every remembered item.
        runCatching {
            val a = JSONArray()
            extraItems.values.forEach { a.put(itemToJson(it)) }
            itemsFile.writeText(a.toString())
        }
    }

    fun inList(id: String) = list.contains(id)

    /** Loads and remembers the saved ids (Mi lista, progress) that [items] and extraItems lack. */
    fun resolveExtras(items: List<Item>) {
        val known = items.mapTo(HashSet()) { it.id }
        // For example, a list of [a, b] with progress keys {b, c}, where items hold a, yields b
        // and c, minus any already in extraItems.
        val missing = (list.toList() + WatchProgress.entries.keys).distinct()
            .filter { it !in known && it !in extraItems }
        // Ids with a null detail are skipped, and each hit rewrites items.json through remember.
        for (id in missing) DetailData.load(id)?.let { remember(it.item) }
    }

    fun toggle(item: Item): Boolean {
        // The item is stored even when this call removes it from the list.
        remember(item)
        // New ids go to the front, so the list runs newest first.
        val added = if (list.contains(item.id)) { list.remove(item.id); false } else { list.add(0, item.id); true }
        save()
        return added
    }

    fun toggleFav(channelId: String): Boolean {
        val added = if (favChannels.contains(channelId)) { favChannels.remove(channelId); false } else { favChannels.add(0, channelId); true }
        save()
        return added
    }

    /**
     * These short keys must match the ones that itemFromJson reads.
     */
    fun itemToJson(it: Item): JSONObject = JSONObject()
        .put("id", it.id).put("t", it.title).put("k", it.kind)
        .put("y", it.year).put("p", it.poster).put("b", it.backdrop)
        .put("d", it.synopsis).put("g", JSONArray(it.genres))
        .put("s", it.score).put("du", it.duration)
        .put("sn", it.seasons).put("r", it.rating)

    /**
     * Absent fields fall back to kind "movie", zero numbers and empty strings, and a NaN score
     * becomes 0.0.
     */
    fun itemFromJson(o: JSONObject) = Item(
        id = o.optString("id"), title = o.optString("t"), kind = o.optString("k", "movie"),
        year = o.optInt("y"), poster = o.optString("p"), backdrop = o.optString("b"),
        synopsis = o.optString("d"),
        genres = o.optJSONArray("g")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
        score = o.optDouble("s", 0.0).takeIf { !it.isNaN() } ?: 0.0,
        duration = o.optString("du"), seasons = o.optInt("sn"), rating = o.optString("r")
    )
}
