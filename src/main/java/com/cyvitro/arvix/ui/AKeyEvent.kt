package com.cyvitro.arvix.ui

/**
 * JVM stand-in for Android's `KeyEvent` key code constants, mapped to AWT `VK_*` codes.
 */
internal object AKeyEvent {
    const val KEYCODE_DPAD_UP = 38       // VK_UP
    const val KEYCODE_DPAD_DOWN = 40     // VK_DOWN
    const val KEYCODE_DPAD_LEFT = 37     // VK_LEFT
    const val KEYCODE_DPAD_RIGHT = 39    // VK_RIGHT
    /**
     * Several codes share a value (10, 32, 27), so a `when` listing both names of a pair only ever
     * takes the first branch.
     */
    const val KEYCODE_DPAD_CENTER = 10   // VK_ENTER
    const val KEYCODE_ENTER = 10         // VK_ENTER
    /**
     * Maps to VK_ACCEPT, so it never matches VK_ENTER.
     */
    const val KEYCODE_NUMPAD_ENTER = 30  // VK_ACCEPT
    const val KEYCODE_BUTTON_A = 32      // VK_SPACE
    const val KEYCODE_DEL = 8            // VK_BACK_SPACE
    const val KEYCODE_SPACE = 32         // VK_SPACE
    const val KEYCODE_BACK = 27          // VK_ESCAPE
    const val KEYCODE_ESCAPE = 27        // VK_ESCAPE
    const val KEYCODE_PAGE_UP = 33       // VK_PAGE_UP
    const val KEYCODE_PAGE_DOWN = 34     // VK_PAGE_DOWN
    const val KEYCODE_F12 = 123          // VK_F12
}
