package com.cyvitro.arvix.ui

/** Refresco: recarga el contenido del motor. */
fun refresh() {
    // No dispatcher switch here, so it runs on the caller's thread.
    Engine.load()
}
