package com.cyvitro.arvix.net

/** Un título expandido: el item + similares + recomendados + cast. */
data class Detail(
    val item: Item,
    val similar: List<Item>,
    val recommended: List<Item>,
    val cast: List<String>,
    /** Serie: episodios (vacío si no vienen en la respuesta). */
    val episodes: List<Episode>,
    /** Serie: temporadas disponibles. */
    val seasons: List<Int>,
)
