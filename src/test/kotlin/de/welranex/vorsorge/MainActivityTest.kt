package de.welranex.vorsorge

import android.app.AlertDialog
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun createRefusesWeakOrUnequalPasswordsThenStoresTheVault() {
        val app = launch().get()
        app.create("kurz")
        assertTrue(app.texts().contains("mindestens 10 Zeichen"))
        app.type("Passwort", PASSWORD)
        app.type("Passwort wiederholen", "$PASSWORD!")
        app.click("Mappe anlegen")
        assertTrue(app.texts().contains("stimmen nicht überein"))
        assertFalse(Store(app.filesDir).exists())
        app.create()
        assertTrue(app.texts().contains("Die Mappe wurde angelegt."))
        assertTrue(Store(app.filesDir).exists())
    }

    @Test
    fun unlockRefusesAWrongPasswordAndFallsBackToTheBackup() {
        val first = launch().get()
        first.create()
        first.saveOwner("Erika Muster")

        val wrong = launch().get()
        wrong.unlock("ganz anderes Passwort")
        assertTrue(wrong.texts().contains("Passwort falsch oder Datei verändert"))
        wrong.unlock()
        assertEquals("Erika Muster", wrong.field(OWNER).text.toString())

        val main = File(first.filesDir, "mappe.dwvm")
        main.writeBytes(main.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        val damaged = launch().get()
        damaged.unlock()
        assertTrue(damaged.texts().contains("die letzte Sicherung wurde geöffnet"))
        assertEquals("", damaged.field(OWNER).text.toString())
    }

    @Test
    fun overviewShowsOwnerProgressAndTheSixAreas() {
        val app = launch().get()
        app.create()
        assertTrue(app.texts().contains("0 von 31 Themen erledigt, 0 von 5 Bereichen vollständig"))
        for ((id, title) in Cat.all) {
            val area = app.views().filterIsInstance<Button>().first { it.text == title }
            assertEquals(Cat.accent(id), area.currentTextColor)
        }
        app.saveOwner("Erika Muster")
        val again = launch().get()
        again.unlock()
        assertEquals("Erika Muster", again.field(OWNER).text.toString())
    }

    @Test
    fun areaListsTemplatesWithHintAndStatusThenOwnEntries() {
        val app = launch().get()
        app.create()
        app.click("Wünsche")
        for (template in Templates.forCategory(Cat.WUENSCHE)) {
            assertTrue(app.texts().contains("${template.title}\n${template.hint}\noffen"))
        }
        app.click("Eigenen Eintrag hinzufügen")
        app.type("Titel", "Gedicht zur Trauerfeier")
        app.type("Was wünschen Sie sich?", "Rilke, Herbsttag")
        app.click("Speichern")
        assertTrue(app.texts().contains("Eigene Einträge\nGedicht zur Trauerfeier\noffen"))
    }

    @Test
    fun editShowsTheFormMarksChangesSavesAndDeletes() {
        val app = launch().get()
        app.create()
        app.click("Konten und Verträge")
        app.click("Girokonten")
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, app.field("Passwort für Online-Banking").inputType and InputType.TYPE_MASK_VARIATION)
        assertTrue(app.field("IBAN").inputType and InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS != 0)
        assertTrue(app.views().filterIsInstance<EditText>().none { it.hint == "Titel" })
        val dirty = app.views().filterIsInstance<ImageView>().first { it.contentDescription == "Ungespeicherte Änderungen" }
        assertEquals(View.INVISIBLE, dirty.visibility)
        app.type("Wo / bei wem", "Ordner im Arbeitszimmer")
        assertEquals(View.VISIBLE, dirty.visibility)
        app.type("Name der Bank", "Sparkasse Nord")
        app.click("ausgefüllt")
        app.click("Speichern")
        assertTrue(app.texts().contains("Girokonten\n${Templates.byKey("konto-giro")!!.hint}\nausgefüllt"))

        val again = launch().get()
        again.unlock()
        again.click("Konten und Verträge")
        again.click("Girokonten")
        assertEquals("Sparkasse Nord", again.field("Name der Bank").text.toString())
        assertEquals("Ordner im Arbeitszimmer", again.field("Wo / bei wem").text.toString())
        again.click("Eintrag löschen")
        assertTrue(again.texts().contains("Eintrag gelöscht.\nGirokonten\n${Templates.byKey("konto-giro")!!.hint}\noffen"))
    }

    @Test
    fun changePasswordLeavesOnlyTheNewPasswordAndNoBackup() {
        val app = launch().get()
        app.create()
        app.saveOwner("Erika Muster")
        app.click("Passwort ändern")
        app.type("Bisheriges Passwort", PASSWORD)
        app.type("Neues Passwort", "Neue lange Passphrase")
        app.type("Neues Passwort wiederholen", "Neue lange Passphrase")
        app.click("Neues Passwort speichern")
        assertTrue(app.texts().contains("Passwort geändert."))
        assertEquals(listOf("mappe.dwvm"), Store(app.filesDir).files().map { it.name })
        app.click("Sperren")
        app.unlock()
        assertTrue(app.texts().contains("Passwort falsch"))
        app.unlock("Neue lange Passphrase")
        assertEquals("Erika Muster", app.field(OWNER).text.toString())
    }

    @Test
    fun autoLockAfterTwoMinutesInTheBackground() {
        val controller = launch()
        controller.get().create()
        controller.pause().stop()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121))
        controller.start().resume()
        assertTrue(controller.get().texts().contains("automatisch gesperrt"))
    }

    @Test
    fun deleteTheVaultAfterConfirmation() {
        val app = launch().get()
        app.create()
        app.click("Mappe löschen")
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(app.texts().contains("Die Mappe wurde gelöscht."))
        assertTrue(Store(app.filesDir).files().isEmpty())
    }

    @Test
    fun helpShowsInstallationAndUsage() {
        val app = launch().get()
        app.create()
        app.click("Hilfe")
        assertTrue(app.texts().contains("Einrichtung"))
        assertTrue(app.texts().contains("Nutzung"))
    }
}
