package net.velrotor.android.koreabus

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import net.velrotor.android.koreabus.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * The app's start (README): with the replacement for the servers running, Robolectric creates
 * KoreaBusApplication from the manifest, then this opens MainActivity, prints the texts on screen
 * and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w400dp-h720dp")
class AppStart {
    @Test
    fun start() {
        val activity = openScreen(MainActivity::class.java, millis = 5000)
        onMainThread {
            val screen = activity.window.decorView
            textsIn(screen).forEach(::println)
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("written: target/main-screen.png")
    }
}
