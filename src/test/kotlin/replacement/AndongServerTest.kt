/*
 * Checks the legacy Andong models against the fixed DataSet for the area. It covers a stop's
 * routes, directions and arrivals, and a route's stops, bus positions and info text. area is open
 * so that a subclass can run the same checks for another area.
 */
package replacement

import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.koreabus.model.Area
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The legacy Andong models against bus.andong.go.kr and 14.46.79.91 (YecheonServerTest: bus.ycg.kr). */
open class AndongServerTest {
    open val area = Area.ANDONG
    /**
     * A getter, not a stored value. A stored one would be computed during construction, before a
     * subclass's overriding area is set.
     */
    private val data get() = DataSet.area(area.name)
    private val context = testContext("도착")

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        // The second stop of the data set, used as the stop under test.
        val stop = data.stops[1]
        val busStop = BusStop.createInstance(area).apply { bstopId = stop.id; shortBstopId = stop.shortId; bstopNm = stop.name }
        val routes = busStop.requestRouteList(context)!!
        assertEquals(data.routesAt(stop).map { it.name }, routes.map { it.routeNo })
        // The direction is the name of the route's last stop followed by 방면.
        assertEquals(data.routesAt(stop).map { data.stop(it.stops.last())!!.name + " 방면" }, routes.map { it.routeDir })

        // The nearest bus of each route: standing at the stop, or N stops (2N minutes) before it.
        val expected = data.arrivalsAt(stop).associateBy { it.route.name }
        // The data must hold both a bus at the stop and one before it, so both text forms get
        // checked.
        assertTrue(expected.values.any { it.stopCount == 0 } && expected.values.any { it.stopCount > 0 })
        for (route in busStop.requestArrivalInfoList(context)) {
            val arrival = expected.getValue(route.routeNo!!)
            // For example, 3 stops and 360 seconds give "6분 후 도착(3정류장 전)".
            val text = if (arrival.stopCount == 0) "곧 도착" else "${arrival.seconds / 60}분 후 도착(${arrival.stopCount}정류장 전)"
            assertEquals(listOf(text), route.arrivalInfos.map { it.text })
        }

        // An unknown stop id gives an empty list, not null.
        assertTrue(BusStop.createInstance(area).apply { bstopId = "0" }.requestRouteList(context)!!.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.routes.first()
        val route = Route.createInstance(area).apply { routeId = dataRoute.id; routeNo = dataRoute.name }

        val stops = route.requestBusStopList(context)
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.bstopNm })
        assertEquals(dataRoute.stops, stops.map { it.bstopId })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBstopId })

        val buses = route.requestBusLocations(context)
        // Each bus is reported at the stop id found at its index in the route's stop list, with
        // its number as the only text.
        assertEquals(dataRoute.buses.map { dataRoute.stops[it.at] }, buses.map { it.bstopId })
        assertEquals(dataRoute.buses.map { listOf(it.number) }, buses.map { stop -> stop.arrivalInfos.map { it.text } })

        val ends = data.stopsOf(dataRoute).let { "기점 : ${it.first().name}, 종점 : ${it.last().name}" }
        // Hours, interval and end stops are joined on separate lines in this fixed order.
        assertEquals("운행시간 : ${dataRoute.firstTime} ~ ${dataRoute.lastTime}\n배차간격 : ${dataRoute.interval}분\n$ends", route.requestRouteInfo(context))

        // An unknown route id gives an empty stop list.
        assertTrue(Route.createInstance(area).apply { routeId = "0" }.requestBusStopList(context).isEmpty())
    }
}
