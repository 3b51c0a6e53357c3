/*
 * Drives the tab screens under Robolectric while the main looper runs on its own thread. Each test
 * stores recent items or favourites through HistoryManager, opens CustomTabActivity and selects
 * one tab with showTab. It then reads the texts of the rows shown, or the class and extras of the
 * activity that a click starts. Stops and routes are built by reflection and load their details
 * after the start-up has produced an indexed database, so every test first waits for that file.
 */
package net.velrotor.android.incheonBus

import android.Manifest
import net.velrotor.android.koreabus.indexedDatabase
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import net.velrotor.android.incheonBus.model.BusRouteData
import net.velrotor.android.incheonBus.model.BusStopData
import net.velrotor.android.koreabus.manager.Configuration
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog
import replacement.DataSet

/** The older tab screens, opened in CustomTabActivity as the app hosts them. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w400dp-h720dp")
class TabScreensTest {
    /**
     * This is a getter, so every use returns the application that Robolectric made for the running
     * test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun databaseInstalled() {
        // This fails the test if no file ending in .indexed appears in the app's db directory
        // within waitFor's default 30 seconds.
        assertTrue(waitFor { context.getDir("db", 0).list()!!.any { it.endsWith(".indexed") } })
        Thread.sleep(500) // the app then reopens the database on the indexed file
        // The returned DatabaseManager is dropped here, so this call only adds indexedDatabase's
        // own wait and 500 ms sleep.
        indexedDatabase()
    }

    /**
     * This builds the stop class found at index 1 of AreaConfig.STOP_CLASSES through its
     * no-argument constructor. setContext and the short id must be set before loadInfo, after
     * which the tests read the stop's name.
     */
    private fun stop(shortId: String) = (AreaConfig.STOP_CLASSES[1].newInstance() as BusStopData).apply { setContext(context); setShortBstopId(shortId); loadInfo() }
    /**
     * This works like stop, with the route class at index 1 of AppConstants.busRouteClasses and a
     * route id in place of a short id.
     */
    private fun route(routeId: String) = (AppConstants.busRouteClasses[1].newInstance() as BusRouteData).apply { setContext(context); setRouteId(routeId); loadInfo() }

    /** Opens the tab host, then its tab [index]. */
    private fun openTab(index: Int) = showTab(openScreen(CustomTabActivity::class.java, Intent(context, CustomTabActivity::class.java), 1000), index)

    /**
     * Each row is the texts of one child of the list, so only the rows the ListView has laid out
     * are returned. Rows not yet built are missing, which is why callers sleep or poll first.
     */
    private fun rows(list: ListView) = onMainThread { (0 until list.childCount).map { textsIn(list.getChildAt(it)) } }

    /** The extras of the screen [activity] started last, with its class name. */
    private fun started(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity.let { i ->
        listOf(i.component!!.className.substringAfterLast('.')) + i.extras!!.keySet().sorted().map { "$it=${i.extras!!.get(it)}" }
    }

    @Test
    fun mainTabShowsRecentItemsAndOpensThem() {
        // Passing false stores a non-favourite entry under historyBusStops. The route goes through
        // save rather than addHistory, under historyRoutes.
        HistoryManager.addHistory(stop("37101"), "서창동주민센터", false, "historyBusStops")
        HistoryManager.save(route("165000010"), "10", false, "historyRoutes")
        val main = openTab(0)
        val texts = onMainThread { textsIn(main.window.decorView) }
        // subList(1, 3) skips the window's first text, so the recent-stops header with its count
        // (1) must be the second text and its stop the third.
        assertEquals(listOf("최근 정류소 (1)", "서창동주민센터"), texts.subList(1, 3))
        assertTrue(texts.containsAll(listOf("최근 노선 (1)", "10")))
        val list = onMainThread { main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ExpandableListView }
        // Flat positions 2 and 4 are the stop row and the route row as this list lays them out.
        // Any header or group added above them moves these numbers.
        onMainThread { list.performItemClick(null, 2, 0) }
        // started pops the next started intent, so each assertion sees only what the click just
        // before it started. Its extras are sorted by key, which puts area before bstopId.
        assertEquals(listOf("BusStopInfoActivity", "area=1", "bstopId=164000101", "shortBstopId=37101"), started(main))
        onMainThread { list.performItemClick(null, 4, 0) }
        assertEquals(listOf("RouteInfoActivity", "area=1", "routeId=165000010"), started(main))
    }

    @Test
    fun favoritesReorderFilterAndRemove() {
        // 37102 is stored before 37101, yet the first titles show 서창동주민센터 (37101) before 인천터미널.
        // The screen is therefore expected to list the stop added last first.
        for (shortId in listOf("37102", "37101")) stop(shortId).let { HistoryManager.addHistory(it, it.name, true, HistoryManager.FAVORITE_BUS_STOPS) }
        HistoryManager.addHistory(route("165000010"), "10", true, HistoryManager.FAVORITE_ROUTES)
        val favorites = openTab(1) as FavoritesActivity
        fun titles() = Thread.sleep(300).let { rows(favorites.listView).mapNotNull { it.firstOrNull() } } // after the list is laid out
        // This reads the stored favourite stops, apart from the view, so it checks persistence.
        // The route favourite lives under FAVORITE_ROUTES and never appears here.
        fun stored() = HistoryManager.loadStops(context, HistoryManager.FAVORITE_BUS_STOPS).map { it.name }
        assertEquals(listOf("서창동주민센터", "인천터미널", "10"), titles())

        // The listener is called directly rather than through a drag. Afterwards both the screen
        // and storage must put 인천터미널 first.
        onMainThread { DndOrderListener(favorites).onOrder(0, 1) } // as the list reports a drag from row 0 to row 1
        assertEquals(listOf("인천터미널", "서창동주민센터", "10"), titles())
        assertEquals(listOf("인천터미널", "서창동주민센터"), stored())

        // favoriteButtons[2] leaves only the route row shown. The stored stops are checked
        // unchanged further down, so the stops are hidden here, not removed.
        onMainThread { favorites.favoriteButtons[2].performClick() }
        assertEquals(listOf("10"), titles())
        // favoriteButtons[0] brings every row back. onRemove(1) then drops row 1, 서창동주민센터, from
        // both the list and storage, leaving 인천터미널 and 10.
        onMainThread { favorites.favoriteButtons[0].performClick(); DndRemoveListener(favorites).onRemove(1) }
        assertEquals(listOf("인천터미널", "10"), titles())
        assertEquals(listOf("인천터미널"), stored())
    }

    @Test
    fun searchFindsRoutesAndStopsOfTheArea() {
        // This opens the given search tab, selects spinner position 1 as the area and types the
        // keyword. Results arrive later, so callers poll for up to 10 seconds.
        fun search(tab: Int, keyword: String): SearchActivity {
            val screen = openTab(tab) as SearchActivity
            onMainThread { screen.findViewById<Spinner>(R.id.spinArea).setSelection(1); screen.findViewById<EditText>(R.id.editTextKeyword).setText(keyword) }
            return screen
        }
        val routes = search(4, "1")
        // The first row carries no text, hence the leading null, followed by the routes matching 1
        // in order: 1, 10, 113.
        assertTrue(waitFor(10000) { rows(routes.resultList).map { it.firstOrNull() } == listOf(null, "1", "10", "113") })

        val stops = search(3, "부")
        // A one-letter keyword yields only the prompt row asking for at least two letters.
        assertTrue(waitFor(10000) { rows(stops.resultList).firstOrNull() == listOf("검색어를 두 글자 이상 입력하세요.") })
        onMainThread { stops.keywordInput.setText("부평") }
        // drop(1) skips the leading row, so 부평역 must be the only stop found for 부평.
        assertTrue(waitFor(10000) { rows(stops.resultList).drop(1).map { it.first() } == listOf("부평역") })
        // Position 1 is the first result after that leading row.
        onMainThread { stops.resultList.performItemClick(null, 1, 0) }
        assertEquals(listOf("BusStopInfoActivity", "area=1", "bstopId=164000103", "shortBstopId=42103"), started(stops))
    }

    @Test
    fun locationTabMapsNearbyStops() {
        // Permission, an enabled GPS provider and a fix are all set before the tab opens, so the
        // screen can read a location as soon as it starts.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 37.4290; longitude = 126.7500 })
        val screen = openTab(2) as LocationActivity
        assertTrue(waitFor(10000) { rows(screen.listView).drop(1).isNotEmpty() })
        assertEquals(listOf("서창동주민센터"), rows(screen.listView).drop(1).map { it.first() })
        // The coordinates are shown with five decimals, so 37.4290 reads as 37.42900.
        assertEquals("현재 위치: 37.42900, 126.75000", onMainThread { screen.findViewById<TextView>(R.id.textViewMyLocation).text.toString() })
        // Every child of mapView is taken as a marker whose tag is its stop name. Clicking the
        // single marker must start the same stop details as the recent-stop row in the main tab.
        val markers = onMainThread { (0 until screen.mapView.childCount).map { screen.mapView.getChildAt(it) } }
        assertEquals(listOf("서창동주민센터"), markers.map { it.tag.toString() })
        onMainThread { markers[0].performClick() }
        assertEquals(listOf("BusStopInfoActivity", "area=1", "bstopId=164000101", "shortBstopId=37101"), started(screen))
    }

    @Test
    fun noticeItemShowsTheServersNotice() {
        // The tab host is opened without selecting a tab. The test waits until the served notice
        // is stored in Configuration, then compares the latest dialog's text with the notice in
        // DataSet.
        val tabs = openScreen(CustomTabActivity::class.java, Intent(context, CustomTabActivity::class.java), 1000)
        assertTrue(waitFor { Configuration.valueFor<String>(Configuration.Key.NOTICE) != null })
        onMainThread { shadowOf(tabs).clickMenuItem(2) }
        val notice = onMainThread { ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(R.id.textViewIntroduction).text.toString() }
        assertEquals(DataSet.instance.configuration["notice"].asString, notice)
    }
}
