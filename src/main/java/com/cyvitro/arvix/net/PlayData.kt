/*
 * Builds a query for the sidecar play endpoint and parses the JSON reply into a PlayInfo holding
 * the title and the usable sources. Every failure path, such as no body, an error key or bad JSON,
 * returns null.
 */
package com.cyvitro.arvix.net

import org.json.JSONObject
import java.net.URLEncoder

/**
 * Datos de reproducción: título + lista de servidores (fuentes
 * alternativas con etiqueta e idioma).
 */
object PlayData {
    /** movie: season=episode=0. series: episodio concreto. */
    fun resolve(id: String, season: Int = 0, episode: Int = 0): PlayInfo? {
        val path = buildString {
            append("/api/roareoz-play?id=").append(URLEncoder.encode(id, "UTF-8"))
            // The pair is sent only when both values are positive, so season 2 with episode 0 asks
            // with the id alone.
            if (season > 0 && episode > 0) append("&season=").append(season).append("&episode=").append(episode)
        }
        val body = Sidecar.getText(path, 120) ?: return null
        return try {
            val o = JSONObject(body)
            // Any error key gives null, even if servers are also present.
            if (o.has("error")) return null
            val arr = o.optJSONArray("servers")
            val servers = if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { i ->
                val s = arr.optJSONObject(i) ?: return@mapNotNull null
                val url = s.optString("url")
                // Non-object entries and entries with a blank url are dropped, so the list can be
                // empty while the title is kept.
                if (url.isBlank()) null
                else PlaySource(url = url, label = s.optString("label"), lang = s.optString("lang"))
            }
            PlayInfo(title = o.optString("title"), servers = servers)
        } catch (e: Exception) {
            null
        }
    }
}
