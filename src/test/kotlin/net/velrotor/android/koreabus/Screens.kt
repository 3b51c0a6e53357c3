package net.velrotor.android.koreabus

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Robolectric

/*
 * Screens as the app runs them: the main looper turns on its own thread (LooperMode
 * INSTRUMENTATION_TEST), as on a device, while the test waits for the screens' loading.
 */

fun <T> onMainThread(block: () -> T): T {
    var result: Result<T>? = null
    InstrumentationRegistry.getInstrumentation().runOnMainSync { result = runCatching(block) }
    return result!!.getOrThrow()
}

/** Opens the activity with [intent] and gives its loading [millis] to finish. */
fun <T : Activity> openScreen(activityClass: Class<T>, intent: Intent? = null, millis: Long = 3000): T {
    val activity = onMainThread { Robolectric.buildActivity(activityClass, intent).setup().get() }
    Thread.sleep(millis)
    return activity
}

/** The texts shown in [view], in layout order. */
fun textsIn(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { textsIn(view.getChildAt(it)) }
    else -> emptyList()
}
