package com.cyvitro.arvix.ui.tv

import kotlinx.coroutines.CoroutineScope

/** Coroutine body that makes the focus ring jump. */
internal fun jumpRing(ring: FocusRing): suspend CoroutineScope.() -> Unit = { ring.jump() }
