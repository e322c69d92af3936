/*
 * Keeps the vault's AES key wrapped by a non-exportable Android Keystore key that needs strong
 * biometric authentication for each use. Enrollment runs enrollmentCipher, a biometric prompt and
 * then save. Unlocking runs unlockCipher, a prompt and then open on the vault bytes. Both paths
 * share the blob (IV plus wrapped key) and the alias, and clear removes both together.
 */
package de.welranex.vorsorge

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import java.io.File
import java.io.IOException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec

// Biometrie wickelt den bereits abgeleiteten AES-Schlüssel mit einem nicht
// exportierbaren Android-Keystore-Schlüssel; gespeichert wird nur der
// gewickelte Schlüssel samt IV.
class BiometricVault(private val dir: File) {
    private val blob = File(dir, "biometric-key.bin")
    private val alias = "dw-vorsorge-biometric-v1"
    private val keystore get() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Needs API 28 or later and both the blob and the keystore key.
     */
    fun available(): Boolean =
        Build.VERSION.SDK_INT >= 28 && blob.isFile && keystore.containsAlias(alias)

    fun clear() {
        if (blob.exists() && !blob.delete()) Log.w("BiometricVault", "biometric blob deletion failed")
        runCatching { keystore.deleteEntry(alias) }
            .onFailure { Log.w("BiometricVault", "keystore deletion failed", it) }
    }

    fun enrollmentCipher(): Cipher {
        check(Build.VERSION.SDK_INT >= 28)
        // Drops any old key and blob so that a later save matches the new key.
        clear()
        val builder = KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        // From API 30, a timeout of 0 with strong biometrics means each use of the key needs its
        // own authentication. Older versions get the same with validity -1.
        if (Build.VERSION.SDK_INT >= 30) builder.setUserAuthenticationParameters(
            0, KeyProperties.AUTH_BIOMETRIC_STRONG)
        else @Suppress("DEPRECATION") builder.setUserAuthenticationValidityDurationSeconds(-1)
        val key = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(builder.build()) }.generateKey()
        // No IV is passed, so GCM generates one, and save writes it in front of the wrapped key.
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key)
        }
    }

    fun save(session: VaultCrypto.Session, cipher: Cipher) {
        val encoded = session.keySpec().encoded
        try {
            val wrapped = cipher.doFinal(encoded)
            val tmp = File(dir, "biometric-key.tmp")
            tmp.writeBytes(cipher.iv + wrapped)
            // The blob is written through a temp file, which is deleted if the rename fails.
            if (!tmp.renameTo(blob)) {
                tmp.delete(); throw IOException("Biometrie-Schlüssel konnte nicht gespeichert werden")
            }
        } finally {
            // The raw key copy is zeroed even if wrapping throws.
            encoded.fill(0)
        }
    }

    fun unlockCipher(): Cipher {
        val bytes = blob.readBytes()
        require(bytes.size == 12 + 32 + 16) { "Ungültiger Biometrie-Schlüssel" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keystore.getKey(alias, null),
            GCMParameterSpec(VaultCrypto.TAG_BITS, bytes.copyOfRange(0, VaultCrypto.IV_LEN)))
        return cipher
    }

    fun open(data: ByteArray, cipher: Cipher): Pair<VaultCrypto.Session, ByteArray> {
        val bytes = blob.readBytes()
        require(data.size >= VaultCrypto.MIN_FILE && bytes.size == 60)
        // Decrypts everything after the IV. GCM throws on a tampered blob or a wrong key.
        val rawKey = cipher.doFinal(bytes, VaultCrypto.IV_LEN, bytes.size - VaultCrypto.IV_LEN)
        require(rawKey.size == 32)
        // Reads the iteration count big-endian from bytes 5 to 8, e.g. 00 01 86 A0 gives 100000.
        // The salt runs from byte 9 up to HEADER_LEN.
        val iterations = ((data[5].toInt() and 0xff) shl 24) or ((data[6].toInt() and 0xff) shl 16) or
            ((data[7].toInt() and 0xff) shl 8) or (data[8].toInt() and 0xff)
        val salt = data.copyOfRange(9, VaultCrypto.HEADER_LEN)
        val session = VaultCrypto.Session(salt, iterations, rawKey)
        // If decryption fails, the session holding the raw key is destroyed before rethrowing. On
        // success the caller owns it.
        return try {
            session to VaultCrypto.decrypt(session, data)
        } catch (e: Exception) {
            session.destroy(); throw e
        }
    }
}
