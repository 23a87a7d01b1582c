/*
 * Immutable value holding one channel's id, name, number, category and logo.
 */
package com.cyvitro.arvix.player

data class PlayerChannel(val id: String, val name: String, val number: Int, val category: String, val logo: String)
