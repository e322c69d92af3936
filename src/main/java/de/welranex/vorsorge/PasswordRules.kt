/*
 * Checks a password held as a char array for length and repetition, returning German error text or
 * null, and compares two arrays for a matching confirmation.
 */
package de.welranex.vorsorge

object PasswordRules {

    const val MIN_LEN = 10

    /** null = ok, sonst ein verständlicher deutscher Fehlertext. */
    fun check(p: CharArray): String? {
        if (p.size < MIN_LEN) return "Das Passwort braucht mindestens $MIN_LEN Zeichen. " +
            "Eine lange Passphrase aus mehreren Wörtern ist gut merkbar."
        // p[0] exists here because size is at least 10; "aaaaaaaaaa" fails this check.
        if (p.all { it == p[0] }) return "Das Passwort darf nicht nur aus demselben Zeichen bestehen."
        // Only mixed whitespace, such as spaces and tabs together, reaches this check.
        if (p.all { it.isWhitespace() }) return "Das Passwort darf nicht nur aus Leerzeichen bestehen."
        return null
    }

    /**
     * True only when both lengths and every char in order match.
     */
    fun same(a: CharArray, b: CharArray): Boolean = a.contentEquals(b)
}
