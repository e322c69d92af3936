/*
 * Keeps the user's entries, measures how many catalogue templates they cover, and turns them into
 * a versioned binary blob and back. Entries are linked to templates through templateKey; custom
 * topics have no key. Decoding checks every length and count against fixed caps and against the
 * bytes left, maps unknown categories to "sonstiges" and unknown status values to 0, and rejects
 * trailing data.
 */
package de.welranex.vorsorge

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException

/** Sammelformat aller Bereichskarten. Eingebaute Vorlagen werden über templateKey zugeordnet. */
class Vault(
    var owner: String = "",
    val entries: MutableList<Entry> = mutableListOf()
) {
    /**
     * Gives the first entry with this key. Duplicates are never removed on decode, so any later
     * entries with the same key are ignored.
     */
    fun forTemplate(key: String): Entry? = entries.firstOrNull { it.templateKey == key }

    /**
     * Custom topics are exactly the entries without a template key.
     */
    fun customIn(cat: String) = entries.filter { it.templateKey == null && it.category == cat }

    /** Erledigt in allen Vorlagen. Status 1 und 2 zählen als erledigt. */
    fun progress(): Pair<Int, Int> {
        // Each template is counted once, no matter how many entries it has. For example, 5
        // templates marked FILLED or NOT_APPLICABLE give Pair(5, 31).
        val done = Templates.all.count { t ->
            val e = forTemplate(t.key)
            e != null && (e.status == Status.FILLED || e.status == Status.NOT_APPLICABLE)
        }
        return Pair(done, Templates.all.size)
    }

    /** Vollständig abgedeckte Bereiche: jede Vorlage erledigt. Eigene Themen zählen nicht mit,
     *  der Bereich „sonstiges" wird nicht gewertet. */
    fun areaProgress(): Pair<Int, Int> {
        val areas = Cat.all.filter { it.first != "sonstiges" }
        // An area counts only if every one of its templates has a finished entry. A single open
        // template leaves the whole area undone.
        val done = areas.count { (id, _) ->
            Templates.forCategory(id).all { t ->
                val e = forTemplate(t.key)
                e != null && (e.status == Status.FILLED || e.status == Status.NOT_APPLICABLE)
            }
        }
        return Pair(done, areas.size)
    }

    /**
     * Matching is by id. A match is replaced in place, so list order is kept; otherwise the entry
     * is appended.
     */
    fun upsert(e: Entry) {
        val i = entries.indexOfFirst { it.id == e.id }
        if (i >= 0) entries[i] = e else entries.add(e)
    }

    /**
     * Removes every entry with this id. An unknown id is a no-op.
     */
    fun remove(id: String) {
        entries.removeAll { it.id == id }
    }

    /** Binäres Format, Version 1 (big-endian). */
    fun encode(): ByteArray {
        val bos = ByteArrayOutputStream()
        val out = DataOutputStream(bos)
        out.writeInt(MAGIC)
        out.writeByte(VERSION)
        out.str(owner)
        out.writeInt(entries.size)
        for (e in entries) {
            out.str(e.id)
            out.str(e.category)
            // A null key is written as an empty string, and decode turns the empty string back
            // into null. An empty-string key therefore cannot round-trip.
            out.str(e.templateKey ?: "")
            out.str(e.title)
            out.str(e.where)
            out.str(e.reference)
            out.str(e.note)
            // Only the low 8 bits are written. Decode maps any value outside 0..2 to 0.
            out.writeByte(e.status)
        }
        out.flush()
        return bos.toByteArray()
    }

    companion object {
        private const val MAGIC = 0x44564D31
        private const val VERSION = 1
        /**
         * This is checked only in decode; encode writes any count.
         */
        const val MAX_ENTRIES = 2000
        const val MAX_FIELD = 100_000  // obere Schranke einer Feldlänge: schützt vor aufgeblähten Dateien

        /**
         * Fields are read in exactly the order encode writes them. The only exception caught is
         * EOFException, so the format errors raised inside reach the caller unchanged.
         */
        fun decode(data: ByteArray): Vault {
            val bis = ByteArrayInputStream(data)
            val ins = DataInputStream(bis)
            try {
                if (ins.readInt() != MAGIC) throw IOException("Unbekanntes Format")
                val version = ins.readUnsignedByte()
                if (version != VERSION) throw IOException("Unbekannte Version")
                val owner = ins.strLimited(bis::available)
                val count = ins.readInt()
                if (count < 0 || count > MAX_ENTRIES) throw IOException("Ungültige Eintragszahl")
                val vault = Vault(owner)
                repeat(count) {
                    val id = ins.strLimited(bis::available)
                    var category = ins.strLimited(bis::available)
                    val templateRaw = ins.strLimited(bis::available)
                    val title = ins.strLimited(bis::available)
                    val where = ins.strLimited(bis::available)
                    val reference = ins.strLimited(bis::available)
                    val note = ins.strLimited(bis::available)
                    val status = ins.readUnsignedByte()
                    if (!Cat.known(category)) category = "sonstiges"
                    vault.entries += Entry(
                        id = id,
                        category = category,
                        templateKey = templateRaw.ifEmpty { null },
                        title = title,
                        where = where,
                        reference = reference,
                        note = note,
                        status = if (status in 0..2) status else 0
                    )
                }
                // Leftover bytes after the last entry count as corruption rather than being
                // ignored.
                if (bis.available() != 0) throw IOException("Unerwartete Restdaten")
                return vault
            } catch (e: EOFException) {
                // Short input is reported as a truncated file.
                throw IOException("Datei abgeschnitten")
            }
        }

        /**
         * Each string is stored as an int byte count followed by UTF-8 bytes, as strLimited
         * expects.
         */
        private fun DataOutputStream.str(s: String) {
            val b = s.toByteArray(Charsets.UTF_8)
            writeInt(b.size)
            write(b)
        }

        // Länge in Bytes: höchstens 4 Bytes UTF-8 je Zeichen und nie mehr als noch übrig ist
        private fun DataInputStream.strLimited(left: () -> Int): String {
            val n = readInt()
            // The length is checked before the array is allocated. With 10 bytes left, a declared
            // length of 50 fails here, and the hard cap is 400,000 bytes.
            if (n < 0 || n > MAX_FIELD * 4 || n > left()) throw IOException("Ungültige Feldlänge")
            val b = ByteArray(n)
            readFully(b)
            return String(b, Charsets.UTF_8)
        }
    }
}
