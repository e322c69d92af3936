/*
 * One text placed at x and y and drawn with a style.
 */
package de.welranex.vorsorge

data class DrawLine(val x: Float, val y: Float, val text: String, val style: Style)
