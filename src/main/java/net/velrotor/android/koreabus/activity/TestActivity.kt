/*
 * Runs a debug screen with two lists: a menu of actions and a console that shows log lines.
 * Tapping a menu label runs the action paired with it, such as a fixed search or a check of every
 * searchable area. The area check searches the local database for a random bus stop and a random
 * route. It then asks the live request methods for route lists, arrival info and bus locations,
 * and passes only when positive content comes back. A passing stop then tests one of its routes,
 * and a passing route tests one of its stops. Console lines go through a main-looper handler, so
 * code on any thread can write them.
 */
package net.velrotor.android.koreabus.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.google.gson.Gson
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.Action
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.manager.DatabaseManager
import net.velrotor.android.koreabus.manager.SearchFilterType
import net.velrotor.android.koreabus.utility.log
import net.velrotor.android.koreabus.utility.Loading
import net.velrotor.koreabusappcore.model.BaseInfo
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.koreabusappcore.model.hasPositiveContent
import net.velrotor.kotlin.koreabus.model.Area

class TestActivity : SuperActivity() {

    override fun isActionBarVisible(): Boolean {
        return true
    }

    override fun updateState() {
    }

    /**
     * Assigned in onCreate, which runs before any menu click can call the console helpers.
     */
    private lateinit var consoleAdapter: ConsoleAdapter
    /**
     * Fallback stops used by testArea only when the keyword search finds no passing stop for an
     * area, each built with the area's own id pair.
     */
    private val testableBusStops = listOf(
        BusStop.createInstance(Area.GEOJE).apply {
            bstopId = "423"
            shortBstopId = "1130"
        },
        BusStop.createInstance(Area.MIRYANG).apply {
            bstopId = "68"
            shortBstopId = "1068"
        },
        BusStop.createInstance(Area.DAMYANG).apply {
            bstopId = "167"
            shortBstopId = "1167"
        },
        BusStop.createInstance(Area.CHUNGJU).apply {
            bstopId = "272062011"
            shortBstopId = "62011"
        },
        BusStop.createInstance(Area.HWASUN).apply {
            bstopId = "857"
            shortBstopId = "857"
        },
        BusStop.createInstance(Area.JECHEON).apply {
            bstopId = "273014019"
            shortBstopId = "14019"
        },
        BusStop.createInstance(Area.GANGNEUNG).apply {
            bstopId = "252000316"
            shortBstopId = "52316"
        },
        BusStop.createInstance(Area.GYEONGJU).apply {
            bstopId = "352000856"
            shortBstopId = "1227"
        },
        BusStop.createInstance(Area.GIMCHEON).apply {
            bstopId = "4720913"
            shortBstopId = "14042"
        },
        BusStop.createInstance(Area.GONGJU).apply {
            bstopId = "286055118"
            shortBstopId = "286055118"
        })
    /**
     * Fallback routes, one per area, except that GIMCHEON has a stop fixture but no route, so its
     * route check can pass only through keyword search.
     */
    private val testableRoutes = listOf(
        Route.createInstance(Area.GEOJE).apply {
            routeId = "9071"
        },
        Route.createInstance(Area.MIRYANG).apply {
            routeId = "1"
        },
        Route.createInstance(Area.DAMYANG).apply {
            routeId = "162"
        },
        Route.createInstance(Area.CHUNGJU).apply {
            routeId = "272000377"
        },
        Route.createInstance(Area.HWASUN).apply {
            routeId = "405"
        },
        Route.createInstance(Area.JECHEON).apply {
            routeId = "273000120"
        },
        Route.createInstance(Area.GANGNEUNG).apply {
            routeId = "252000159"
        },
        Route.createInstance(Area.GYEONGJU).apply {
            routeId = "352000024"
        },
        Route.createInstance(Area.GONGJU).apply {
            routeId = "286000084"
        }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title = "Test"
        setContentView(R.layout.activity_test)

        // The list order is the click mapping, so a label and its action must stay in the same
        // pair.
        val menus = listOf("Instant Search" to { startInstantSearch() },
            "Test All Areas" to { testAllAreas() },
            "Copy Console" to { copyConsole() },
            "Clear Console" to { clearConsole() }
        )
        val listView = findViewById<ListView>(R.id.listView)
        // Labels are added in menus order, which lets the click position index straight back into
        // menus.
        listView.adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1).apply {
            menus.forEach { add(it.first) }
        }
        findViewById<ListView>(R.id.listView).setOnItemClickListener { _, _, position, _ ->
            menus[position].second.invoke()
        }

