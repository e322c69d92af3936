package de.welranex.vorsorge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import de.welranex.vorsorge.stubs.ShadowPdfDocument
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrintTest {
    private fun print(app: Activity, mask: Boolean): String {
        app.click("Als PDF drucken")
        if (!mask) app.click("Passwörter und PINs maskieren")
        app.click("PDF speichern")
        val pick = shadowOf(app).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        assertEquals("application/pdf", pick.intent.type)
        val target = File(app.filesDir, "druck-$mask.pdf")
        shadowOf(app).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        assertTrue(app.texts().contains("PDF gespeichert."))
        app.click("Zurück")
        return Loader.loadPDF(target).use { PDFTextStripper().getText(it) }
    }

    @Test
    fun printsTheVaultWithPasswordsMaskedOrNot() {
        val app = launch().get()
        app.create()
        app.click("Konten und Verträge")
        app.click("Girokonten")
        app.type("Anmeldename für Online-Banking", "erika.muster")
        app.type("Passwort für Online-Banking", "Geheim-4711")
        app.type("Hinweise", "PIN 1234")
        app.click("ausgefüllt")
        app.click("Speichern")
        app.click("Zurück")

        val masked = print(app, mask = true)
        assertTrue(masked.contains("Girokonten"))
        assertTrue(masked.contains("Anmeldename für Online-Banking: erika.muster"))
        assertTrue(masked.contains("Hinweise: PIN: ***"))
        assertFalse(masked.contains("1234"))
        val plain = print(app, mask = false)
        assertTrue(plain.contains("Hinweise: PIN 1234"))
        assertFalse(masked.contains("Geheim-4711") || plain.contains("Geheim-4711"))
    }
}
