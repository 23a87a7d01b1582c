package com.cyvitro.arvix.net

data class PlaySource(val url: String, val label: String, val lang: String) {
    /** Nombre legible: "idioma · etiqueta", o "Fuente" si ambos están vacíos. */
    val name: String get() {
        val s = when {
            // Label alone when it contains lang: label "es HD", lang "es" gives "es HD".
            label.isNotBlank() && (lang.isBlank() || label.contains(lang)) -> label
            else -> listOf(lang, label).filter { it.isNotBlank() }.joinToString(" · ")
        }
        return s.ifBlank { "Fuente" }
    }
}
