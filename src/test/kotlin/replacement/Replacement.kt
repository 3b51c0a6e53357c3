package replacement

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import net.velrotor.koreabusappcore.KoreaBusContext
import net.velrotor.koreabusappcore.model.BaseInfo
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * The one way the tests start the replacement for the bus information servers: surefire calls this
 * listener before any test runs, so that the proxy and trust properties are in force before
 * anything in the test JVM makes a request (see ReplacementServer).
 */
class ReplacementListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        ReplacementServer.start()
    }
}

/** Runs the scrapers' start for [area], returning what it printed and what it reported failed. */
internal fun scrap(area: String): Pair<String, String> {
    val out = ByteArrayOutputStream()
    val err = ByteArrayOutputStream()
    val (oldOut, oldErr) = System.out to System.err
    System.setOut(PrintStream(out, true, "UTF-8"))
    System.setErr(PrintStream(err, true, "UTF-8"))
    try {
        net.velrotor.kotlin.koreabus.scraper.main(arrayOf(area))
    } finally {
        System.setOut(oldOut)
        System.setErr(oldErr)
    }
    return out.toString("UTF-8") to err.toString("UTF-8")
}

/** The app's side for the legacy models' requests: [word] for every string, no caches. */
internal fun testContext(word: String) = object : KoreaBusContext {
    override fun getString(resId: Int) = word
    override fun loadCachedRoutes(busStop: BusStop) = emptyList<Route>()
    override fun loadCachedBusStops(route: Route) = emptyList<BusStop>()
    override fun reloadFromDatabase(baseInfo: BaseInfo) = baseInfo
    override fun e(e: Throwable, item: BaseInfo) = throw AssertionError(e)
}

/** What a scraper wrote: its `INSERT` lines, those of its routes and of its stops, and what it reported failed. */
internal class ScrapedLines(val lines: List<String>, val err: String) {
    val routes = lines.filter { it.startsWith("INSERT INTO route") }
    val stops = lines.filter { it.startsWith("INSERT INTO bus_stop") }
}

/** "first ~ last": the names of [route]'s ends, as the scrapers write its direction. */
internal fun AreaData.ends(route: replacement.Route, between: String = " ~ ") =
    stopsOf(route).let { "${it.first().name}$between${it.last().name}" }

/** A stop's quoted id, short id and name, in the order the scrapers write them. */
internal val Stop.row get() = "'$id', '$shortId', '$name'"

/** A route's quoted id and name, in the order the scrapers write them. */
internal val replacement.Route.row get() = "'$id', '$name'"

/** Runs the scraper of [area] and checks what it wrote against the data set (see [checkInserts]). */
internal fun scrapedInserts(
    area: String,
    route: (replacement.Route) -> List<String> = { emptyList() },
    stop: (Stop) -> List<String> = { emptyList() },
    stops: List<Stop> = DataSet.area(area).stops,
    shortIds: Boolean = true,
    coordinates: Boolean = true
): ScrapedLines = scrap(area).let { (out, err) -> checkInserts(area, out, err, route, stop, stops, shortIds, coordinates) }

/**
 * Checks a scraper's output [out] for [area]: each route of the data set has one route line, with its quoted id and
 * name and every part of [route]; each of [stops] one stop line, with its quoted id and name, its quoted short id
 * ([shortIds]), its longitude and latitude ([coordinates]) and every part of [stop]; no other `INSERT` line; and no
 * "AREA:" failure in [err].
 */
