/*
 * Bundles one id's detail-screen content and loading flag into a single value.
 */
package com.cyvitro.arvix.ui

import androidx.compose.runtime.Immutable
import com.cyvitro.arvix.net.Episode

@Immutable
data class DetailData(
    val id: String,
    val similar: List<String>,
    val recommended: List<String> = emptyList(),
    val cast: List<String>,
    val episodes: List<Episode>,
    val seasons: List<Int>,
    val loading: Boolean
)
