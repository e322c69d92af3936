/*
 * Starts the app in Robolectric as the launcher does, prints the texts on its first screen and
 * saves a screenshot as target/start.png. Not part of the test command; run it with
 *   mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package de.welranex.vorsorge

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import android.widget.TextView
import de.welranex.vorsorge.stubs.ShadowCryptoBiometricPrompt
import de.welranex.vorsorge.stubs.ShadowPdfDocument
import de.welranex.vorsorge.stubs.StubKeyStoreProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class, ShadowCryptoBiometricPrompt::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        StubKeyStoreProvider.install()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        for (view in activity.views().filterIsInstance<TextView>()) {
            println(if (view is EditText) "[${view.hint}]" else view.text)
        }
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File("target/start.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bildschirmfoto: ${file.absolutePath}")
    }
}
