/*
 * The input kinds an AnswerField can take through its kind property.
 */
package de.welranex.vorsorge

enum class AnswerKind {
    TEXT,
    MULTILINE,
    EMAIL,
    PHONE,
    SECRET,
    IDENTIFIER,
    UPPERCASE_CODE,
}
