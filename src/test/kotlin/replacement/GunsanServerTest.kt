/*
 * Checks the GUNSAN area through the older BusStop and Route classes, which hand back display
 * strings rather than structured elements. The first test asks one stop for its routes and arrival
 * texts and compares them with the data set's routes and arrivals at that stop. The second asks
 * the first data-set route for its stops, the bus at each stop, the bus locations and the route
 * info text. Both tests share the context built from testContext("도착").
 */
package replacement

import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.koreabus.model.Area
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GunsanServerTest {
    private val data = DataSet.area("GUNSAN")
    private val context = testContext("도착")

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        val stop = data.stops[1]
        val busStop = BusStop.createInstance(Area.GUNSAN).apply { bstopId = stop.id; bstopNm = stop.name }
        val routes = busStop.requestRouteList(context)!!
        assertEquals(data.routesAt(stop).map { it.name }, routes.map { it.routeNo })

        val expected = data.arrivalsAt(stop).associateBy { it.route.name }
        // Guards the data: without one bus at the stop and one further off, one branch of the text
        // below would go untested.
        assertTrue(expected.values.any { it.stopCount == 0 } && expected.values.any { it.stopCount > 0 })
        for (route in busStop.requestArrivalInfoList(context)) {
            val arrival = expected.getValue(route.routeNo!!)
            // Minutes are truncated, so a bus 150 seconds and three stops away expects "2분 후 도착
            // (3정류장 전)", and a bus at the stop expects "곧 도착".
            val text = if (arrival.stopCount == 0) "곧 도착" else "${arrival.seconds / 60}분 후 도착 (${arrival.stopCount}정류장 전)"
            assertEquals(listOf(text), route.arrivalInfos.map { it.text })
        }
        // An id that matches no stop must still give a non-null, empty list.
        assertTrue(BusStop.createInstance(Area.GUNSAN).apply { bstopId = "0" }.requestRouteList(context)!!.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndInfo() {
        val dataRoute = data.routes.first()
        val route = Route.createInstance(Area.GUNSAN).apply { routeId = dataRoute.id; routeNo = dataRoute.name }

        val stops = route.requestBusStopList(context)
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.bstopNm })
        // Stop index i must list one "도착(number)" text for each data-set bus whose at equals i,
        // and no text elsewhere.
        stops.forEachIndexed { index, stop ->
            assertEquals(dataRoute.buses.filter { it.at == index }.map { "도착(${it.number})" }, stop.arrivalInfos.map { it.text })
        }
        assertEquals(stops.map { it.bstopNm }, route.requestBusLocations(context).map { it.bstopNm })

        val ends = data.stopsOf(dataRoute).let { "${it.first().name} ~ ${it.last().name}" }
        assertEquals("[노선번호]\n${dataRoute.name}\n\n[기점/종점]\n$ends\n\n[운행시간]\n${dataRoute.firstTime} ~ ${dataRoute.lastTime}\n\n" +
            "[배차간격]\n${dataRoute.interval}분\n\n[운수회사]\n${dataRoute.company} (${dataRoute.phone})", route.requestRouteInfo(context))
    }
}
