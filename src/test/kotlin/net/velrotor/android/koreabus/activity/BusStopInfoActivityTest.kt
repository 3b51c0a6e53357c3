/*
 * Opens the stop screen for 부평역 as route 10's screen would and compares every text in its item
 * list. The list shows the map's full-screen button first, then three route rows, each followed by
 * an arrival line and a 더보기 button. Only the route the screen came from is highlighted, and the
 * header's map highlights the stop. The test then clicks the second route row and expects it to
 * refresh and settle with the same texts. The run uses a 400dp by 1000dp configuration.
 */
package net.velrotor.android.koreabus.activity

import android.widget.ListView
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.manager.DatabaseManager
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.openScreen
import net.velrotor.android.koreabus.textsIn
import net.velrotor.kotlin.koreabus.model.Area
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w400dp-h1000dp")
class BusStopInfoActivityTest {
    @Test
    fun busStopScreenShowsTheArrivalsOfItsRoutesUnderItsMapAndRefreshesOneRoute() {
        // Waits a fixed three seconds before DatabaseManager.instance is read with !!, which
        // throws if it is still null.
        Thread.sleep(3000)
        // The route screen of route 10 opens the stop 부평역.
        val intent = onMainThread {
            val database = DatabaseManager.instance!!
            // Both searches are limited to the Incheon area's code, and each takes its first hit.
            val codes = listOf(Area.INCHEON.code)
            KoreaBusApplication.startActivityFor(database.searchBusStops("부평역", codes).first().item,
                database.searchRoutes("10", codes).first().item)
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        val activity = openScreen(BusStopInfoActivity::class.java, intent, 5000)
        val list = activity.itemListFragment
        // the map of the stop (its full-screen button), then the routes: the one it came from first
        fun arrival(minutes: Int, stops: Int, at: String) =
            listOf("도착예정: 약 ${minutes}분 후, 남은정류소: ${stops}개, 현위치: $at, 방면: 송도 방면", "더보기")
        // Rows per route are name, type, arrival line and 더보기; for example, route 10 is expected
        // about 4 minutes away with 2 stops left, its bus at 서창동주민센터.
        val rows = listOf("크게 보기", "10", "좌석") + arrival(4, 2, "서창동주민센터") +
            listOf("1", "좌석") + arrival(2, 1, "인천터미널") + listOf("113", "지선") + arrival(2, 1, "인천터미널")
        assertEquals(rows, onMainThread { textsIn(list.requireView()) })
        // Only the first route, the one the screen was opened from, is highlighted.
        assertEquals(listOf(true, false, false), list.items.map { it.isHighlighted })
        val header = activity.supportFragmentManager.findFragmentByTag("headerFragment") as BusStopInfoHeaderFragment
        assertEquals("부평역", header.mapFragment.highlightedBusStop?.title)

        val route1 = list.items[1]
        onMainThread { list.requireView().findViewById<ListView>(net.velrotor.android.incheonBus.R.id.listView).run {
            // List positions count the header views first, so headerViewsCount + 1 is the second
            // route row, the same item as list.items[1].
            performItemClick(null, headerViewsCount + 1, 0L) } }
        // refreshing must be true right after the click and false two seconds later.
        assertEquals(true, route1.refreshing)
        Thread.sleep(2000)
        assertEquals(false, route1.refreshing)
        assertEquals(rows, onMainThread { textsIn(list.requireView()) })
    }
}
