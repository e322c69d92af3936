/*
 * Turns a Vault into printable pages in two stages. blocks flattens the vault into styled text
 * blocks: title, notices, one heading per category with its entries, then a list of templates not
 * yet filled in. paginate lays those blocks out on pages, using wrap and splitWord for line
 * breaking. Every width comes from the caller's measure function, so the layout follows the
 * caller's font metrics. When masking is on, the owner, titles and answer values are passed
 * through PrintMask.apply.
 */
package de.welranex.vorsorge

/** Erstellt den Ausdruck aus der Mappe. Gefuellte Felder des passenden Formulars, dann eigene Eintraege. */
object Printout {

    const val NOTE = "Diese Mappe ist eine Gedächtnisstütze für Angehörige. Sie ist keine Rechts-, " +
        "Steuer- oder Testamentsberatung und ersetzt kein Testament, keine Vollmacht und keine Patientenverfügung."

    fun blocks(v: Vault, stamp: String, maskPasswords: Boolean = true): List<Block> {
        val out = mutableListOf<Block>()
        // Collects the title of every template, across all categories, whose entry is missing or
        // still has status 0. They are printed as one list after all categories.
        val omitted = mutableListOf<String>()
        out += Block(Style.TITLE, "Vorsorge-Mappe", 0f)
        if (v.owner.isNotBlank()) out += Block(Style.H2, "von ${freeText(v.owner.trim(), maskPasswords)}", 0f)
        out += Block(Style.SMALL, "Stand: $stamp", 0f)
        out += Block(
            Style.WARN,
            "VERTRAULICH. Dieses Blatt enthält persönliche Angaben und ist nicht verschlüsselt. " +
                "Bitte sicher aufbewahren und nur an Vertrauenspersonen geben.",
            0f
        )
        out += Block(Style.SMALL, NOTE, 0f)

        // Each category lists its template entries first, in template order, and its custom
        // entries after them. A category with no entries gets no heading, but its untouched
        // templates still go into omitted.
        for ((cat, heading) in Cat.all) {
            val entries = buildList {
                for (template in Templates.forCategory(cat)) {
                    val entry = v.forTemplate(template.key)
                    if (entry != null && entry.status != Status.OPEN) add(entry)
                    else omitted += template.title
                }
                addAll(v.customIn(cat))
            }
            if (entries.isEmpty()) continue
            out += Block(Style.H1, heading, 0f)
            for (e in entries) {
                // The template key is preferred and the form key is the fallback. This key chooses
                // the form fields and the fallback title.
                val tk = e.templateKey ?: e.formKey
                // A blank own title falls back to the template's title. If there is no key, or the
                // key is unknown, the title is "Eintrag".
                val title = when {
                    e.title.isNotBlank() -> e.title
                    tk != null -> Templates.byKey(tk)?.title ?: "Eintrag"
                    else -> "Eintrag"
                }
                out += Block(Style.H2, freeText(title, maskPasswords), 0f)

                if (e.status == Status.NOT_APPLICABLE) {
                    out += Block(Style.BODY, "Trifft nicht zu / nicht vorhanden.", 12f)
                } else {
                    // SECRET fields are never printed, even with masking off, and blank answers
                    // are skipped.
                    for (field in EntryForms.fields(tk, e.category)) {
                        if (field.kind == AnswerKind.SECRET) continue
                        val value = e.answers[field.id].orEmpty()
                        if (value.isBlank()) continue
                        val displayValue = freeText(value, maskPasswords)
                        // A label ending in a question mark is followed by a space instead of a
                        // colon. For example, label "Vorhanden?" with value "ja" prints
                        // "Vorhanden? ja".
                        val separator = if (field.label.endsWith('?')) " " else ": "
                        out += Block(Style.BODY, "${field.label}$separator$displayValue", 12f)
                    }

                    val where = fieldText(e.where, tk, maskPasswords)
                    // Only the reference uses forceMaskDigital. With masking on, the two listed
                    // template keys print "***" instead of the PrintMask result.
                    val nr = fieldText(e.reference, tk, maskPasswords, forceMaskDigital = true)
                    val note = fieldText(e.note, tk, maskPasswords)
                    if (where.isNotBlank()) out += Block(Style.BODY, "Wo / bei wem: $where", 12f)
                    if (nr.isNotBlank()) out += Block(Style.BODY, "Nummer / Kennung: $nr", 12f)
                    if (note.isNotBlank()) out += Block(Style.BODY, "Hinweise: $note", 12f)
                }
            }
        }

        if (omitted.isNotEmpty()) {
            out += Block(Style.H1, "Noch nicht ausgefüllt", 0f)
            omitted.forEach { out += Block(Style.BODY, "- $it", 12f) }
        }
        return out
    }

