/*
 * Two top-level helpers open the stop screen that the app starts for a named stop and pick an
 * entry in its first route row's menu. Other test files reuse pickInFirstRowMenu. The test adds
 * the first route's arrival to the notification bar and checks the single notification's channel
 * and title. It then follows the notification's content intent to ArrivalInfoActivity, expects the
 * served arrival there, and expects the remove button to clear every notification.
 */
package net.velrotor.android.koreabus.activity

import android.app.NotificationManager
import android.view.View
import android.widget.ListView
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.openScreen
import net.velrotor.android.koreabus.pickInPopupMenu
import net.velrotor.android.koreabus.stopNamed
import net.velrotor.android.koreabus.textsIn
import net.velrotor.android.koreabus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/** Opens the bus stop screen that the app opens for the stop [stopName]. */
fun openStopScreen(stopName: String, millis: Long = 3000): BusStopInfoActivity {
    val stop = stopNamed(stopName)
    // Under Robolectric, startActivityFor only records the intent; the next line takes it from the
    // shadow application and opens it.
    onMainThread { KoreaBusApplication.startActivityFor(stop) }
    return openScreen(BusStopInfoActivity::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity, millis)
}

/** Opens the bus stop screen of [stopName] and picks [menuTitle] in its first route row's menu. */
fun pickInFirstRowMenu(stopName: String, menuTitle: Int): BusStopInfoActivity {
    val screen = openStopScreen(stopName, 1000)
    val list = screen.itemListFragment.view!!.findViewById<ListView>(R.id.listView)
    // Waits until the list holds a child beyond its header views, that is, until a first route row
    // exists.
    waitFor { onMainThread { list.childCount > list.headerViewsCount } }
    onMainThread {
        // Children before headerViewsCount are headers, so this index is the first route row.
        list.getChildAt(list.headerViewsCount).findViewById<View>(R.id.moreMenuButton).performClick()
        pickInPopupMenu(screen.getString(menuTitle))
    }
    return screen
}

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ArrivalNotificationTest {
    @Test
    fun anArrivalAddedToTheBarOpensItsScreenWithTheServedArrivalWhichRemovesIt() {
        val screen = pickInFirstRowMenu("서창동주민센터", R.string.add_arrival_info_to_notification_bar)
        val notifications = shadowOf(screen.getSystemService(NotificationManager::class.java))
        // single() fails unless exactly one notification was posted.
        val notification = notifications.allNotifications.single()
        assertEquals("ARRIVAL_INFO", notification.channelId)
        // "android.title" is the key under which a notification keeps its title.
        val title = notification.extras.getCharSequence("android.title").toString()
        assertTrue(title, title.contains("서창동주민센터"))

        val intent = shadowOf(notification.contentIntent).savedIntent
        // Checks that the intent resolves to ArrivalInfoActivity before opening it.
        assertEquals(ArrivalInfoActivity::class.java.name, screen.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val arrivalScreen = openScreen(ArrivalInfoActivity::class.java, intent)
        val texts = onMainThread { textsIn(arrivalScreen.window.decorView) }
        assertEquals(title, texts.first())
        assertTrue(texts.toString(), texts.any { it.contains("현위치: 송도") })

        onMainThread { arrivalScreen.findViewById<View>(R.id.removeButton).performClick() }
        // There is no wait here, so the notification must be gone as soon as the click returns.
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
