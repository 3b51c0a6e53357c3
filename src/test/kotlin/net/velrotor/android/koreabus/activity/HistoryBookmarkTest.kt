/*
 * Drives the main screen's history and bookmark lists. Items are added either by opening their
 * info screens and confirming the bookmark dialog, or directly through BookmarkManager. The lists
 * come from the pager adapter of MainFragment's historyBookmarkFragment, and their rows are the
 * ItemView children of each ListView. Menus are opened by calling the list's long-click listener
 * directly and then picking a popup entry. Many steps wait a fixed 500 ms or more before reading
 * the lists again, and the @Before method clears history and bookmarks so each test starts empty.
 */
package net.velrotor.android.koreabus.activity

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.manager.BookmarkFilterType
import net.velrotor.android.koreabus.manager.BookmarkManager
import net.velrotor.android.koreabus.manager.Configuration
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.openScreen
import net.velrotor.android.koreabus.pickInPopupMenu
import net.velrotor.android.koreabus.indexedDatabase
import net.velrotor.android.koreabus.textsIn
import net.velrotor.android.koreabus.utility.putItemExtra
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.BusStopRouteArrival
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.koreabus.model.Area
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import replacement.DataSet

/** The main screen's history and bookmarks, edited as a user does (MainFragment, HistoryBookmarkFragment, ItemListFragment). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class HistoryBookmarkTest {
    @Before
    fun startEmpty() = onMainThread {
        BookmarkManager.removeAllHistory()
        // toList copies the bookmarks first, so the deletes never change the list being looped
        // over.
        BookmarkManager.itemsFor(Configuration.Key.BOOKMARK).toList().forEach { BookmarkManager.delete(Configuration.Key.BOOKMARK, it) }
    }

    @Test
    fun openedItemsAreKeptAndBookmarksRenamedReorderedAndDeleted() {
        val stop = stop("서창")
        val route = route("113")
        // Opens the stop screen, then the route screen, each with its item as an extra, and
        // bookmarks each through its dialog; opening them also puts them in the history.
        for ((screen, item) in listOf(BusStopInfoActivity::class.java to stop, RouteInfoActivity::class.java to route)) {
            val info = openScreen(screen, Intent(RuntimeEnvironment.getApplication(), screen).apply { putItemExtra(item) })
            onMainThread { info.findViewById<View>(R.id.bookmarkButton).performClick() }
            onMainThread { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        }
        val main = openScreen(MainActivity::class.java)
        val lists = lists(main)
        // The route, opened second, is listed first in both lists.
        assertEquals(listOf("113", "서창동주민센터"), rows(lists.historyFragment))
        assertEquals(listOf("113", "서창동주민센터"), rows(lists.bookmarkFragment))
        // Tapping the first history row starts a screen whose ITEM_JSON_STRING extra decodes back
        // to route 113.
        onMainThread { lists.historyFragment.view!!.findViewById<ListView>(R.id.listView).let { it.performItemClick(itemRows(it)[0], 0, 0L) } }
        assertEquals("113", KoreaBusApplication.itemFrom(shadowOf(main).nextStartedActivity.getStringExtra("ITEM_JSON_STRING")!!)!!.title)

        menu(lists.bookmarkFragment, 1, main.getString(R.string.rename))
        onMainThread {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.editText)!!.setText("집 앞")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        Thread.sleep(500)
        assertEquals(listOf("113", "집 앞"), rows(lists.bookmarkFragment))

        menu(lists.bookmarkFragment, 0, main.getString(R.string.reorder))
        onMainThread {
            val list = lists.bookmarkFragment.view!!.findViewById<ListView>(R.id.listView)
            // from is the second row (집 앞) and to is the first row, so the drag moves 집 앞 to the
            // top.
            val (from, to) = itemRows(list).let { it[1] to it[0] }
            val time = SystemClock.uptimeMillis()
            for ((action, row) in listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to))
                // Down, move and up all share one timestamp, at x 10 and at the vertical middle of
                // the given row.
                list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 10f, (row.top + row.bottom) / 2f, 0))
        }
        Thread.sleep(500)
        assertEquals(listOf("집 앞", "113"), rows(lists.bookmarkFragment))
        // The new order must also be stored in BookmarkManager, not only shown in the list.
        assertEquals(listOf("집 앞", "113"), BookmarkManager.itemsFor(Configuration.Key.BOOKMARK).map { it.title })

        // After the reorder, index 1 is 113, and index 0 of the history is also 113, so only 집 앞
        // and 서창동주민센터 are left.
        menu(lists.bookmarkFragment, 1, main.getString(R.string.delete))
        menu(lists.historyFragment, 0, main.getString(R.string.delete))
        Thread.sleep(500)
        assertEquals(listOf("집 앞"), rows(lists.bookmarkFragment))
        assertEquals(listOf("서창동주민센터"), rows(lists.historyFragment))
    }

    @Test
    fun bookmarksAreFilteredByType() {
        val stop = stop("서창")
        val route = route("113")
        // Bookmarks a route, a stop and an arrival that pairs the two, so each filter type has one
        // entry.
        onMainThread { listOf(route, stop, BusStopRouteArrival(stop, route)).forEach { BookmarkManager.addToBookmark(it, null) } }
        val main = openScreen(MainActivity::class.java)
        val lists = lists(main)
        onMainThread { lists.bookmarkFragment.view!!.findViewById<View>(R.id.filterButton).performClick() }
        // Clicks entry 1 of the filter dialog's list, which the assertions below expect to be the
        // bus stop filter.
        onMainThread { (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(null, 1, 1L) } }
        Thread.sleep(500)
        assertEquals(listOf("서창동주민센터"), rows(lists.bookmarkFragment))
        assertEquals(BookmarkFilterType.BUS_STOP, BookmarkFilterType.selectedType)
        assertEquals(main.getString(R.string.filter_bus_stop), onMainThread { main.findViewById<Button>(R.id.filterButton).text })
    }

    @Test
    fun aTappedArrivalRowRefreshesFromTheServer() {
        val stop = stop("서창")
        val route = route("1")
        onMainThread { BookmarkManager.addToBookmark(BusStopRouteArrival(stop, route), null) }
        val main = openScreen(MainActivity::class.java)
        val lists = lists(main)
        val list = lists.bookmarkFragment.view!!.findViewById<ListView>(R.id.listView)
        // An arrival bookmark that is not yet loaded shows this placeholder.
        assertTrue(onMainThread { textsIn(list) }.contains("클릭하여 도착정보 조회"))
        onMainThread { list.performItemClick(itemRows(list)[0], 1, 0L) }
        Thread.sleep(3000)
        // Reads the arrival the replacement DataSet serves for route 1 at that Incheon stop;
        // single fails unless exactly one matches.
        val served = DataSet.area("INCHEON").let { area -> area.arrivalsAt(area.stop("164000101")!!).single { it.route.name == "1" } }
        val texts = onMainThread { textsIn(list) }.joinToString()
        // The bus position is an index into the route's stop list, so its name comes from looking
        // that stop up in the data set.
        val position = DataSet.area("INCHEON").stop(served.route.stops[served.bus.at])!!.name
        // The row must show the served stop count and current position, which proves the tap
        // fetched fresh data.
        assertTrue(texts, "남은정류소: ${served.stopCount}개" in texts && "현위치: $position" in texts)
    }

    @Test
    @LooperMode(LooperMode.Mode.PAUSED)
    fun theWelcomeLetsTheMainThreadRestUntilTheFirstHistory() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first idle settles the welcome screen; the second lets the history change reach the
        // views before the check.
        shadowOf(Looper.getMainLooper()).idle()
        BookmarkManager.addToHistory(BusStop.createInstance(Area.INCHEON).apply { bstopId = "1"; bstopNm = "새 정류소" })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(textsIn(main.window.decorView).contains("새 정류소"))
    }

    /**
     * The cast throws if the first search hit is not a BusStop; route() casts the same way to
     * Route.
     */
    private fun stop(name: String) = indexedDatabase().searchBusStops(name, listOf(1)).first().item as BusStop
    private fun route(name: String) = indexedDatabase().searchRoutes(name, listOf(1)).first().item as Route

    /**
     * The pager adapter exposes both lists, historyFragment and bookmarkFragment.
     */
    private fun lists(main: MainActivity) = (main.supportFragmentManager.findFragmentByTag("mainFragment") as MainFragment).historyBookmarkFragment.pagerAdapter

    /**
     * Only ItemView children count as rows, so other children of the list are skipped.
     */
    private fun itemRows(list: ViewGroup) = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<ItemView>()

    /** The titles of the rows a list shows. */
    private fun rows(list: ItemListFragment) = onMainThread { itemRows(list.view!!.findViewById(R.id.listView)).map { textsIn(it).first() } }

    /** Long-presses the row at [index] and picks [title] in the menu that opens. */
    private fun menu(list: ItemListFragment, index: Int, title: String) = onMainThread {
        val listView = list.view!!.findViewById<ListView>(R.id.listView)
        val row = itemRows(listView)[index]
        // Calls the long-click listener directly, with the row's adapter position from
        // getPositionForView and id 0.
        listView.onItemLongClickListener.onItemLongClick(listView, row, listView.getPositionForView(row), 0)
        pickInPopupMenu(title)
    }
}
