package com.cyvitro.arvix.ui

import com.cyvitro.arvix.net.Detail
import com.cyvitro.arvix.net.Translator

/** Pre-traduce títulos y sinopsis de todos los episodios, hasta 400 textos. */
suspend fun warmEpisodes(d: Detail) {
    val texts = d.episodes.flatMap { listOf(it.title, it.synopsis) }.filter { it.isNotBlank() }
    // The 400 cap counts only non-blank texts, filtered first.
    Translator.warm(texts.take(400))
}
