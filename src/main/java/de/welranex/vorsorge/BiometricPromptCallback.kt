/*
 * Forwards BiometricPrompt results to two lambdas. A successful prompt hands over its
 * authenticated cipher, and an authentication error reaches onError.
 */
package de.welranex.vorsorge

import android.hardware.biometrics.BiometricPrompt
import android.util.Log
import javax.crypto.Cipher

// Reicht bei Erfolg den entsperrten Cipher weiter, sonst wird der Fehlerpfad aufgerufen.
class BiometricPromptCallback(
    private val onSuccess: (Cipher) -> Unit,
    private val onError: () -> Unit,
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // A success without a crypto object or cipher also goes to onError, so onSuccess always
        // gets a cipher.
        result.cryptoObject?.cipher?.let(onSuccess) ?: onError()
    }

    override fun onAuthenticationError(code: Int, message: CharSequence?) {
        Log.w("DwVorsorge", "biometric authentication: $code")
        onError()
    }
}
