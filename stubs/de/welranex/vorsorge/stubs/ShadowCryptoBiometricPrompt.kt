/*
 * Stand-in for what the device's biometric service hands back: on success a device returns the
 * CryptoObject that the prompt was given, now unlocked, while Robolectric's ShadowBiometricPrompt
 * answers without it. This shadow keeps Robolectric's prompt (tests still answer it with
 * ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully / ...WithError) and only puts the
 * CryptoObject back into a successful result. The start and the tests register it with
 * @Config(shadows = [ShadowCryptoBiometricPrompt::class]).
 */
package de.welranex.vorsorge.stubs

import android.hardware.biometrics.BiometricPrompt
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult
import android.hardware.biometrics.BiometricPrompt.CryptoObject
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(value = BiometricPrompt::class, minSdk = 28, isInAndroidSdk = false)
class ShadowCryptoBiometricPrompt : ShadowBiometricPrompt() {
    @Implementation
    override fun authenticate(
        crypto: CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: AuthenticationCallback,
    ) {
        super.authenticate(crypto, cancel, executor, object : AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: AuthenticationResult) =
                callback.onAuthenticationSucceeded(
                    ReflectionHelpers.callConstructor(
                        AuthenticationResult::class.java,
                        ClassParameter.from(CryptoObject::class.java, crypto),
                        ClassParameter.from(Int::class.javaPrimitiveType, result.authenticationType),
                    ),
                )

            override fun onAuthenticationError(code: Int, message: CharSequence?) =
                callback.onAuthenticationError(code, message)

            override fun onAuthenticationFailed() = callback.onAuthenticationFailed()
        })
    }
}
