package com.cyvitro.arvix

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import com.cyvitro.arvix.ui.UpdateKeys
import com.cyvitro.arvix.ui.awtCode
import com.cyvitro.arvix.ui.tv.TvBack

/**
 * An active UpdateKeys handler sees every key first, then the controller; Escape acts as back only
 * when both are null.
 */
fun handleAppKey(e: KeyEvent): Boolean = when {
    UpdateKeys.handler != null -> UpdateKeys.handler!!(e)
    Model.controller != null -> Model.controller!!.handleKey(e)
    // Escape acts as back: on key-up run the TvBack handler; the key is always consumed.
    e.awtCode == java.awt.event.KeyEvent.VK_ESCAPE -> {
        if (e.type == KeyEventType.KeyUp) TvBack.handler?.invoke()
        true
    }
    else -> false
}