        // Feeds the lower console list; every test step writes here.
        consoleAdapter = ConsoleAdapter(this)
        findViewById<ListView>(R.id.consoleListView).adapter = consoleAdapter
    }

    private fun startInstantSearch() {
        // Sends an implicit intent by action string with a fixed keyword, the INCHEON area code
        // and the bus-stop filter, which exercises the search screen's extras.
        val intent = Intent(Action.SEARCH.string)
        intent.putExtra(KoreaBusApplication.ExtraKey.KEYWORD.name, "서창동")
        intent.putExtra(KoreaBusApplication.ExtraKey.AREA_CODE.name, Area.INCHEON.code)
        intent.putExtra(KoreaBusApplication.ExtraKey.SEARCH_FILTER_TYPE.name, SearchFilterType.BUS_STOP.code)
        startActivity(intent)
    }

    private fun copyConsole() {
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
            ClipData.newPlainText("console text", (0 until consoleAdapter.count).map { consoleAdapter.getItem(it) as String }.joinToString("\n")))
        toast("console text copied.")
    }

    private fun clearConsole() {
        // Removes only lines already added; adds still queued on the handler will appear after the
        // clear.
        consoleAdapter.clear()
    }

    private fun testAllAreas() {
        // Filled by the Loading block and read by its then block, so the summary only sees areas
        // that finished testing.
        val areaResults = mutableMapOf<Area, Boolean>()
        Loading("TestAllAreas") {
            consoleAdapter.add("--------------------")
            consoleAdapter.add("testAllAreasBusStops started.")
            for (area in Area.searchables) {
                // ALL is not a single area and has no data of its own to test.
                if (area == Area.ALL) continue

                // A thrown error counts as a failed area, so one broken area does not stop the
                // loop.
                val result = try {
                    testArea(area)
                } catch (e: Throwable) {
                    log.e(e)
                    false
                }
                areaResults[area] = result
            }
        }.then {
            consoleAdapter.add("testAllAreasBusStops finished.")
            consoleAdapter.add("--------------------")

            // Keeps only the false entries, for example {GEOJE=true, HWASUN=false} becomes
            // {HWASUN=false}.
            val failure = mutableMapOf<Area, Boolean>()
            areaResults.forEach {
                if (!it.value) {
                    failure[it.key] = it.value
                }
            }
            val failureBasic = mutableMapOf<Area, Boolean>()
            failure.forEach {
                // The area is read back through a fresh BusStop instance, and a null tagoAdminID
                // sorts the failure into the non-TAGO group.
                if (BusStop.createInstance(it.key).area.tagoAdminID == null) {
                    failureBasic[it.key] = it.value
                }
            }
            val failureTagoBased = mutableMapOf<Area, Boolean>()
            failure.forEach {
                // The complement of the filter above, so each failed area is reported exactly
                // once.
                if (BusStop.createInstance(it.key).area.tagoAdminID != null) {
                    failureTagoBased[it.key] = it.value
                }
            }

            // failures in areas not based on TAGO.
            failureBasic.forEach {
                consoleAdapter.add("failed area: ${it.key.tag}")
            }

            // failures in TAGO based areas.
            failureTagoBased.forEach {
                consoleAdapter.add("failed area(tago based): ${it.key.tag}")
            }
            consoleAdapter.add("--------------------")
        }.start(loadingStore)
    }

    private fun testArea(area: Area): Boolean {
        consoleAdapter.add("--------------------")
        consoleAdapter.add("test area: ${area.tag}")
        // The TAGO flag is logged first so failures below can be read against it.
        if (area.tagoAdminID != null) {
            consoleAdapter.add("isTagoBased = true")
        }

        // Words common in stop names plus single digits, tried in order until one random hit
        // passes.
        var testBusStopsResult = testBusStops(area, arrayOf("학교","터미널","시청","군청","1","2","3","4","5","6","7","8","9","0"))
        if (!testBusStopsResult) {
            // Runs only after the keyword search fails, and stops at the first fixture that
            // passes.
            for (testableBusStop in testableBusStops.filter { it.area == area }) {
                if (testBusStopsResult) {
                    break
                }
                testBusStopsResult = testBusStop(testableBusStop, true)
            }
        }
        if (!testBusStopsResult) {
            consoleAdapter.add("testBusStops failed!")
        }

        // Digits only, since route names are mostly numbers.
        var testRoutesResult = testRoutes(area, arrayOf("1","2","3","4","5","6","7","8","9","0"))
        if (!testRoutesResult) {
            for (testableRoute in testableRoutes.filter { it.area == area }) {
                if (testRoutesResult) {
                    break
                }
                testRoutesResult = testRoute(testableRoute, true)
            }
        }
        if (!testRoutesResult) {
            consoleAdapter.add("testRoutes failed!")
        }

        // An area passes only when both the stop check and the route check pass.
        return if (testBusStopsResult && testRoutesResult) {
            true
        } else {
            false
        }
    }

    private fun testBusStops(area: Area, keywords: Array<String>): Boolean {
        // With no database instance the search cannot run, and the method returns false.
        DatabaseManager.instance?.let { dbManager ->
            keywords.forEach { keyword ->
                val searchResult = dbManager.searchBusStops(keyword, listOf(area.code))
                if (searchResult.isEmpty()) {
                    // A keyword with no hits moves on to the next keyword and does not fail the
                    // area.
                    return@forEach
                }

                // A random pick, so repeated runs cover different stops in the same area.
                val busStop = searchResult.random().item as BusStop
                if (testBusStop(busStop, true)) {
                    // A non-local return that leaves testBusStops at the first passing stop.
                    return true
                }
            }
        }
        return false
    }

    private fun testRoutes(area: Area, keywords: Array<String>): Boolean {
        DatabaseManager.instance?.let { dbManager ->
            keywords.forEach { keyword ->
                val searchResult = dbManager.searchRoutes(keyword, listOf(area.code))
                if (searchResult.isEmpty()) {
                    return@forEach
                }

                val route = searchResult.random().item as Route
                if (testRoute(route, true)) {
                    return true
                }
            }
        }
        return false
    }

    private fun testBusStop(busStop: BusStop, testPassing: Boolean): Boolean {
        DatabaseManager.instance?.let { dbManager ->
            val routeList = busStop.requestRouteList(KoreaBusApplication.compatibleContext).orEmpty().toMutableList()
            if (routeList.isEmpty()) {
                return false
            }

            val arrivalInfoList = busStop.requestArrivalInfoList(KoreaBusApplication.compatibleContext)
            if (arrivalInfoList.isEmpty()) {
                return false
            }

            // Folds each arrival entry into the route entry it equals, so a route's content
            // includes its live arrival data.
            routeList.forEach { routeListItem ->
                arrivalInfoList.filter { routeListItem == it }.forEach { arrivalInfoListItem ->
                    routeListItem.merge(arrivalInfoListItem)
                }
            }
            // Arrival entries with no matching route are appended, so live-only routes still
            // count.
            arrivalInfoList.forEach { arrivalInfoListItem ->
                if (!routeList.contains(arrivalInfoListItem)) {
                    routeList.add(arrivalInfoListItem)
                }
            }

            // At least one route must carry positive content, or the stop fails.
            val positiveRouteList = routeList.filter { it.hasPositiveContent }
            if (positiveRouteList.isEmpty()) {
                return false
            }

            val route = positiveRouteList.random()
            // A null reply, or a reply with no POSITIVE item, fails the stop.
            busStop.requestArrivalInfo(KoreaBusApplication.compatibleContext, route)?.let { arrivalInfoList ->
                arrivalInfoList.firstOrNull { it.style == BaseInfo.Content.Style.POSITIVE } ?: return false

                if (testPassing) {
                    // The route is rebuilt from its JSON form, then replaced by the database copy
                    // if reloadFromDatabase returns one.
                    val testRoute = KoreaBusApplication.itemFrom(Gson().toJson(positiveRouteList.random())) as Route
                    // Passing false stops the route test from testing a stop again, so the
                    // cross-check goes only one level deep. The stop's result is then the route's
                    // result.
                    dbManager.reloadFromDatabase(testRoute)?.let { reloadedRoute ->
                        return testRoute(reloadedRoute, false)
                    } ?: return testRoute(testRoute, false)
                }

                // success
                consoleAdapter.add("testBusStop success, busStop.title = ${busStop.title}, busStop.subtitle = ${busStop.subtitle}")
                // Reached only on the inner call (testPassing false), so the success line names
                // the stop that finished the chain.
                return true
            } ?: return false
        }
        return false
    }

    private fun testRoute(route: Route, testPassing: Boolean): Boolean {
        DatabaseManager.instance?.let { dbManager ->
            val busStopList = route.requestBusStopList(KoreaBusApplication.compatibleContext).toMutableList()
            if (busStopList.isEmpty()) {
                return false
            }

            val arrivalInfoList = route.requestBusLocations(KoreaBusApplication.compatibleContext)
            if (arrivalInfoList.isEmpty()) {
                return false
            }

            // Bus locations are merged into the stops they equal, and unmatched locations are
            // appended below.
            busStopList.forEach { busStopListItem ->
                arrivalInfoList.filter { busStopListItem == it }.forEach { arrivalInfoListItem ->
                    busStopListItem.merge(arrivalInfoListItem)
                }
            }
            arrivalInfoList.forEach { arrivalInfoListItem ->
                if (!busStopList.contains(arrivalInfoListItem)) {
                    busStopList.add(arrivalInfoListItem)
                }
            }

            // A route passes only if some stop, after the merge, has positive content.
            val positiveBusStopList = busStopList.filter { it.hasPositiveContent }
            if (positiveBusStopList.isEmpty()) {
                return false
            }

            if (testPassing) {
                // Same round trip as in testBusStop, and the inner call uses testPassing false so
                // it does not recurse.
                val testBusStop = KoreaBusApplication.itemFrom(Gson().toJson(positiveBusStopList.random())) as BusStop
                dbManager.reloadFromDatabase(testBusStop)?.let { reloadedBusStop ->
                    return testBusStop(reloadedBusStop, false)
                } ?: return testBusStop(testBusStop, false)
            }

            // success
            consoleAdapter.add("testRoute success, route.title = ${route.title}, busStop.subtitle = ${route.subtitle}")
            return true
        }
        return false
    }

    /**
     * Console list backing store, drawn as green 12sp text on black.
     */
    private class ConsoleAdapter(context: Context) : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {

        private val handler = Handler(Looper.getMainLooper())
        /**
         * Each add is posted to the main looper, so calls from any thread keep their order. Null
         * items are dropped, and each kept line is also printed to standard output.
         */
        override fun add(item: String?) {
            handler.post {
                item?.let {
                    super.add(it)
                    println("console:$it")
                }
            }
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The base view is a TextView because the adapter uses simple_list_item_1, so the cast
            // holds.
            val textView = super.getView(position, convertView, parent) as TextView
            textView.textSize = 12F
            textView.setTextColor(0xFF00FF00.toInt())
            textView.setBackgroundColor(0xFF000000.toInt())
            return textView
        }
    }
}
