/*
 * Immutable value carrying one episode's id, label, title, minutes and thumb.
 */
package com.cyvitro.arvix.player

data class PlayerEpisode(val id: String, val label: String, val title: String, val minutes: Int, val thumb: String)
