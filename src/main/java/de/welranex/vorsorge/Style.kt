package de.welranex.vorsorge

/** Schriftstil einer Zeile: Groesse, fett, Abstand davor. */
enum class Style(val size: Float, val bold: Boolean, val before: Float) {
    TITLE(22f, true, 0f),
    H1(16f, true, 14f),
    H2(12f, true, 8f),
    BODY(11f, false, 2f),
    SMALL(9f, false, 2f),
    WARN(11f, true, 6f),
}
