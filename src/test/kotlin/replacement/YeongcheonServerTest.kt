/*
 * Checks the Yeongcheon models of the older app core against the data set. The first test checks a
 * stop's routes, their direction texts and the arrival texts. The second checks a route's stops,
 * the buses at each stop and the info text. The info text is built only from the route's stored
 * meta JSON. Expected strings are assembled here from the same data.
 */
package replacement

import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.koreabus.model.Area
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class YeongcheonServerTest {
    private val data = DataSet.area("YEONGCHEON")
    private val context = testContext("도착")

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        // The data set's second stop, taken by index.
        val stop = data.stops[1]
        val busStop = BusStop.createInstance(Area.YEONGCHEON).apply { bstopId = stop.id; shortBstopId = stop.shortId; bstopNm = stop.name }
        val routes = busStop.requestRouteList(context)!!
        assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeId })
        assertEquals(data.routesAt(stop).map { it.name }, routes.map { it.routeNo })
        assertEquals(data.routesAt(stop).map { it.type }, routes.map { it.routeType })
        // Each route's direction is its first and last stop names around " ~ ".
        assertEquals(data.routesAt(stop).map { "${data.stop(it.stops.first())!!.name} ~ ${data.stop(it.stops.last())!!.name}" }, routes.map { it.routeDir })

        val arrivals = busStop.requestArrivalInfoList(context)
        val expected = data.arrivalsAt(stop)
        // Arrivals must come back in the data set's order, one per route.
        assertEquals(expected.map { it.route.id }, arrivals.map { it.routeId })
        // Zero stops left reads 곧 도착; otherwise whole minutes, then the stop count. For example,
        // 185 seconds and 3 stops give 3분(3정류장 전).
        assertEquals(expected.map { if (it.stopCount == 0) "곧 도착" else "${it.seconds / 60}분(${it.stopCount}정류장 전)" },
            arrivals.map { it.arrivalInfos.single().text })
        // An unknown stop ID gives an empty list, not null.
        assertTrue(BusStop.createInstance(Area.YEONGCHEON).apply { bstopId = "0" }.requestRouteList(context)!!.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.routes.first()
        // The meta JSON uses the route's single interval as both minimum and maximum, so the info
        // text below shows it on both sides of " ~ ".
        val route = Route.createInstance(Area.YEONGCHEON).apply {
            routeId = dataRoute.id; routeNo = dataRoute.name
            // the stored route's meta (no request for the route's info)
            meta = """{"firstTime":"${dataRoute.firstTime}","lastTime":"${dataRoute.lastTime}","minInterval":${dataRoute.interval},"maxInterval":${dataRoute.interval}}"""
        }

        val stops = route.requestBusStopList(context)
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.bstopNm })
        assertEquals(dataRoute.stops, stops.map { it.bstopId })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBstopId })
        // Buses are matched by stop index: each stop lists "number 도착" for every bus whose at
        // equals its position.
        route.requestBusLocations(context).forEachIndexed { index, stop ->
            assertEquals(dataRoute.buses.filter { it.at == index }.map { "${it.number} 도착" }, stop.arrivalInfos.map { it.text })
        }

        // Times and intervals come straight from the meta set above, followed by a fixed timetable
        // link.
        assertEquals("운행시간: ${dataRoute.firstTime} ~ ${dataRoute.lastTime}\n배차간격: ${dataRoute.interval} ~ ${dataRoute.interval}\n" +
            "배차시간표:\nhttps://bis.yc.go.kr/bustime.do", route.requestRouteInfo(context))
    }
}
