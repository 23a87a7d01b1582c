/*
 * Holds a playback title with its ordered list of alternative sources.
 */
package com.cyvitro.arvix.net

data class PlayInfo(val title: String, val servers: List<PlaySource>)
