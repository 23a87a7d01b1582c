/*
 * Suspends on Engine.load and returns its Boolean result unchanged.
 */
package com.cyvitro.arvix

import com.cyvitro.arvix.ui.Engine

suspend fun loadEngine(): Boolean = Engine.load()
