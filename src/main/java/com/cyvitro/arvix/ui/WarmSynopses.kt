package com.cyvitro.arvix.ui

import com.cyvitro.arvix.net.SearchResult
import com.cyvitro.arvix.net.Translator

/** Precalienta la traducción de las sinopsis de los primeros resultados de búsqueda. */
suspend fun warmSynopses(r: SearchResult) {
    // Only the first ten items are warmed, and blank synopses are dropped first.
    Translator.warm(r.items.take(10).map { it.synopsis }.filter { it.isNotBlank() })
}
