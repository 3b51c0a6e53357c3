/*
 * A test used as a launcher: it opens the tab screen through openScreen with millis of 5000, shows
 * tab 0 and waits a second, then prints every text in the window and saves a PNG of it.
 * GraphicsMode NATIVE makes draw produce real pixels, and the qualifiers fix the screen at 400 by
 * 720 dp.
 */
package net.velrotor.android.incheonBus

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.robolectric.RuntimeEnvironment
import java.io.File
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.openScreen
import net.velrotor.android.koreabus.textsIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode

/**
 * The older screens' start (README): with the replacement for the servers running, opens
 * CustomTabActivity by an explicit intent with its main tab, prints the texts on screen and writes
 * target/legacy-main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w400dp-h720dp")
class LegacyStart {
    @Test
    fun start() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CustomTabActivity::class.java)
        val activity = openScreen(CustomTabActivity::class.java, intent, millis = 5000)
        showTab(activity, 0)
        // A fixed pause so the tab's content can load before the screen is read.
        Thread.sleep(1000)
        onMainThread {
            val screen = activity.window.decorView
            textsIn(screen).forEach(::println)
            // Sized to the decor view so the picture covers the whole window; the quality of 100
            // has no effect on PNG, which is lossless.
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target/legacy-main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("written: target/legacy-main-screen.png")
    }
}
