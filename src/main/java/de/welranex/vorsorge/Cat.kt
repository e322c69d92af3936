/*
 * Maps category ids to display titles and integer accent values. All lookups scan the fixed all
 * list or a when expression. Unknown ids fall back to "Sonstiges" and to the else accent.
 */
package de.welranex.vorsorge

object Cat {
    const val KONTEN = "konten"
    const val VERSICHERUNGEN = "versicherungen"
    const val DOKUMENTE = "dokumente"
    const val KONTAKTE = "kontakte"
    const val WUENSCHE = "wuensche"
    const val SONSTIGES = "sonstiges"

    val all: List<Pair<String, String>> = listOf(
        KONTEN to "Konten und Verträge",
        VERSICHERUNGEN to "Versicherungen",
        DOKUMENTE to "Dokumente und Orte",
        KONTAKTE to "Kontakte",
        WUENSCHE to "Wünsche",
        SONSTIGES to "Sonstiges",
    )

    /**
     * An unknown id returns "Sonstiges" while known() reports false for it.
     */
    fun title(id: String): String = all.firstOrNull { it.first == id }?.second ?: "Sonstiges"

    fun known(id: String): Boolean = all.any { it.first == id }

    fun accent(id: String): Int = when (id) {
        KONTEN -> 0xFF2EC89F.toInt()
        VERSICHERUNGEN -> 0xFFFF6B7A.toInt()
        DOKUMENTE -> 0xFFE8B83A.toInt()
        KONTAKTE -> 0xFF3DC97A.toInt()
        WUENSCHE -> 0xFFE8B83A.toInt()
        else -> 0xFFA8B6D0.toInt()
    }

    /**
     * Two template keys override the category accent with the value DOKUMENTE uses. A null or
     * other key falls through to accent(category).
     */
    fun entryAccent(templateKey: String?, category: String): Int = when (templateKey) {
        "konto-online", "dok-digital" -> 0xFFE8B83A.toInt()
        else -> accent(category)
    }
}
