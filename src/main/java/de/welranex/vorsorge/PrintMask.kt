/*
 * Masks labelled passwords, Kennwörter and PINs before printing.
 */
package de.welranex.vorsorge

/** Masks labelled passwords and PINs for printing. */
object PrintMask {
    private val labeled = Regex(
        """(?i)\b(passwort|kennwort|pin)\b(?:[ \t]*[:=\-][^\r\n]*|[^\r\n:=]{0,64}[:=][^\r\n]*|[ \t]+\S+)""",
    )

    /**
     * "PIN 1234" becomes "PIN: ***", keeping the label's case.
     */
    fun apply(text: String): String = text.replace(labeled) { "${it.groupValues[1]}: ***" }
}
