package com.cyvitro.arvix.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.json.JSONObject

/** Persisted settings, stored as settings.json in the sidecar's app directory. */
object Settings {
    /** Hide the taskbar (saved as mode "tv") instead of a normal window. */
    var hideTaskbar by mutableStateOf(false); private set
    /** Remember the play-fullscreen toggle. */
    var playFullscreen by mutableStateOf(false); private set
    /** Show the adult channels. */
    var adults by mutableStateOf(false); private set

    private val file = File(Sidecar.appDir, "settings.json")

    fun load() {
        runCatching {
            if (!file.isFile) return
            val j = JSONObject(file.readText())
            // Any mode other than "tv", or none, leaves the taskbar shown.
            hideTaskbar = j.optString("mode") == "tv"
            playFullscreen = j.optBoolean("playFullscreen", false)
            adults = j.optBoolean("adults", false)
        }
    }

    /**
     * Write errors in save() are swallowed, so the toggled value can differ from the file.
     */
    fun toggleTaskbar() { hideTaskbar = !hideTaskbar; save() }
    fun togglePlayFullscreen() { playFullscreen = !playFullscreen; save() }
    fun toggleAdults() { adults = !adults; save() }

    private fun save() {
        runCatching {
            // Start from the file's current contents so keys other than these survive; an
            // unreadable file starts from an empty object.
            val j = runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject())
            j.put("mode", if (hideTaskbar) "tv" else "window")
            j.put("playFullscreen", playFullscreen)
            j.put("adults", adults)
            file.parentFile?.mkdirs()
            file.writeText(j.toString())
        }
    }
}
