package com.cyvitro.arvix.ui

// Overlays (pushed over section screens)
sealed class Overlay {
    data class Detail(val id: String) : Overlay()
    data class ViewAll(val title: String, val ids: List<String>) : Overlay()
    /**
     * A single object, so every Downloads entry on the stack is the same instance.
     */
    data object Downloads : Overlay()
}
