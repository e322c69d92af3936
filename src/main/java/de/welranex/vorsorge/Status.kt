package de.welranex.vorsorge

/** Status eines Eintrags als Zahl. */
object Status {
    const val OPEN = 0            // noch nicht angefasst
    const val FILLED = 1
    const val NOT_APPLICABLE = 2

    fun label(s: Int): String = when (s) {
        FILLED -> "ausgefüllt"
        NOT_APPLICABLE -> "trifft nicht zu"
        else -> "offen"
    }
}
