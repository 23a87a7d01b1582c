package com.cyvitro.arvix.ui

private suspend fun showToast1(text: String) {
    // The nanoTime stamp makes each call a new pair, even when the text repeats.
    Engine.toast = System.nanoTime() to text
}
