/*
 * Holds one offline download's fixed identity and display fields, plus Compose-observable fields
 * that change as the download proceeds, and converts the whole job to and from JSON. The file
 * path, state, progress, byte and part counts can be updated after construction. fromJson rebuilds
 * these mutable fields after calling the constructor.
 */
package com.cyvitro.arvix.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.json.JSONObject

// An offline download, observable from Compose and serialisable to JSON.
class DownloadJob(
    val id: String, val key: String, val title: String, val subtitle: String,
    val kind: String, val poster: String, val season: Int, val episode: Int,
) {
    var file by mutableStateOf("")
    var state by mutableStateOf("queued")     // queued running paused done
    var progress by mutableStateOf(0f)
    var bytes by mutableStateOf(0L)
    var done by mutableStateOf(0)
    var total by mutableStateOf(0)
    var error by mutableStateOf("")

    /**
     * A job counts as done only if the state is done and the stored path points to an existing
     * regular file, so a done job whose file was deleted reads as not done.
     */
    val isDone get() = state == "done" && file.isNotBlank() && java.io.File(file).isFile
    val label get() = if (subtitle.isNotBlank()) "$title · $subtitle" else title

    /**
     * The error field is not written, so a job rebuilt by fromJson always starts with an empty
     * error.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("key", key).put("title", title).put("subtitle", subtitle)
        .put("kind", kind).put("poster", poster).put("season", season).put("episode", episode)
        .put("file", file).put("state", state).put("progress", progress)
        .put("bytes", bytes).put("done", done).put("total", total)

    companion object {
        fun fromJson(o: JSONObject) = DownloadJob(
            o.optString("id"), o.optString("key"), o.optString("title"),
            o.optString("subtitle"), o.optString("kind", "movie"),
            o.optString("poster"), o.optInt("season"), o.optInt("episode"),
        ).also {
            // A missing state key defaults to paused, and a missing file key yields an empty path,
            // which makes isDone false.
            it.file = o.optString("file"); it.state = o.optString("state", "paused")
            val s = it.state
            if (s == "running" || s == "queued") it.state = "paused"   // restored active jobs come back paused
            // Progress is stored as a JSON number and narrowed back to Float; a missing key gives
            // 0.
            it.progress = o.optDouble("progress", 0.0).toFloat()
            it.bytes = o.optLong("bytes"); it.done = o.optInt("done"); it.total = o.optInt("total")
        }
    }
}