    private fun fieldText(
        raw: String,
        templateKey: String?,
        mask: Boolean,
        forceMaskDigital: Boolean = false,
    ): String {
        val value = raw.trim()
        // Values are trimmed even when masking is off, and an empty value stays empty so the
        // caller's isNotBlank check drops it.
        if (value.isEmpty() || !mask) return value
        if (forceMaskDigital && (templateKey == "konto-online" || templateKey == "dok-digital")) {
            return "***"
        }
        return PrintMask.apply(value)
    }

    private fun freeText(text: String, mask: Boolean): String =
        if (mask) PrintMask.apply(text) else text

    private val whitespace = Regex("""\s+""")

    /** Umbricht Text an Woertern in eine Breite; ueberlange Woerter werden zwischen Zeichenpunkten geteilt. */
    fun wrap(text: String, maxWidth: Float, style: Style, measure: (String, Style) -> Float): List<String> {
        val lines = mutableListOf<String>()
        // CRLF and lone CR are normalised to LF, and each line is wrapped as a separate paragraph.
        // Blank lines become empty output lines, so vertical spacing is kept.
        for (paragraph in text.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
            if (paragraph.isBlank()) {
                lines += ""
                continue
            }
            var cur = ""
            for (word in paragraph.trim().split(whitespace)) {
                // A word wider than the line flushes the current line and is split. Every chunk
                // except the last becomes its own line; the last chunk becomes the current line so
                // following words can join it.
                if (measure(word, style) > maxWidth) {
                    if (cur.isNotEmpty()) lines += cur
                    val chunks = splitWord(word, maxWidth) { measure(it, style) }
                    lines += chunks.dropLast(1)
                    cur = chunks.last()
                } else {
                    val cand = if (cur.isEmpty()) word else "$cur $word"
                    // An empty current line always accepts the word, so every word that fits alone
                    // starts a line.
                    if (cur.isEmpty() || measure(cand, style) <= maxWidth) cur = cand
                    else {
                        lines += cur
                        cur = word
                    }
                }
            }
            if (cur.isNotEmpty()) lines += cur
        }
        return lines
    }

    private fun splitWord(word: String, maxWidth: Float, measure: (String) -> Float): List<String> {
        // The word is split by code points so that surrogate pairs are never cut apart.
        val text = word.codePoints().toArray()
        val chunks = mutableListOf<String>()
        var offset = 0
        while (offset < text.size) {
            val remaining = text.size - offset
            // low starts at one code point, which is taken even if it is too wide, so every pass
            // makes progress. high doubles while the prefix still fits.
            var low = 1
            var high = minOf(2, remaining)

            while (high < remaining && measure(String(text, offset, high)) <= maxWidth) {
                low = high
                high = minOf(remaining, high * 2)
            }
            // A binary search for the longest fitting prefix. Example: with 10 code points of
            // which 5 fit, doubling stops at low 4 and high 8. Midpoint 6 fails, giving high 5;
            // midpoint 5 fits, giving low 5.
            while (low < high) {
                // Using the upper midpoint makes low grow on every success; a lower midpoint could
                // loop forever when high equals low plus one.
                val midpoint = low + (high - low + 1) / 2
                if (measure(String(text, offset, midpoint)) <= maxWidth) low = midpoint
                else high = midpoint - 1
            }

            chunks += String(text, offset, low)
            offset += low
        }
        return chunks
    }

    fun paginate(
        blocks: List<Block>,
        pageW: Float,
        pageH: Float,
        margin: Float,
        measure: (String, Style) -> Float,
    ): List<Page> {
        val pages = mutableListOf<Page>()
        var cur = mutableListOf<DrawLine>()
        // y is the distance from the page top. It restarts at margin on each new page, and limit
        // is the lowest usable position.
        var y = margin
        val limit = pageH - margin

        fun newPage() {
            pages += Page(cur)
            cur = mutableListOf()
            y = margin
        }

        for (b in blocks) {
            val st = b.style
            val lh = st.size * 1.3f
            val lines = wrap(b.text, pageW - 2 * margin - b.indent, st, measure)
            // A heading reserves its top spacing plus up to three lines: its own lines plus one
            // following line, capped at three. This stops a heading from ending a page alone.
            // Example: a one-line H2 reserves before plus 2 × 1.3 × size. Other styles reserve one
            // line.
            val keep = st.before + (if (st == Style.H1 || st == Style.H2) minOf(lines.size + 1, 3) else 1) * lh
            // A break happens only when the page already has lines, so an oversized block still
            // starts on an empty page.
            if (y + keep > limit && cur.isNotEmpty()) newPage()
            // Top spacing is left out at the very top of a page.
            if (cur.isNotEmpty()) y += st.before
            for (t in lines) {
                if (y + lh > limit && cur.isNotEmpty()) newPage()
                // The y passed to DrawLine is the baseline: the line's top plus the font size.
                cur += DrawLine(margin + b.indent, y + st.size, t, st)
                y += lh
            }
        }
        // The result always holds at least one page, even for an empty block list.
        if (cur.isNotEmpty() || pages.isEmpty()) pages += Page(cur)
        return pages
    }
}
