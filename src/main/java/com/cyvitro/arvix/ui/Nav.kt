package com.cyvitro.arvix.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf

// Minimal nav on compose state (no external nav lib)
object Nav {
    var section by mutableStateOf("home")
    // Home category; "home" is the default view.
    var homeCat by mutableStateOf("home")
    val stack = mutableStateListOf<Overlay>()
    val top get() = stack.lastOrNull()
    // Bumped when Back returns to Home from another section.
    var homeEpoch by mutableStateOf(0)

    /**
     * Switching section drops every overlay, so none carry over.
     */
    fun go(section: String) { stack.clear(); this.section = section }
    fun openDetail(id: String) {
        // Clear the previous detail, request the new one and move it to the top of the stack.
        Engine.clearDetail(); Engine.cmd("detail", "id" to id)
        // Removing earlier entries for this id keeps one Detail per id, so reopening moves it up
        // instead of duplicating it.
        stack.removeAll { it is Overlay.Detail && it.id == id }; stack.add(Overlay.Detail(id))
    }
    fun push(o: Overlay) { stack.add(o) }
    /** Returns true if back was handled. */
    fun back(tv: Boolean): Boolean {
        if (stack.isNotEmpty()) {
            stack.removeAt(stack.lastIndex)
            // A Detail now on top is cleared and requested again.
            (stack.lastOrNull() as? Overlay.Detail)?.let {
                Engine.clearDetail()
                Engine.cmd("detail", "id" to it.id)
            }
            return true
        }
        // Not on TV: a non-home category in the home section returns to "home" first.
        if (!tv && homeCat != "home" && section == "home") {
            homeCat = "home"; return true
        }
        // homeCat is left unchanged here.
        if (section != "home") { section = "home"; homeEpoch++; return true }
        return false // nothing to close
    }
}
