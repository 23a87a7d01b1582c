package com.cyvitro.arvix.ui

import com.cyvitro.arvix.net.AppData
import com.cyvitro.arvix.net.Item
import com.cyvitro.arvix.net.Translator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/** Mete los elementos por lotes de 24, precalentando antes la traducción de sus sinopsis. */
suspend fun warmAndPut(loaded: AppData, list: List<Item>) {
    // Los elementos del carrusel van primero, seguidos del resto de la lista.
    val heroIds = loaded.hero.values.flatten().distinct()
    val heroItems = heroIds.mapNotNull { loaded.items[it] }
    // Excludes hero items so none is put twice.
    val ordered = heroItems + list.filter { it.id !in heroIds }
    ordered.chunked(24).forEach { chunk ->
        Translator.warm(chunk.map { it.synopsis }.filter { it.isNotBlank() })
        // Each chunk goes to Engine on the Swing thread only after its synopses are warmed.
        withContext(Dispatchers.Swing) { Engine.put(chunk) }
    }
}
