/*
 * Serializes a Vault into a length-prefixed byte layout and parses it back, applying the same
 * limits in both directions. encode picks the lowest version that can hold the data, then writes
 * magic, version, owner, entry count and entries through the private writer extensions. decode
 * reads them in the same order and rejects wrong magic or version, bad lengths, too many entries
 * or answers, invalid keys and trailing bytes. Fields follow a fixed order, so writeEntry and
 * readEntry must always change together.
 */
package de.welranex.vorsorge

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException

/** Binäres Datenformat der Mappe — vor der Verschlüsselung.
 *
 * v1 (LEGACY): keine Antworten je Eintrag, kein formKey.
 * v2 (STRUCTURED): hat ein Eintrag Antworten oder einen formKey, wird
 *              v2 geschrieben; sonst bleibt es bei v1.
 */
object VaultFormat {
    private const val MAGIC = 0x4456_4D31       // "DVM1"
    private const val LEGACY = 1
    private const val STRUCTURED = 2
    private const val MAX_ANSWERS = 64
    private const val MAX_KEY_LENGTH = 64
    private const val MAX_PAYLOAD = VaultCrypto.MAX_FILE - VaultCrypto.MIN_FILE

    fun encode(vault: Vault): ByteArray {
        if (vault.entries.size > Vault.MAX_ENTRIES) throw IOException("Zu viele Einträge")
        // Any single entry with answers or a formKey forces STRUCTURED for the whole vault,
        // because the version byte is written once and governs how every entry is read.
        val version = if (vault.entries.any { it.answers.isNotEmpty() || it.formKey != null }) {
            STRUCTURED
        } else {
            LEGACY
        }
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { d ->
            d.writeInt(MAGIC)
            d.writeByte(version)
            d.writeString(vault.owner)
            d.writeInt(vault.entries.size)
            vault.entries.forEach { d.writeEntry(it, version) }
            // The stream counter covers everything written so far, including the fixed-size ints
            // and bytes that writeString's own check does not count.
            if (d.size() > MAX_PAYLOAD) throw IOException("Mappe zu groß")
        }
        return out.toByteArray()
    }

    /** Schreibt Länge (4 Byte) und UTF-8-Bytes; begrenzt Feld- und Gesamtgröße. */
    private fun DataOutputStream.writeString(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        if (bytes.size > 400000) throw IOException("Feld zu lang")
        // This checks, before writing, that the 4-byte length plus the field still fit. For
        // example, with 100 bytes already written and a 10-byte field, size must not exceed
        // MAX_PAYLOAD minus 14. Subtracting on the right-hand side avoids adding to size().
        if (size() > MAX_PAYLOAD - 4 - bytes.size) throw IOException("Mappe zu groß")
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readString(): String {
        val length = readInt()
        // On a byte-array stream, available() is the number of unread bytes, so a length larger
        // than what remains fails here before a buffer of that size is allocated.
        if (length < 0 || length > 400000 || length > available()) {
            throw IOException("Ungültige Feldlänge")
        }
        val bytes = ByteArray(length)
        readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    fun decode(data: ByteArray): Vault {
        try {
            if (data.size > MAX_PAYLOAD) throw IOException("Mappe zu groß")
            DataInputStream(ByteArrayInputStream(data)).use { d ->
                if (d.readInt() != MAGIC) throw IOException("Unbekanntes Format")
                val version = d.readUnsignedByte()
                if (version != LEGACY && version != STRUCTURED) throw IOException("Unbekannte Version")
                val vault = Vault(d.readString())
                val count = d.readInt()
                if (count !in 0..Vault.MAX_ENTRIES) throw IOException("Ungültige Eintragszahl")
                repeat(count) { vault.entries.add(d.readEntry(version)) }
                // The entries must consume the data exactly, so leftover bytes cause a failure
                // instead of being ignored.
                if (d.available() != 0) throw IOException("Unerwartete Restdaten")
                return vault
            }
        } catch (e: EOFException) {
            // Reading past the end raises EOFException from readInt, readUnsignedByte or
            // readFully. It is rethrown as IOException, so callers only need to handle one
            // exception type.
            throw IOException("Datei abgeschnitten", e)
        }
    }

    private fun DataOutputStream.writeEntry(e: Entry, version: Int) {
        // A null templateKey is stored as an empty string and read back as null, so an empty key
        // also comes back as null.
        writeString(e.id); writeString(e.category); writeString(e.templateKey ?: "")
        writeString(e.title); writeString(e.where); writeString(e.reference)
        writeString(e.note); writeByte(e.status)
        if (version != LEGACY) {
            e.formKey?.let { checkFieldKey(it) }
            writeString(e.formKey ?: "")
            if (e.answers.size > MAX_ANSWERS) throw IOException("Zu viele Antworten")
            writeInt(e.answers.size)
            e.answers.forEach { (k, v) ->
                checkFieldKey(k)
                writeString(k); writeString(v)
            }
        }
    }

    private fun DataInputStream.readEntry(version: Int): Entry {
        val id = readString()
        // A category that Cat.known rejects is replaced by "sonstiges" instead of failing the
        // decode.
        val category = readString().let { if (Cat.known(it)) it else "sonstiges" }
        val template = readString().ifEmpty { null }
        val title = readString(); val where = readString()
        val reference = readString(); val note = readString()
        val status = readUnsignedByte().let { if (it in 0..2) it else 0 }     // unbekannter Status → 0
        // LEGACY entries end after the status byte, while STRUCTURED entries add the formKey
        // string and the answer block, matching writeEntry.
        if (version == LEGACY) {
            return Entry(id, category, template, title, where, reference, note, status)
        }
        val formKey = readString().ifEmpty { null }
        formKey?.let { checkFieldKey(it) }
        val answers = readAnswers()
        return Entry(id, category, template, title, where, reference, note, status, answers, formKey)
    }

    /** Liest die Antworten; begrenzt die Anzahl auf MAX_ANSWERS, prüft jede
     * Kennung und lehnt Doppeleinträge ab. */
    private fun DataInputStream.readAnswers(): Map<String, String> {
        val count = readInt()
        if (count !in 0..MAX_ANSWERS) throw IOException("Ungültige Antwortzahl")
        if (count == 0) return emptyMap()
        val answers = LinkedHashMap<String, String>(count)
        repeat(count) {
            val key = readString()
            checkFieldKey(key)
            // put returns the previous value, so a non-null result means this key already appeared
            // within the same entry.
            if (answers.put(key, readString()) != null) throw IOException("Doppelte Antwortkennung")
        }
        return answers
    }

    /** Feldkennungen dürfen nicht leer sein und höchstens MAX_KEY_LENGTH Zeichen haben. */
    private fun checkFieldKey(id: String) {
        // isBlank also rejects keys made only of whitespace, and length counts UTF-16 chars rather
        // than encoded bytes.
        if (id.isBlank() || id.length > MAX_KEY_LENGTH) {
            throw IOException("Ungültige Feldkennung")
        }
    }
}
