package de.welranex.vorsorge

import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.security.keystore.KeyProperties
import de.welranex.vorsorge.stubs.ShadowCryptoBiometricPrompt
import de.welranex.vorsorge.stubs.StubKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCryptoBiometricPrompt::class])
class BiometricTest {
    @Before
    fun keystore() = StubKeyStoreProvider.install()

    private fun answer(success: Boolean) {
        if (success) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Abgebrochen")
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun enrolThenUnlockByThePromptAndAnErrorLeavesItLocked() {
        val app = launch().get()
        app.create()
        app.saveOwner("Erika Muster")
        app.click("Biometrie einschalten")
        answer(success = true)
        assertTrue(app.texts().contains("Biometrie ist eingeschaltet."))
        assertTrue(BiometricVault(app.filesDir).available())
        // A fingerprint, not only the device PIN, must release the key.
        val spec = StubKeyStoreProvider.specs.values.single()
        assertTrue(spec.userAuthenticationType and KeyProperties.AUTH_BIOMETRIC_STRONG != 0)

        val locked = launch().get()
        locked.click("Mit Biometrie entsperren")
        answer(success = false)
        assertTrue(locked.texts().contains("Mappe entsperren\nBiometrische Bestätigung abgebrochen"))
        locked.click("Mit Biometrie entsperren")
        answer(success = true)
        assertEquals("Erika Muster", locked.field(OWNER).text.toString())

        locked.click("Biometrie ausschalten")
        assertFalse(BiometricVault(app.filesDir).available())
    }

    @Test
    fun aSaveWhileOnWaitsForThePromptAndAnErrorSavesNothing() {
        val app = launch().get()
        app.create()
        app.click("Biometrie einschalten")
        answer(success = true)
        val before = Store(app.filesDir).read()
        app.saveOwner("Erika Muster")
        assertTrue(Store(app.filesDir).read().contentEquals(before))
        answer(success = false)
        assertTrue(app.texts().contains("nichts geändert"))
        assertTrue(Store(app.filesDir).read().contentEquals(before))
        app.click("Namen speichern")
        answer(success = true)
        assertTrue(app.texts().contains("Name gespeichert."))
        assertFalse(Store(app.filesDir).read().contentEquals(before))
    }
}
