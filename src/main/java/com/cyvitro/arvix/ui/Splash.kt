/*
 * A global Compose snapshot flag, so any composable reading `done` recomposes when it changes.
 */
package com.cyvitro.arvix.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object Splash { var done by mutableStateOf(false) }
