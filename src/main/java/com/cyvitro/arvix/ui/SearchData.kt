/*
 * One search state bundling the query, matched ids, channels and a searching flag, where the
 * defaults give an empty query with no results.
 */
package com.cyvitro.arvix.ui

import androidx.compose.runtime.Immutable
import com.cyvitro.arvix.net.Channel

@Immutable
data class SearchData(val q: String = "", val ids: List<String> = emptyList(),
                      val channels: List<Channel> = emptyList(), val searching: Boolean = false)
