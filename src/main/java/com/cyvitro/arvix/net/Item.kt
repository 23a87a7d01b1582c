package com.cyvitro.arvix.net

/** Películas y series comparten esta forma. */
data class Item(
    val id: String,
    val title: String,
    val kind: String,        // "movie" para películas; cualquier otro valor es serie
    val year: Int,
    val poster: String,
    val backdrop: String,
    val synopsis: String,
    val genres: List<String>,
    val score: Double,
    val duration: String,    // "102 min" (película)
    val seasons: Int,        // 6 (serie)
    val rating: String,
) {
    /**
     * parseItem turns a missing kind into "movie", so such items count as films.
     */
    val isMovie get() = kind == "movie"
    val label get() = if (isMovie) "PELÍCULA" else "SERIE"
    /** Filtra placeholders (archive.org, unsplash, etc.) */
    val hasWide get() = backdrop.isNotBlank() && backdrop != poster &&
        !backdrop.contains(Regex("placeholder|unsplash|archive\\.org"))
    val lengthLabel get() = when {
        isMovie -> prettyDuration(duration)
        // 1 gives "1 temporada" and 3 gives "3 temporadas". Zero or negative counts fall through
        // to "".
        seasons > 0 -> "$seasons temporada" + if (seasons > 1) "s" else ""
        else -> ""
    }
}
