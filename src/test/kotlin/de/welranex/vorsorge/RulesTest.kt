/*
 * Unit tests check the app's rules directly, with no activity: password checks, encryption and
 * opening, the byte format of a vault, and the file store with its backup and password change.
 * Each test builds its input in memory or in a fresh temporary directory. The only thing the tests
 * share is the PASSWORD constant from the screen helpers.
 */
package de.welranex.vorsorge

import java.io.IOException
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

// The rules that the jobs rest on, without the activity.
class RulesTest {
    @Test
    fun passwordRulesRefuseShortRepeatedAndBlankPasswords() {
        // check returns a message for a refused password and null for an accepted one. The
        // assertions match only a fragment of each message, so any rewording must keep these
        // fragments.
        assertTrue(PasswordRules.check("kurz".toCharArray())!!.contains("mindestens 10 Zeichen"))
        assertTrue(PasswordRules.check("aaaaaaaaaaaa".toCharArray())!!.contains("demselben Zeichen"))
        // These are ten characters, alternating space and tab, so the password passes the length
        // and single-character rules and is still refused for being blank.
        assertTrue(PasswordRules.check(" \t \t \t \t \t".toCharArray())!!.contains("Leerzeichen"))
        assertNull(PasswordRules.check(PASSWORD.toCharArray()))
        // A single differing last character is enough for same to answer false.
        assertFalse(PasswordRules.same("abc".toCharArray(), "abd".toCharArray()))
    }

    @Test
    fun cryptoOpensWithThePasswordAndRefusesAWrongOneOrAChangedHeader() {
        val session = VaultCrypto.newSession(PASSWORD.toCharArray(), VaultCrypto.MIN_ITERATIONS)
        val data = VaultCrypto.encrypt(session, "Inhalt".toByteArray())
        // open returns a pair whose second part is the decrypted content.
        assertArrayEquals("Inhalt".toByteArray(), VaultCrypto.open(PASSWORD.toCharArray(), data).second)
        assertThrows(VaultCrypto.WrongPasswordException::class.java) { VaultCrypto.open("anderes Passwort".toCharArray(), data) }
        // copyOf leaves data intact for the later cases; raising the byte at index 9 by one must
        // fail like a wrong password, not as a format error.
        val salted = data.copyOf().also { it[9] = (it[9] + 1).toByte() }
        assertThrows(VaultCrypto.WrongPasswordException::class.java) { VaultCrypto.open(PASSWORD.toCharArray(), salted) }
        val notAVault = data.copyOf().also { it[0] = 0 }
        // Only clearing the first byte gives a FormatException with this exact message.
        assertEquals("Keine Vorsorge-Mappe", assertThrows(VaultCrypto.FormatException::class.java) { VaultCrypto.open(PASSWORD.toCharArray(), notAVault) }.message)
        val endless = data.copyOf().also { it[5] = 0x7f }
        assertThrows(VaultCrypto.FormatException::class.java) { VaultCrypto.open(PASSWORD.toCharArray(), endless) }
    }

    @Test
    fun formatKeepsAnswersAndFormKeyAndRejectsDamage() {
        // The round trip must keep every field, answers and form key included, since the whole
        // entry is compared.
        val entry = Entry("1", Cat.KONTEN, "konto-giro", "", "Ordner", "DE00", "PIN 1234", Status.FILLED,
            mapOf("bank" to "Sparkasse", "online_password" to "geheim"), "konto-giro")
        val own = Entry("2", "unbekannt", null, "Tagesgeld", "", "", "", Status.OPEN)
        val bytes = VaultFormat.encode(Vault("Erika", mutableListOf(entry, own)))
        val back = VaultFormat.decode(bytes)
        assertEquals("Erika", back.owner)
        assertEquals(entry, back.entries[0])
        assertEquals(Cat.SONSTIGES, back.entries[1].category)
        // Decoding refuses both one extra trailing byte and one missing byte, so decoding needs
        // the exact length.
        assertThrows(IOException::class.java) { VaultFormat.decode(bytes + 0) }
        assertThrows(IOException::class.java) { VaultFormat.decode(bytes.copyOf(bytes.size - 1)) }
        // An answer key made of one space makes encode throw instead of writing.
        assertThrows(IOException::class.java) { VaultFormat.encode(Vault("", mutableListOf(entry.copy(answers = mapOf(" " to "x"))))) }
        // Bytes from Vault.encode must still decode through VaultFormat.decode.
        val legacy = Vault("Erika", mutableListOf(own)).encode()
        assertEquals("Tagesgeld", VaultFormat.decode(legacy).entries[0].title)
    }

    @Test
    fun storeKeepsTheLastVersionAsBackupAndChangePasswordRemovesIt() {
        val dir = Files.createTempDirectory("mappe").toFile()
        val store = Store(dir)
        // Store takes raw bytes; these only start with VaultCrypto.MAGIC and are never encrypted.
        val first = VaultCrypto.MAGIC + byteArrayOf(1)
        val second = VaultCrypto.MAGIC + byteArrayOf(2)
        store.write(first)
        // After a single write there is nothing to back up yet.
        assertNull(store.readBackup())
        store.write(second)
        assertArrayEquals(second, store.read())
        // The second write moved the first contents into the backup.
        assertArrayEquals(first, store.readBackup())
        // changePassword takes the contents it expects on disk and refuses when they no longer
        // match.
        assertThrows(Store.VaultChangedDuringRotation::class.java) { store.changePassword(first, byteArrayOf(3)) }
        store.changePassword(second, VaultCrypto.MAGIC + byteArrayOf(3))
        assertNull(store.readBackup())
        // After the change, only the main file remains.
        assertEquals(listOf("mappe.dwvm"), store.files().map { it.name })
        assertTrue(store.delete())
        assertTrue(store.files().isEmpty())
        // Store.delete has already emptied the directory, so this call can remove it.
        dir.delete()
    }
}
