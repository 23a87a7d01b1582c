package com.cyvitro.arvix.net

/**
 * Snapshot of the app's catalog tables: items by id, rows, hero entries, popular ids and channels.
 */
data class AppData(
    val ready: Boolean = false,
    val items: Map<String, Item> = emptyMap(),
    val rows: Map<String, List<Row>> = emptyMap(),
    val hero: Map<String, List<String>> = emptyMap(),
    val popular: List<String> = emptyList(),
    val channels: List<Channel> = emptyList(),
) {
    /**
     * Returns null for an unknown id instead of throwing.
     */
    fun item(id: String): Item? = items[id]
}
