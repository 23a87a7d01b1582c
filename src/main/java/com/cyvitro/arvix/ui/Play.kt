package com.cyvitro.arvix.ui

import com.cyvitro.arvix.net.Item
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reproducción de una serie: arranca en el primer episodio por temporada y número (los especiales,
 *  temporada 0, al final). Pide la ficha, mapea SUS episodios a la tabla y encamina al `launcher`. */
suspend fun play(id: String, item: Item) {
    val d = withContext(Dispatchers.IO) { com.cyvitro.arvix.net.DetailData.load(id) }
    d?.episodes?.forEach { e -> Engine.episodes[e.id] = e; Engine.episodeOwner[e.id] = id }
    // Orders by season, then number. Season 0 sorts as Int.MAX_VALUE, so with seasons 0, 1 and 2
    // playback starts in season 1.
    val start = d?.episodes?.sortedWith(compareBy({ if (it.season == 0) Int.MAX_VALUE else it.season }, { it.number }))?.firstOrNull()
    // Null covers both a failed load and an empty episode list.
    if (start == null) { Engine.showToast("Sin episodios disponibles"); return }
    Engine.launcher?.invoke(PlayRequest(
        id = id, title = item.title, kind = "series",
        subtitle = "T${start.season}:E${start.number} · " + start.title.ifBlank { "Capítulo ${start.number}" },
        season = start.season, episode = start.number, episodeId = start.id))
}
