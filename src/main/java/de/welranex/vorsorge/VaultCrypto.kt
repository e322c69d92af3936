/*
 * Encrypts and decrypts a byte payload under a password. PBKDF2-SHA256 turns the password and a
 * random salt into a 256-bit AES key held in a Session, and AES-GCM seals the payload. encrypt
 * writes a header of magic, version, iteration count and salt, feeds it as additional
 * authenticated data, then appends a fresh IV and the ciphertext with its tag. open range-checks
 * that header, derives the key and decrypts. decrypt alone requires the file's salt and iteration
 * count to match the session, and destroy zeroes a session's key.
 */
package de.welranex.vorsorge

import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Arrays

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Verschlüsselung der Vorsorge-Mappe.
 *
 * Format DWVM1: MAGIC(4) | VERSION(1) | ITERATIONS(4, Big-Endian) | SALT(16)
 *               | IV(12) | Schlüsseltext+AuthTag.
 * PBKDF2-SHA256, 600.000 Iterationen -> AES-256-GCM.
 */
object VaultCrypto {

    val MAGIC: ByteArray = byteArrayOf(0x44, 0x57, 0x56, 0x4D) // "DWVM"
    const val VERSION = 1
    const val SALT_LEN = 16
    const val IV_LEN = 12
    const val TAG_BITS = 128
    const val ITERATIONS = 600_000
    const val MIN_ITERATIONS = 100_000
    const val MAX_ITERATIONS = 5_000_000
    /**
     * 4 + 1 + 4 + 16 = 25 bytes: magic, version, iterations and salt, so the IV starts at offset
     * 25.
     */
    const val HEADER_LEN = 4 + 1 + 4 + SALT_LEN // bis IV
    /**
     * 25 + 12 + 16 = 53 bytes, the size of a file holding an empty plaintext.
     */
    const val MIN_FILE = HEADER_LEN + IV_LEN + TAG_BITS / 8
    const val MAX_FILE = 8 * 1024 * 1024 // 8 MiB

    /**
     * Also thrown for a salt or iteration mismatch and for any cipher failure, so callers cannot
     * tell these cases apart.
     */
    class WrongPasswordException : Exception("Passwort falsch oder Datei verändert")
    class FormatException(msg: String) : Exception(msg)

    /**
     * Abgeleiteter Schlüssel samt Salz und Wiederholungszahl;
     * destroy() überschreibt den Schlüssel mit Nullen.
     */
    class Session(
        val salt: ByteArray,
        val iterations: Int,
        private val key: ByteArray
    ) {
        fun keySpec(): SecretKeySpec = SecretKeySpec(key, "AES")
        /**
         * Zeroes the array that keySpec reads, so later keySpec calls build from a zeroed key.
         */
        fun destroy() = Arrays.fill(key, 0)
    }

