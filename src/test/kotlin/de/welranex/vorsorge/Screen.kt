/*
 * Builds MainActivity under Robolectric and works it only through what a user sees. Views are
 * found by their visible text or hint in a flattened copy of the window's view tree. create,
 * saveOwner and unlock chain typing and clicking into whole steps. Each click idles the main
 * looper, so whatever the click posted has run before the next helper looks at the screen.
 */
package de.welranex.vorsorge

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Test helpers: drive MainActivity through its views as a user would.
const val PASSWORD = "Lange Passphrase 2024"

fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

fun Activity.views(): List<View> {
    // Depth-first, parent before its children, starting at the decor view.
    fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
    return walk(window.decorView)
}

/**
 * Buttons are TextViews and so appear here; EditTexts are left out, so typed input never shows.
 */
fun Activity.texts(): String = views().filterIsInstance<TextView>().filter { it !is EditText }.joinToString("\n") { it.text }

/**
 * Matches the hint exactly and throws if no field has it.
 */
fun Activity.field(hint: String): EditText = views().filterIsInstance<EditText>().first { it.hint == hint }

fun Activity.type(hint: String, text: String) = field(hint).setText(text)

/** Clicks the button with this text, or the clickable row that shows it. */
fun Activity.click(text: String) {
    var view: View = views().filterIsInstance<Button>().firstOrNull { it.text == text }
        ?: views().filterIsInstance<TextView>().first { it.text == text }
    // A row's label is often not clickable itself, so the loop climbs to the nearest clickable
    // ancestor.
    while (!view.isClickable) view = view.parent as View
    view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.create(password: String = PASSWORD) {
    type("Passwort", password)
    // Both fields get the same text, so the passwords always match here.
    type("Passwort wiederholen", password)
    click("Mappe anlegen")
}

const val OWNER = "Name der Person, für die die Mappe ist"

fun Activity.saveOwner(name: String) {
    type(OWNER, name)
    click("Namen speichern")
}

fun Activity.unlock(password: String = PASSWORD) {
    type("Passwort", password)
    click("Entsperren")
}
