/*
 * Pairs a text with a style and an indent that defaults to zero.
 */
package de.welranex.vorsorge

data class Block(val style: Style, val text: String, val indent: Float = 0f)