    /**
     * Returns the 32-byte key. clearPassword wipes the spec's copy of the password even when
     * derivation throws; the caller's array is left as is.
     */
    fun deriveKey(password: CharArray, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(password, salt, iterations, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /** Frische Sitzung mit neuem Salz. */
    fun newSession(
        password: CharArray,
        iterations: Int = ITERATIONS,
        random: SecureRandom = SecureRandom()
    ): Session {
        // This is the same range checkFormat enforces, so a file written from this session can be
        // reopened.
        require(iterations in MIN_ITERATIONS..MAX_ITERATIONS) { "Wiederholungszahl außerhalb des erlaubten Bereichs" }
        val salt = ByteArray(SALT_LEN).also { random.nextBytes(it) }
        return Session(salt, iterations, deriveKey(password, salt, iterations))
    }

    private fun header(session: Session): ByteArray {
        val h = ByteArray(HEADER_LEN)
        System.arraycopy(MAGIC, 0, h, 0, 4)
        h[4] = VERSION.toByte()
        // Big-endian: 600000 = 0x000927C0 gives bytes 00 09 27 C0 at offsets 5 to 8.
        h[5] = (session.iterations ushr 24).toByte()
        h[6] = (session.iterations ushr 16).toByte()
        h[7] = (session.iterations ushr 8).toByte()
        h[8] = session.iterations.toByte()
        System.arraycopy(session.salt, 0, h, 9, SALT_LEN)
        return h
    }

    /** Verschlüsselt mit bestehender Sitzung (neues IV, gleicher Schlüssel). */
    fun encrypt(session: Session, plain: ByteArray, random: SecureRandom = SecureRandom()): ByteArray {
        val header = header(session)
        // A new random IV on each call lets one session key encrypt repeatedly, since GCM must not
        // reuse an IV under the same key.
        val iv = ByteArray(IV_LEN).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, session.keySpec(), GCMParameterSpec(TAG_BITS, iv))
        // Authenticating the header binds version, count and salt to the tag, so editing any of
        // them makes decryption fail.
        cipher.updateAAD(header)
        val ct = cipher.doFinal(plain)
        val out = ByteArray(HEADER_LEN + IV_LEN + ct.size)
        System.arraycopy(header, 0, out, 0, HEADER_LEN)
        System.arraycopy(iv, 0, out, HEADER_LEN, IV_LEN)
        System.arraycopy(ct, 0, out, HEADER_LEN + IV_LEN, ct.size)
        return out
    }

    /**
     * Masking each byte with 0xFF undoes sign extension before shifting, which reverses the
     * encoding in header.
     */
    private fun iterationsOf(data: ByteArray): Int =
        ((data[5].toInt() and 0xFF) shl 24) or
            ((data[6].toInt() and 0xFF) shl 16) or
            ((data[7].toInt() and 0xFF) shl 8) or
            (data[8].toInt() and 0xFF)

    /**
     * The size bounds are checked first so the fixed-offset reads below stay in range. Returns the
     * parsed iteration count.
     */
    private fun checkFormat(data: ByteArray): Int {
        if (data.size < MIN_FILE) throw FormatException("Datei zu kurz")
        if (data.size > MAX_FILE) throw FormatException("Datei zu groß")
        for (i in 0 until 4) if (data[i] != MAGIC[i]) throw FormatException("Keine Vorsorge-Mappe")
        if (data[4].toInt() != VERSION) throw FormatException("Unbekannte Dateiversion")
        val iterations = iterationsOf(data)
        if (iterations !in MIN_ITERATIONS..MAX_ITERATIONS) throw FormatException("Ungültige Wiederholungszahl")
        return iterations
    }

    /** Öffnet eine Mappe: leitet den Schlüssel ab und entschlüsselt. */
    fun open(password: CharArray, data: ByteArray): Pair<Session, ByteArray> {
        val iterations = checkFormat(data)
        val salt = data.copyOfRange(9, 9 + SALT_LEN)
        // Derivation runs before any tag check, so a wrong password still costs the full iteration
        // time.
        val session = Session(salt, iterations, deriveKey(password, salt, iterations))
        try {
            return session to decrypt(session, data)
        } catch (e: WrongPasswordException) {
            session.destroy()
            throw e
        }
    }

    /** Entschlüsselt mit bestehender Sitzung (Salz und Wiederholungen müssen passen). */
    fun decrypt(session: Session, data: ByteArray): ByteArray {
        checkFormat(data)
        // These are compared before decrypting, so a file saved under another salt is rejected
        // without running GCM.
        if (iterationsOf(data) != session.iterations ||
            !Arrays.equals(data.copyOfRange(9, 9 + SALT_LEN), session.salt)
        ) throw WrongPasswordException()
        val header = data.copyOfRange(0, HEADER_LEN)
        val iv = data.copyOfRange(HEADER_LEN, HEADER_LEN + IV_LEN)
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, session.keySpec(), GCMParameterSpec(TAG_BITS, iv))
            cipher.updateAAD(header)
            // Auth-Tag mitprüfen: wrong key / manipulated file -> AEADBadTagException
            cipher.doFinal(data, HEADER_LEN + IV_LEN, data.size - (HEADER_LEN + IV_LEN))
        } catch (e: GeneralSecurityException) {
            // Collapses every cipher failure, including a bad tag, into the same exception.
            throw WrongPasswordException()
        }
    }
}
