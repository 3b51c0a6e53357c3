package net.velrotor.android.koreabus

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import net.velrotor.android.koreabus.manager.DatabaseManager
import net.velrotor.koreabusappcore.model.BusStop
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

/** Waits (up to [millis]) until [condition] holds, and says whether it does. */
fun waitFor(millis: Long = 30000, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        if (runCatching(condition).getOrDefault(false)) return true
        Thread.sleep(100)
    }
    return false
}

/** The stop the app database holds under [name] in area [areaCode], once the database is installed. */
fun stopNamed(name: String, areaCode: Int = 1): BusStop {
    waitFor { DatabaseManager.instance!!.searchBusStops(name, listOf(areaCode)).isNotEmpty() }
    return DatabaseManager.instance!!.searchBusStops(name, listOf(areaCode)).first().item as BusStop
}

/** Picks [title] in the popup menu shown last (must run on the main thread). */
fun pickInPopupMenu(title: String) {
    val content = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
    val menu = content as? android.widget.ListView ?: (content as ViewGroup).getChildAt(0) as android.widget.ListView
    menu.performItemClick(null, (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == title }, 0)
}

/** The app database once the start-up has installed and indexed it (indexing closes the database opened before it). */
fun indexedDatabase(): DatabaseManager {
    waitFor { org.robolectric.RuntimeEnvironment.getApplication().getDir("db", 0).list()!!.any { it.endsWith(".indexed") } }
    Thread.sleep(500)
    return DatabaseManager.instance!!
}