internal fun checkInserts(
    area: String,
    out: String,
    err: String,
    route: (replacement.Route) -> List<String> = { emptyList() },
    stop: (Stop) -> List<String> = { emptyList() },
    stops: List<Stop> = DataSet.area(area).stops,
    shortIds: Boolean = true,
    coordinates: Boolean = true
): ScrapedLines {
    val data = DataSet.area(area)
    val scraped = ScrapedLines(out.lines().filter { it.startsWith("INSERT") }, err)
    for (dataRoute in data.routes) {
        val lines = scraped.routes.filter { "'${dataRoute.id}'" in it }
        assertEquals(dataRoute.name + ": " + lines, 1, lines.size)
        for (part in listOf("'${dataRoute.id}'", "'${dataRoute.name}'") + route(dataRoute)) assertTrue(lines[0] + " / " + part, part in lines[0])
    }
    for (dataStop in stops) {
        val lines = scraped.stops.filter { "'${dataStop.id}'" in it }
        assertEquals(dataStop.name + ": " + lines, 1, lines.size)
        val parts = listOf("'${dataStop.id}'", "'${dataStop.name}'") + (if (shortIds) listOf("'${dataStop.shortId}'") else emptyList()) +
            (if (coordinates) listOf("${dataStop.longitude}", "${dataStop.latitude}") else emptyList()) + stop(dataStop)
        for (part in parts) assertTrue(lines[0] + " / " + part, part in lines[0])
    }
    assertEquals(data.routes.size, scraped.routes.size)
    assertEquals(stops.size, scraped.stops.size)
    assertEquals(data.routes.size + stops.size, scraped.lines.size)
    assertTrue(err, "$area:" !in err)
    return scraped
}

/**
 * A stop's calls on a family whose providers give each route's ends and the nearest bus with the
 * stop it stands at: the last stop of the first route, where one bus is some stops away.
 */
internal fun checkStopCalls(area: net.velrotor.kotlin.koreabus.model.Area, data: AreaData) {
    val provider = net.velrotor.koreabusappcore.V2C.dataProviders[area]!!
    val stop = data.stop(data.routes[0].stops.last())!!
    val busStop = net.velrotor.kotlin.koreabus.model.BusStop().also {
        it.area = area; it.busStopID = stop.id; it.shortBusStopID = stop.shortId; it.name = stop.name
    }

    val routes = provider.loadRoutesOf(busStop).also { assertNull(it.exception) }.value!!.list
    assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeID })
    assertEquals(data.routesAt(stop).map { it.name }, routes.map { it.name })
    assertEquals(data.routesAt(stop).map { data.stop(it.stops.first())!!.name }, routes.map { it.firstBusStopName })
    assertEquals(data.routesAt(stop).map { data.stop(it.stops.last())!!.name }, routes.map { it.lastBusStopName })

    val arrivals = provider.loadArrivalInfosOf(busStop).also { assertNull(it.exception) }.value!!.list
    val expected = data.arrivalsAt(stop)
    assertTrue(expected.any { it.stopCount > 0 })
    for (arrival in expected) {
        val info = arrivals.single { it.routeID == arrival.route.id }.arrivalInfos.single()
        assertEquals(data.stop(arrival.route.stops[arrival.bus.at])!!.name, info.currentBusStop!!.name)
        if (arrival.stopCount == 0) {
            assertEquals(true, info.isWillArriveSoon)
        } else {
            assertEquals(arrival.stopCount, info.estimatedBusStopCount)
            assertEquals(arrival.seconds, info.estimatedSeconds)
        }
    }

    val unknown = net.velrotor.kotlin.koreabus.model.BusStop().also { it.area = area; it.busStopID = "1" }
    assertTrue(provider.loadRoutesOf(unknown).value!!.list.isEmpty())
}

/** The stops of the area's first route as its provider gives them: names, ids, short ids and the first one's place. */
internal fun checkRouteStops(area: net.velrotor.kotlin.koreabus.model.Area, data: AreaData): net.velrotor.kotlin.koreabus.model.Route {
    val dataRoute = data.routes[0]
    val route = net.velrotor.kotlin.koreabus.model.Route().also { it.area = area; it.routeID = dataRoute.id; it.name = dataRoute.name }
    val stops = net.velrotor.koreabusappcore.V2C.dataProviders[area]!!.loadBusStopsOf(route).also { assertNull(it.exception) }.value!!.list
    val dataStops = data.stopsOf(dataRoute)
    assertEquals(dataStops.map { it.name }, stops.map { it.name })
    assertEquals(dataStops.map { it.id }, stops.map { it.busStopID })
    assertEquals(dataStops.map { it.shortId }, stops.map { it.shortBusStopID })
    assertEquals(dataStops[0].latitude, stops[0].latitude!!, 1e-9)
    assertEquals(dataStops[0].longitude, stops[0].longitude!!, 1e-9)
    return route
}
