/*
 * Opens the v3 screens with the intents the app would send, then polls their loading flags, views
 * and action bars. InfoActivity shows a route when the type extra is 1 and a stop when it is 2.
 * The other tests cover the stop map, the area search that writes the chosen area to shared
 * preferences, the tab navigation with its rotating ad views, and the database reinstall and
 * version check. openScreen gets 0 ms, so each test does its own waiting.
 */
package net.velrotor.android.incheonBus.v3

import android.content.Intent
import net.velrotor.android.koreabus.indexedDatabase
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import com.google.android.maps.MapView
import java.io.File
import java.time.Duration
import net.velrotor.android.incheonBus.R
import net.velrotor.android.incheonBus.data.BusStopData
import net.velrotor.android.koreabus.manager.DatabaseManager
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.openScreen
import net.velrotor.android.koreabus.textsIn
import net.velrotor.android.koreabus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The v3 screens (action-bar tabs, info, map, area search), opened as the app opens them, against the replacement servers. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class V3ScreensTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun databaseInstalled() {
        // Besides waiting for indexing, this ensures a .indexed file exists, which the rename in
        // the last test depends on.
        indexedDatabase()
    }

    @Test
    fun infoScreenShowsARouteWithItsStopsAndAStopWithItsArrivals() {
        // The route is in area 2, and the focused-stop extras name a stop on it.
        val route = openScreen(InfoActivity::class.java, Intent(context, InfoActivity::class.java).putExtra("type", 1).putExtra("area", 2)
            .putExtra("routeid", "100100001").putExtra("focusedBstopId", "100000003").putExtra("focusedShortBstopId", "01003"), 0)
        // Both the route and its stops must have finished loading before anything is read.
        assertTrue(waitFor { !route.stopsLoading && !route.loading })
        // Row 0 is built straight from the adapter, so the header can be read whether or not the
        // list has laid it out.
        val header = onMainThread { route.listView.adapter.getView(0, null, route.listView) }
        assertTrue(onMainThread { header.findViewById<TextView>(R.id.infoTextView).text.contains("종점: 광화문") })
        assertEquals("101", route.actionBar!!.title)
        // subRoutes holds the route's stops in route order, each cast to BusStopData.
        assertEquals(listOf("서울역버스환승센터", "숭례문", "시청앞", "광화문"), route.subRoutes.map { (it as BusStopData).name })

        val stop = openScreen(InfoActivity::class.java, Intent(context, InfoActivity::class.java).putExtra("type", 2).putExtra("area", 1)
            .putExtra("bstopid", "164000103").putExtra("shortbstopid", "42103"), 0)
        // the routes with arrivals first, the sooner first
        assertTrue(waitFor { onMainThread { textsIn(stop.listView) }.let { it.take(2) == listOf("1", "좌석") && it[2].startsWith("도착예정: 약 2분 후") && it.indexOf("10") > 2 } })
        assertEquals("부평역", stop.actionBar!!.title)
    }

    @Test
    fun locationScreenMarksTheStop() {
        val screen = openScreen(LocationActivity::class.java, Intent(context, LocationActivity::class.java).putExtra("area", 1).putExtra("shortBstopId", "42103"), 0)
        // The MapView is the first child of the content view's first child.
        val map = onMainThread { (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as MapView }
        assertTrue(waitFor { onMainThread { map.childCount > 0 } })
        onMainThread {
            assertEquals(listOf("부평역"), (0 until map.childCount).map { map.getChildAt(it).contentDescription })
            // mapCenter is in microdegrees, so 37489400 means latitude 37.4894.
            assertEquals(listOf(37489400, 126723600), map.mapCenter.let { listOf(it.latitudeE6, it.longitudeE6) })
        }
    }

    @Test
    fun areaSearchFiltersTheAreasAndKeepsTheChosenOne() {
        // A null intent opens the area search with no extras.
        val screen = openScreen(AreaSearchActivity::class.java, null, 0)
        // Passing false sets the query text without submitting it, so only the text-change
        // filtering runs.
        onMainThread { (screen.actionBar!!.customView as SearchView).setQuery("청주", false) }
        val list = screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // One matching row yields two texts, a short name and a full name.
        assertTrue(waitFor { onMainThread { textsIn(list) == listOf("충북 청주", "충청북도 청주시") } })
        onMainThread { list.performItemClick(list.getChildAt(0), 0, 0) }
        // Clicking the row stores area 4 as an int under area, then finishes the screen with
        // RESULT_OK.
        assertEquals(4, context.getSharedPreferences("net.example.incheonBus", 0).getInt("area", 0))
        assertTrue(shadowOf(screen).resultCode == android.app.Activity.RESULT_OK && screen.isFinishing)
    }

    @Test
    fun tabNavigationShowsItsTabsSearchesRoutesAndRotatesTheAds() {
        val screen = openScreen(MainTabNavigation::class.java, null, 0)
        assertTrue(onMainThread { textsIn(screen.window.decorView) }.containsAll(listOf("즐겨찾기", "지도", "정류소", "노선", screen.getString(R.string.msg_no_favorites))))
        val ads = screen.findViewById<ViewGroup>(R.id.layoutAd)
        // For each ad view type in turn, the test waits until the ad layout holds one, then
        // advances the main looper 1100 ms. The list order is the rotation order expected.
        for (type in listOf(net.daum.adam.publisher.AdView::class.java, com.fsn.cauly.CaulyAdView::class.java, com.google.android.gms.ads.AdView::class.java)) {
            assertTrue(waitFor { onMainThread { (0 until ads.childCount).any { type.isInstance(ads.getChildAt(it)) } } })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        }

        onMainThread {
            // Navigation item 3 is selected, and 10 is typed into the EditText at index 1 of the
            // secondary view's first child.
            screen.actionBar!!.setSelectedNavigationItem(3)
            ((screen.secondaryView.getChildAt(0) as ViewGroup).getChildAt(1) as EditText).setText("10")
        }
        // The first result must be route 10, followed by its end stops.
        assertTrue(waitFor { onMainThread { textsIn(screen.secondaryView.listView).take(2) == listOf("10", "서창동주민센터 ~ 부평역") } })
    }

    @Test
    fun myLocationWorksAfterAReinstalledDatabase() {
        // Only a .indexed file modified at or after this moment counts as the reinstalled
        // database.
        val start = System.currentTimeMillis()
        val tabs = openScreen(MainTabNavigation::class.java, null, 0)
        // This clicks menu item id 10, then item 2 of the dialog it opens. The wait needs both a
        // fresh .indexed file and the indexed preference set to true.
        onMainThread { shadowOf(tabs).clickMenuItem(10); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2) }
        assertTrue(waitFor { context.getDir("db", 0).listFiles()!!.any { it.name.endsWith(".indexed") && it.lastModified() >= start } &&
            context.getSharedPreferences("net.example.incheonBus", 0).getBoolean("indexed", false) })
        val route = openScreen(InfoActivity::class.java, Intent(context, InfoActivity::class.java).putExtra("type", 1).putExtra("area", 1).putExtra("routeid", "165000001"), 0)
        // After the reinstall, menu item 2 on a route screen must not answer with the toast asking
        // to create the index.
        onMainThread { shadowOf(route).clickMenuItem(2) }
        assertNotEquals(context.getString(R.string.msg_create_index), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anOlderInstalledDatabaseAsksForTheAppUpdate() {
        val file = context.getDir("db", 0).listFiles()!!.first { it.name.endsWith(".indexed") }
        // The regex replaces the first run of digits between two dots in the installed file's name
        // with an older number. That is enough for the tabs screen to show the app-update text.
        file.renameTo(File(file.parent, file.name.replace(Regex("\\.\\d+\\."), ".20200101.")))
        val screen = openScreen(MainTabNavigation::class.java, null, 0)
        assertTrue(waitFor { onMainThread { textsIn(screen.window.decorView) }.contains(screen.getString(R.string.text_app_update)) })
    }
}
