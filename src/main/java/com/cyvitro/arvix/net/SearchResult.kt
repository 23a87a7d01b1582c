package com.cyvitro.arvix.net

/** Global search result set. */
data class SearchResult(val q: String, val items: List<Item>, val channels: List<Channel>)
