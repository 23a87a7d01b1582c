/*
 * Holds one episode; displayTitle prefixes the number, or uses a numbered fallback label when the
 * title is blank.
 */
package com.cyvitro.arvix.net

data class Episode(
    val id: String, val season: Int, val number: Int,
    val title: String, val synopsis: String, val minutes: Int, val thumb: String,
) {
    val displayTitle get() = if (title.isNotBlank()) "$number. $title" else "Capítulo $number"
}
