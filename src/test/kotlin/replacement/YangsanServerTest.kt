/*
 * Checks the Yangsan models of the older app core against the data set, through a shared test
 * context. The first test checks a stop's routes and the arrival texts it builds. The second
 * checks a route's stops, the buses drawn on them and its info text. Expected strings are
 * assembled here from the same data, so the tests fix the exact Korean wording of each text.
 */
package replacement

import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.koreabus.model.Area
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class YangsanServerTest {
    private val data = DataSet.area("YANGSAN")
    private val context = testContext("도착")

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        // The data set's second stop, taken by index.
        val stop = data.stops[1]
        val busStop = BusStop.createInstance(Area.YANGSAN).apply { bstopId = stop.id; shortBstopId = stop.shortId; bstopNm = stop.name }
        val routes = busStop.requestRouteList(context)!!
        assertEquals(data.routesAt(stop).map { it.id }, routes.map { it.routeId })
        assertEquals(data.routesAt(stop).map { it.name }, routes.map { it.routeNo })
        assertEquals(data.routesAt(stop).map { it.type }, routes.map { it.routeType })

        // Keyed by route id; getValue below fails for any returned route that has no arrival in
        // the data.
        val expected = data.arrivalsAt(stop).associateBy { it.route.id }
        for (route in busStop.requestArrivalInfoList(context)) {
            val arrival = expected.getValue(route.routeId!!)
            // bus.at is an index into the route's stop IDs; the bus's current stop name is looked
            // up from that ID.
            val at = data.stop(arrival.route.stops[arrival.bus.at])!!.name
            // Minutes are whole seconds divided by 60, with the remainder dropped: 150 seconds
            // gives 약 2분. The low-floor suffix is added only for low-floor buses.
            val text = "현재정류소: $at, 남은구간: ${arrival.stopCount}, 도착예정시간: 약 ${arrival.seconds / 60}분, 차량번호: ${arrival.bus.number}" +
                if (arrival.bus.lowFloor) ", 저상버스" else ""
            assertEquals(listOf(text), route.arrivalInfos.map { it.text })
        }
        // A fixed check on the second returned route that does not depend on the data set.
        assertEquals("현재정류소: 양산역, 남은구간: 1, 도착예정시간: 약 2분, 차량번호: 양산70자2901", busStop.requestArrivalInfoList(context)[1].arrivalInfos.single().text)
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.routes.first()
        val route = Route.createInstance(Area.YANGSAN).apply { routeId = dataRoute.id; routeNo = dataRoute.name }

        val stops = route.requestBusStopList(context)
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.bstopNm })
        assertEquals(dataRoute.stops, stops.map { it.bstopId })
        assertEquals(data.stopsOf(dataRoute).map { it.longitude }, stops.map { it.longitude })

        // The map draws each bus in its stop's item: arrived there.
        val located = route.requestBusLocations(context)
        // Every stop of the route comes back in route order, whether or not a bus is there.
        assertEquals(dataRoute.stops, located.map { it.bstopId })
        located.forEachIndexed { index, stop ->
            assertEquals(dataRoute.buses.filter { it.at == index }.map { "${it.number} 도착" }, stop.arrivalInfos.map { it.text })
        }

        // First and last stop names of the route, joined by " / ".
        val ends = data.stopsOf(dataRoute).let { "${it.first().name} / ${it.last().name}" }
        assertEquals("기점/종점: $ends\n\n운수사: ${dataRoute.company}, ${dataRoute.phone}", route.requestRouteInfo(context))
    }
}
