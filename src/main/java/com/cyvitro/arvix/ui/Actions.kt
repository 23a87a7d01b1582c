/*
 * Turns screen actions into named engine commands with keyword-style arguments, sending the
 * episode id even when it is null.
 */
package com.cyvitro.arvix.ui

/** Thin wrappers over engine commands so screens don't repeat the argument plumbing. */
internal object Actions {
    fun play(id: String, episodeId: String? = null, fromStart: Boolean = false) =
        Engine.cmd("play", "id" to id, "ep" to episodeId, "fromStart" to fromStart)

    fun playChannel(id: String) = Engine.cmd("playChannel", "id" to id)

    fun toggleLibrary(id: String) {
        // Membership is read before the command runs, so an id already listed gets the removed
        // toast.
        val was = Engine.data.library.contains(id)
        Engine.cmd("toggleLibrary", "id" to id)
        Engine.showToast(if (was) "Quitado de Mi lista" else "Agregado a Mi lista")
    }

    fun download(id: String, episodeId: String? = null) = Engine.cmd("download", "id" to id, "ep" to episodeId)
}
