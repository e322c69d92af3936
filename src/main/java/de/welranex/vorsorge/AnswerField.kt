/*
 * One form field: id, label and input kind, TEXT by default.
 */
package de.welranex.vorsorge

data class AnswerField(
    val id: String,
    val label: String,
    val kind: AnswerKind = AnswerKind.TEXT,
)
