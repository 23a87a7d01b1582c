/*
 * Being sealed, these four subclasses are the only kinds of Part, so a `when` over them can be
 * exhaustive without an else branch.
 */
package com.cyvitro.arvix.ui

/** Drawing primitives: line, rounded rectangle, circle and path. */
sealed class Part {
    class L(val x1: Float, val y1: Float, val x2: Float, val y2: Float) : Part()
    class R(val x: Float, val y: Float, val w: Float, val h: Float,
            val r: Float = 0f, val fill: Boolean = false) : Part()
    class C(val cx: Float, val cy: Float, val r: Float, val fill: Boolean = false) : Part()
    /**
     * `d` is kept as a raw string, and nothing here parses or checks it.
     */
    class P(val d: String, val fill: Boolean = false) : Part()
}
