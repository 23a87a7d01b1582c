package com.cyvitro.arvix.ui

import com.cyvitro.arvix.net.Detail
import com.cyvitro.arvix.net.Translator

/** Pre-traduce la sinopsis y los episodios de la primera temporada (la primera > 0 si la hay). */
suspend fun warmDetail(d: Detail) {
    Translator.warm(listOf(d.item.synopsis))
    // With no season above 0, takes the first one; with no seasons at all, s is null.
    val s = d.seasons.firstOrNull { it > 0 } ?: d.seasons.firstOrNull()
    val eps = d.episodes.filter { it.season == s }
    Translator.warm(eps.flatMap { listOf(it.title, it.synopsis) }.filter { it.isNotBlank() })
}
