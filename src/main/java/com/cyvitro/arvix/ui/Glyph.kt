/*
 * Bundles a list of Part values with a stroke and two floats.
 */
package com.cyvitro.arvix.ui

class Glyph(val vw: Float, val vh: Float, val stroke: Float, val parts: List<Part>)
