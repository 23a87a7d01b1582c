/*
 * Keeps playback positions per id in an observable Compose state map and mirrors that map to
 * progress.json under Sidecar.appDir. load fills the map from disk only while it is empty. record
 * and clear change the map and rewrite the whole file through save. getIds lists ids newest first
 * by their at timestamp.
 */
package com.cyvitro.arvix.net

import androidx.compose.runtime.mutableStateMapOf
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText
import org.json.JSONObject

/**
 * Rastreo local de progreso de visualización; persiste en disco.
 */
object WatchProgress {

    val entries = mutableStateMapOf<String, WatchEntry>()
    private val file = File(Sidecar.appDir, "progress.json")

    @Synchronized
    fun load() {
        // Returning early when the map already has entries keeps a later load from overwriting
        // newer in-memory progress.
        if (entries.isNotEmpty() || !file.isFile) return
        // Read or parse errors are swallowed, and entries parsed before the failure stay in the
        // map.
        runCatching {
            val root = JSONObject(file.readText())
            val it = root.keys()
            while (it.hasNext()) {
                val id = it.next()
                val o = root.getJSONObject(id)
                entries[id] = WatchEntry(
                    id = id,
                    posMs = o.optLong("pos"),
                    durMs = o.optLong("dur"),
                    episodeId = o.optString("ep").ifBlank { null },
                    at = o.optLong("at"),
                )
            }
        }
    }

    @Synchronized
    private fun save() {
        runCatching {
            val root = JSONObject()
            for (e in entries.values) {
                // A null episodeId is stored as an empty string, which load turns back into null.
                root.put(e.id, JSONObject()
                    .put("pos", e.posMs).put("dur", e.durMs)
                    .put("ep", e.episodeId ?: "").put("at", e.at))
            }
            file.writeText(root.toString())
        }
    }

    /**
     * Registra la posición actual. Muy al inicio (o sin duración) no hace nada; cerca del
     * final borra la entrada. En otro caso guarda posición y duración.
     */
    fun record(id: String, posMs: Long, durMs: Long, episodeId: String?) {
        if (durMs <= 0L || posMs < 15_000L) return
        // With durMs 100000, a posMs of 95000 reaches the 95% mark and drops the entry.
        if (posMs >= durMs * 0.95) {
            entries.remove(id); save(); return
        }
        entries[id] = WatchEntry(id, posMs, durMs, episodeId, System.currentTimeMillis())
        save()
    }

    fun clear() { entries.clear(); save() }

    fun getIds(): List<String> = entries.values.sortedByDescending { it.at }.map { it.id }
}
