package com.cyvitro.arvix.ui

/** Request size for catalog images: poster 342 / wide 780 / otherwise 1280. TMDB → w<size>.
 * Amazon (_V1_…_.jpg/png) → rewrite the size token. */
fun sizedImage(url: String?, kind: String): String {
    if (url.isNullOrBlank()) return ""
    val sz = if (kind == "poster") "342" else if (kind == "wide") "780" else "1280"

    if (url.contains("m.media-amazon.com/images/")) {
        // Everything from _V1_ to the extension is replaced: X._V1_UX300_.jpg as a poster becomes
        // X._V1_QL75_UX342_.jpg.
        return url.replace(Regex("\\._V1_.*\\.(jpg|png)$", RegexOption.IGNORE_CASE),
            "._V1_QL75_UX${sz}_.$1")
    }
    return url.replace(Regex("(image\\.tmdb\\.org/t/p/)(original|w\\d+)/"), "$1w${sz}/")
}
