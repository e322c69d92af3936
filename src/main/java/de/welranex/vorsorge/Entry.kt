/*
 * Holds one record with its category, optional template and form keys, free-text fields, status
 * and per-field answers.
 */
package de.welranex.vorsorge

data class Entry(
    val id: String,
    val category: String,
    val templateKey: String?,
    val title: String,
    val where: String,
    val reference: String,
    val note: String,
    val status: Int,
    val answers: Map<String, String> = emptyMap(),
    val formKey: String? = null,
) {
    /**
     * Any answer that is not empty counts, even one of only whitespace, unlike the blank checks on
     * the text fields.
     */
    val hasContent: Boolean get() =
        where.isNotBlank() || reference.isNotBlank() || note.isNotBlank() ||
            answers.values.any { it.isNotEmpty() }
}
