package com.cyvitro.arvix.ui

import androidx.compose.runtime.Immutable
import com.cyvitro.arvix.net.Channel
import com.cyvitro.arvix.net.Row

/**
 * All engine-published state in one immutable snapshot, so an updated copy can be swapped in
 * with a single write.
 *
 * `@Immutable`: safe to treat as an unchanging value; Compose can skip recomposition on equality.
 */
@Immutable
data class AppData(
    val ready: Boolean = false,
    val rows: Map<String, List<Row>> = emptyMap(),
    val hero: Map<String, List<String>> = emptyMap(),
    val popular: List<String> = emptyList(),
    val progress: List<Progress> = emptyList(),
    val library: List<String> = emptyList(),
    val channels: List<Channel> = emptyList(),
    val favChannels: List<String> = emptyList(),
    val adults: Boolean = false,
)
