/*
 * A page is only its ordered list of positioned lines.
 */
package de.welranex.vorsorge

data class Page(val lines: List<DrawLine>)
