package com.cyvitro.arvix

import java.awt.Component
import java.awt.Container
import java.awt.Window

/** Hands keyboard focus to the Compose canvas (Skia's drawing component) inside [window]. */
fun focusComposeCanvas(window: Window) {
    fun canvas(c: Component): Component? =
        (c as? Container)?.components?.firstNotNullOfOrNull { canvas(it) }
            ?: c.takeIf { it is java.awt.Canvas || it is org.jetbrains.skiko.SkiaLayer }
    canvas(window)?.requestFocusInWindow()
}
