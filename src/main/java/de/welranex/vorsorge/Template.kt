package de.welranex.vorsorge

/**
 * Eine vorgefertigte Stelle: Titel + Konkretisierungshilfe.
 */
data class Template(
    val key: String,
    val category: String, // Schluessel einer Kategorie aus Cat
    val title: String,
    val hint: String,
    /** Pflicht-Stelle? */
    val required: Boolean = false,
)
