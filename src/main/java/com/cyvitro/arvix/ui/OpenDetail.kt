package com.cyvitro.arvix.ui

import com.cyvitro.arvix.net.Detail
import com.cyvitro.arvix.net.Episode
import com.cyvitro.arvix.net.Library
import com.cyvitro.arvix.net.Translator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Abre el detalle de una obra. Pinta primero con el detalle cargado y lo vuelve a pintar tras cada
 *  paso de preparación en segundo plano, con títulos y sinopsis de episodios traducidos. */
suspend fun openDetail(id: String) {
    // A null result opens an empty sheet and skips both background steps.
    val d = withContext(Dispatchers.IO) { com.cyvitro.arvix.net.DetailData.load(id) }
    if (d == null) {
        // Sin detalle: abre con la ficha vacía.
        Engine.detail = DetailData(id, emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), false)
        return
    }
    Engine.put(d.similar + d.recommended + d.item)
    Library.remember(d.item)
    // Each episode id is mapped to its data and to this detail id as its owner.
    for (e in d.episodes) { Engine.episodes[e.id] = e; Engine.episodeOwner[e.id] = id }
    Engine.detail = buildDetail(id, d, d.episodes.map { it.copy(title = Translator.tr(it.title), synopsis = Translator.tr(it.synopsis)) })
    withContext(Dispatchers.IO) { warmDetail(d) }
    // The IO step suspends. If another sheet was opened meanwhile, repainting would replace it, so
    // stop here.
    if (Engine.detail?.id != id) return              // hay otra ficha abierta → descarta
    Engine.put(listOf(d.item))
    Engine.detail = buildDetail(id, d, d.episodes.map { it.copy(title = Translator.tr(it.title), synopsis = Translator.tr(it.synopsis)) })
    withContext(Dispatchers.IO) { warmEpisodes(d) }
    if (Engine.detail?.id != id) return              // hay otra ficha abierta → descarta
    Engine.detail = buildDetail(id, d, d.episodes.map { it.copy(title = Translator.tr(it.title), synopsis = Translator.tr(it.synopsis)) })
}

private fun buildDetail(id: String, d: Detail, eps: List<Episode>): DetailData =
    DetailData(id, d.similar.map { it.id }, d.recommended.map { it.id }, d.cast, eps, d.seasons, false)
