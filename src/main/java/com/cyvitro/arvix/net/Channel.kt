/*
 * Holds one channel's id, name, number, category and logo as immutable values.
 */
package com.cyvitro.arvix.net

data class Channel(
    val id: String,
    val name: String,
    val number: Int,
    val category: String,
    val logo: String,
)
