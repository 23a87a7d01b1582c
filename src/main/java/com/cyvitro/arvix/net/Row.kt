/*
 * A row with a key, title and type, carrying an ordered list of ids.
 */
package com.cyvitro.arvix.net

data class Row(val key: String, val title: String, val type: String, val ids: List<String>)
