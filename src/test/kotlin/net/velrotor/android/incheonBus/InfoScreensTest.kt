/*
 * Robolectric tests that open the bus stop, route and arrival dialog screens with the intents the
 * app uses and check what their lists and headers show, the history they record and the ongoing
 * notification that a held arrival creates. indexedDatabase runs before each test. Lists are read
 * through rowTexts, which waits until a list holds the expected number of item rows and then reads
 * their texts on the main thread.
 */
package net.velrotor.android.incheonBus

import android.app.Notification
import net.velrotor.android.koreabus.indexedDatabase
import android.app.NotificationManager
import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import net.velrotor.android.koreabus.manager.DatabaseManager
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.openScreen
import net.velrotor.android.koreabus.textsIn
import net.velrotor.android.koreabus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog

/** The texts of each row that [list] shows (headers and footers excluded), once it holds [count] rows. */
private fun rowTexts(list: ListView, count: Int): List<List<String>> {
    // Waits until the adapter, less headers and footers, counts exactly count item rows and the
    // list shows some text; fails if waitFor returns false.
    assertTrue(waitFor { onMainThread { list.adapter.count - list.headerViewsCount - list.footerViewsCount == count && textsIn(list).isNotEmpty() } })
    // Keeps only the visible children whose adapter position, firstVisiblePosition plus the child
    // index, is an item row: with one header and three items on screen, children 1 to 3.
    return onMainThread { (0 until list.childCount).filter { list.firstVisiblePosition + it in list.headerViewsCount until list.adapter.count - list.footerViewsCount }.map { textsIn(list.getChildAt(it)) } }
}

/** The older bus stop, route and arrival screens and the notification bar, as the app opens them, against the replacement servers. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class InfoScreensTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Area 1 with the stop's full and short ids; both stop-screen tests reuse this intent.
     */
    private val bupyeong get() = Intent(context, BusStopInfoActivity::class.java).putExtra("area", 1).putExtra("bstopId", "164000103").putExtra("shortBstopId", "42103")

    @Before
    fun databaseInstalled() {
        indexedDatabase()
    }

    @Test
    fun busStopScreenShowsTheStopAndItsRoutesWithArrivals() {
        val screen = openScreen(BusStopInfoActivity::class.java, bupyeong, 0)
        val list = screen.findViewById<ListView>(R.id.listView)
        val rows = rowTexts(list, 3)
        // Child 0 is the header row; the part before a comma in each of its first two texts gives
        // the stop name and the short id.
        assertEquals(listOf("부평역", "42103"), onMainThread { textsIn(list.getChildAt(0)).take(2).map { it.substringBefore(",") } })
        // Route numbers are the first text of each item row, in the order the list shows them.
        assertEquals(listOf("1", "10"), rows.map { it[0] })
        // The last text of a row holds the bus position; on failure the message prints all rows.
        assertTrue(rows.toString(), rows[0].last().contains("현위치: 인천터미널") && rows[1].last().contains("현위치: 서창동주민센터"))
        // Opening the screen is enough to record the stop in the stop history.
        assertEquals(listOf("부평역"), HistoryManager.loadStops(context, "historyBusStops").map { it.name })

        // Position 1 is the first route row, after the header at 0.
        onMainThread { list.performItemClick(list.getChildAt(1), 1, 0) }
        val route = shadowOf(screen).nextStartedActivity
        // The route screen is started with the route id and the stop it should focus on.
        assertEquals(listOf(RouteInfoActivity::class.java.name, "165000001", "164000103"), listOf(route.component!!.className, route.getStringExtra("routeId"), route.getStringExtra("focusedBstopId")))
    }

    @Test
    fun routeScreenShowsTheRouteAndItsStopsWithBusesFocusedOnTheStop() {
        val intent = Intent(context, RouteInfoActivity::class.java).putExtra("area", 1).putExtra("routeId", "165000001")
            .putExtra("focusedBstopId", "164000103").putExtra("focusedShortBstopId", "42103")
        val screen = openScreen(RouteInfoActivity::class.java, intent, 0)
        val rows = rowTexts(screen.findViewById(R.id.listView), 4)
        assertEquals(listOf("송도", "서창동주민센터", "인천터미널", "부평역"), rows.map { it[0] })
        // True where a row's last text names that bus, so it sits at the first and third stops.
        assertEquals(listOf(true, false, true, false), rows.map { it.last().contains("인천70바100") })
        // The title and subtitle are read from the activity's headerView on the main thread, not
        // from the list.
        val header = onMainThread { listOf(R.id.textViewTitle, R.id.textViewSubTitle).map { screen.headerView.findViewById<TextView>(it).text.toString() } }
        assertEquals("1", header[0])
        assertTrue(header[1], header[1].contains("05:30"))
        // Opening the route screen records the route in the route history under its number.
        assertEquals(listOf("1"), HistoryManager.loadRoutes(context, "historyRoutes").map { it.name })
    }

    @Test
    fun yeongcheonRouteScreenShowsTheTimesAndIntervalOfItsDatabaseRoute() {
        val screen = openScreen(RouteInfoActivity::class.java, Intent(context, RouteInfoActivity::class.java).putExtra("area", 74).putExtra("routeId", "7210001"), 0)
        // Waits for the subtitle to show the route's running times and interval as two lines.
        assertTrue(waitFor { onMainThread { screen.headerView.findViewById<TextView>(R.id.textViewSubTitle).text.toString() }.contains("운행시간: 05:30 ~ 23:00\n배차간격: 12 ~ 12") })
    }

    @Test
    fun arrivalHeldOnTheStopScreenGoesToTheNotificationBarWhichOpensItsDialog() {
        val screen = openScreen(BusStopInfoActivity::class.java, bupyeong, 0)
        val list = screen.findViewById<ListView>(R.id.listView)
        // Called only to wait for the three rows; its result is not needed.
        rowTexts(list, 3)
        onMainThread {
            // Holding the first route row opens a dialog; choosing its item 1 sends the arrival to
            // the notification bar.
            list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(1), 1, 0)
            ShadowAlertDialog.getLatestAlertDialog().let { shadowOf(it).clickOnItem(1) }
        }
        val notifications = shadowOf(screen.getSystemService(NotificationManager::class.java))
        assertTrue(waitFor { notifications.allNotifications.isNotEmpty() })
        // Exactly one notification is expected; single fails otherwise.
        val notification = notifications.allNotifications.single()
        assertEquals("ARRIVAL_INFO", notification.channelId)
        assertEquals("1  - 부평역 도착 정보를 조회", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The ongoing flag keeps the notification from being swiped away.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // The notification's content intent targets the dialog screen, which is then opened with
        // that same intent.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ArrivalInfoDialogActivity::class.java.name, intent.component!!.className)
        val dialog = openScreen(ArrivalInfoDialogActivity::class.java, intent, 0)
        // The dialog's list is taken as the first child of the content view, with no id lookup.
        val dialogList = dialog.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        assertTrue(waitFor { onMainThread { textsIn(dialogList).any { it.contains("현위치: 인천터미널") } } })
        // The first text is the title, the stop followed by the route.
        assertEquals("부평역 - 1", onMainThread { textsIn(dialogList).first() })

        // Clicking the dialog's row 1 both clears the notification and closes the dialog.
        onMainThread { dialogList.performItemClick(dialogList.getChildAt(1), 1, 0) }
        assertTrue(notifications.allNotifications.isEmpty() && dialog.isFinishing)
    }
}
