package com.cyvitro.arvix

/**
 * Any failure, including a non-numeric ARVIX_MOUSE or ARVIX_CLICK fraction, ends up in the
 * returned Result and no screenshot is written.
 */
suspend fun takeScreenshot(shot: String) = runCatching {
    val size = java.awt.Toolkit.getDefaultToolkit().screenSize
    val r = java.awt.Robot()
    // ARVIX_SHOT_MOUSE: park the cursor mid-screen and step it once, then wait
    // before capturing. Off by default.
    if (System.getenv("ARVIX_SHOT_MOUSE") != null) {
        r.mouseMove(size.width / 2, size.height / 2 + 40); Thread.sleep(120)
        r.mouseMove(size.width / 2 + 30, size.height / 2); Thread.sleep(700)
    }
    // ARVIX_MOUSE="fx,fy" move the cursor to a fraction of the screen and wait
    // before capturing. ARVIX_WHEEL="±n" also rolls the wheel n clicks.
    // Off by default (no env var).
    System.getenv("ARVIX_MOUSE")?.split(",")?.takeIf { it.size == 2 }?.let { (fx, fy) ->
        r.mouseMove((size.width * fx.toFloat()).toInt(), (size.height * fy.toFloat()).toInt())
        Thread.sleep(400)
        // A non-integer ARVIX_WHEEL is ignored; the cursor move and both waits still happen.
        System.getenv("ARVIX_WHEEL")?.toIntOrNull()?.let { n ->
            repeat(kotlin.math.abs(n)) { r.mouseWheel(if (n > 0) 1 else -1); Thread.sleep(250) }
        }
        Thread.sleep(2500)
    }
    // ARVIX_CLICK="fx,fy" a real Robot mouse press/release at a fraction of the screen,
    // then wait 1.5 s before the screenshot.
    System.getenv("ARVIX_CLICK")?.split(",")?.takeIf { it.size == 2 }?.let { (fx, fy) ->
        r.mouseMove((size.width * fx.toFloat()).toInt(), (size.height * fy.toFloat()).toInt())
        Thread.sleep(300)
        r.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK)
        Thread.sleep(80)
        r.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK)
        Thread.sleep(1500)
    }
    // The rectangle starts at (0,0) with the default screen's size, so only that area is saved.
    val img = r.createScreenCapture(java.awt.Rectangle(size))
    javax.imageio.ImageIO.write(img, "png", java.io.File(shot))
}
