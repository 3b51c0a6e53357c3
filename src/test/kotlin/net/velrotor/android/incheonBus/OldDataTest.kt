/*
 * Robolectric tests of the classes the older screens share: the per-area lookup tables, DbHelper's
 * database search, and HistoryManager's history, favourites and arrival list. indexedDatabase runs
 * before each test. The history test builds stops and routes from the area classes, fills them
 * from the database through loadInfo, saves them through HistoryManager and reads them back.
 */
package net.velrotor.android.incheonBus

import android.app.Activity
import net.velrotor.android.koreabus.indexedDatabase
import android.database.Cursor
import net.velrotor.android.incheonBus.data.ArrivalInfo
import net.velrotor.android.incheonBus.db.DbHelper
import net.velrotor.android.incheonBus.model.BusRouteData
import net.velrotor.android.incheonBus.model.BusStopData
import net.velrotor.android.koreabus.iconResId
import net.velrotor.android.koreabus.manager.DatabaseManager
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.waitFor
import net.velrotor.kotlin.koreabus.model.Area
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

/** The shared classes of the older screens: area tables, database search, history and favourites. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class OldDataTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun databaseInstalled() {
        indexedDatabase()
    }

    @Test
    fun areaTablesAreIndexedByAreaCode() {
        // Negative area codes are skipped; every other code must index its own entry, so the
        // arrays are laid out by code.
        for (area in Area.values().filter { it.code >= 0 }) {
            assertEquals(area.code, AppConstants.areaCodes[area.code])
            assertEquals(area.iconResId, AreaConfig.AREA_ICONS[area.code])
            // ALL has a code and an icon entry but no stop or route class to check.
            if (area == Area.ALL) continue
            val stop = AreaConfig.STOP_CLASSES[area.code].newInstance() as BusStopData
            val route = AreaConfig.ROUTE_CLASSES[area.code].newInstance() as BusRouteData
            assertEquals(area, stop.stop.area)
            assertEquals(area, route.route.area)
        }
        // The class array covers every code from 0 up to the largest, so its size is the largest
        // code plus one.
        assertEquals(Area.values().maxOf { it.code } + 1, AppConstants.busStopClasses.size)
    }

    @Test
    fun searchFindsRoutesAndStopsOfTheAreaByKeyword() {
        val helper = DbHelper(context, 1)
        // Reads one column from each row until the cursor runs out, then closes the cursor.
        fun rows(cursor: Cursor, column: String) = cursor.use { c -> generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(column)) else null }.toList() }
        assertEquals(listOf("서창동주민센터"), rows(helper.queryStops(1, "서창"), "bstopnm"))
        // A stop is found by its short id as well as by part of its name.
        assertEquals(listOf("서창동주민센터"), rows(helper.queryStops(1, "37101"), "bstopnm"))
        // The search stays within the area: the same word finds nothing in Seoul.
        assertEquals(emptyList<String>(), rows(helper.queryStops(Area.SEOUL.code, "서창"), "bstopnm"))
        val incheonRoutes = rows(helper.queryRoutes(1, "1"), "routeNo")
        assertEquals("1", incheonRoutes.first())
        assertTrue(incheonRoutes.containsAll(listOf("10", "113")))
        assertEquals(setOf("1"), rows(helper.queryRoutes(1, "1"), "area").toSet())
        // With area 0 the routes of more than one area come back.
        assertTrue(rows(helper.queryRoutes(0, "1"), "area").toSet().size > 1)
        helper.close()
        DbHelper.releaseDatabase()
    }

    @Test
    fun historyKeepsNewestFirstWithoutRepeatsAndFavoritesAreKept() {
        // Built from the area-1 class and filled by loadInfo from the database by short id.
        fun stop(shortId: String) = (AreaConfig.STOP_CLASSES[1].newInstance() as BusStopData).apply { setContext(context); setShortBstopId(shortId); loadInfo() }
        fun route(routeId: String) = (AppConstants.busRouteClasses[1].newInstance() as BusRouteData).apply { setContext(context); setRouteId(routeId); loadInfo() }
        val seochang = stop("37101")
        assertEquals("서창동주민센터", seochang.name)
        // A positive rowId shows that loadInfo found the stop's row.
        assertTrue(seochang.rowId > 0)
        for (shortId in listOf("37101", "37102", "42103")) stop(shortId).let { HistoryManager.addHistory(it, it.name, false, "historyBusStops") }
        // Adding a stop that is already in the history moves it to the front instead of repeating
        // it.
        HistoryManager.addHistory(seochang, seochang.name, false, "historyBusStops")
        assertEquals(listOf("서창동주민센터", "부평역", "인천터미널"), HistoryManager.loadStops(context, "historyBusStops").map { it.name })
        // 25 more stops push the history past its size, so only the newest 20, numbers 25 down to
        // 6, remain.
        for (i in 1..25) HistoryManager.addHistory(stop("9$i"), "정류소 $i", false, "historyBusStops")
        assertEquals((25 downTo 6).map { "정류소 $it" }, HistoryManager.loadStops(context, "historyBusStops").map { it.name })

        for (routeId in listOf("165000001", "165000113")) route(routeId).let { HistoryManager.save(it, it.routeName, false, "historyRoutes") }
        assertEquals(listOf("113", "1"), HistoryManager.loadRoutes(context, "historyRoutes").map { it.routeNo })

        // addFavorite takes an activity, so a plain one is built and used on the main thread.
        val activity = onMainThread { Robolectric.buildActivity(Activity::class.java).setup().get() }
        onMainThread {
            HistoryManager.addFavorite(activity, seochang)
            HistoryManager.addFavorite(activity, route("165000010"))
            HistoryManager.addFavorite(activity, ArrivalInfo(route("165000010"), seochang))
            for (i in 1..25) HistoryManager.addFavorite(activity, stop("8$i"))
        }
        // Favourites are not capped like the history: one stop plus 25 gives 26.
        assertEquals(26, HistoryManager.loadStops(context, HistoryManager.FAVORITE_BUS_STOPS).size)
        assertEquals(listOf("10"), HistoryManager.loadRoutes(context, HistoryManager.FAVORITE_ROUTES).map { it.name })
        val arrival = HistoryManager.getArrivalList(context).single()
        // The favourite arrival keeps the stop and route it was made from, and its area index is
        // 1.
        assertEquals(listOf("서창동주민센터 - 10", "37101", "165000010", 1), listOf(arrival.toString(), arrival.busStop.shortBusStopId, arrival.busRoute.routeId, arrival.busStop.areaIndex))
    }
}
