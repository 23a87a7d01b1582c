/*
 * Wraps one channel as a no-argument callback that, when invoked, passes only its id to playback.
 */
package com.cyvitro.arvix.ui.tv

import com.cyvitro.arvix.net.Channel
import com.cyvitro.arvix.ui.Actions

/** Starts playing the channel. */
internal class PlayChannelAction(private val channel: Channel) : () -> Unit {
    override fun invoke() {
        Actions.playChannel(channel.id)
    }
}
