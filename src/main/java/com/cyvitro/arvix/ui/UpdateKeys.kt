package com.cyvitro.arvix.ui

import androidx.compose.ui.input.key.KeyEvent

// Globally held key-event handler; null when none is installed.
object UpdateKeys { var handler: ((KeyEvent) -> Boolean)? = null }
