/*
 * Checks the HWASUN area through the older string-based BusStop and Route classes, sharing one
 * context from testContext("도착"). The first test covers the routes and arrival text at stop 4802,
 * and the second covers route 48101's stops, bus location and info text.
 */
package replacement

import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.koreabus.model.Area
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HwasunServerTest {
    private val data = DataSet.area("HWASUN")

    private val context = testContext("도착")

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        // Only the id is set on the stop.
        val busStop = BusStop.createInstance(Area.HWASUN).apply { bstopId = data.stop("4802")!!.id }
        val routes = busStop.requestRouteList(context)!!
        assertEquals(listOf("48101"), routes.map { it.routeId })
        assertEquals(listOf("218"), routes.map { it.routeNo })
        assertEquals("화순터미널-만연사입구", routes[0].routeDir)

        // The bus stands at 화순터미널, one stop (2 minutes) before 화순군청.
        val arrivals = busStop.requestArrivalInfoList(context)
        assertEquals(listOf("48101"), arrivals.map { it.routeId })
        // The arrival text joins stop count, minutes and current stop with ", ".
        assertEquals(listOf("1 정거장 전, 약 2분, 현재위치:화순터미널"), arrivals[0].arrivalInfos.map { it.text })

        assertTrue(BusStop.createInstance(Area.HWASUN).apply { bstopId = "0" }.requestRouteList(context)!!.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndTimes() {
        val dataRoute = data.route("48101")!!
        val route = Route.createInstance(Area.HWASUN).apply { routeId = dataRoute.id; routeNo = dataRoute.name }

        val stops = route.requestBusStopList(context)
        assertEquals(listOf("화순터미널", "화순군청", "만연사입구"), stops.map { it.bstopNm })
        assertEquals(dataRoute.stops, stops.map { it.bstopId })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBstopId })

        val bus = dataRoute.buses.single()
        // Each position must read "도착(number)" at the bus's stop and be empty elsewhere.
        route.requestBusLocations(context).forEachIndexed { index, stop ->
            if (index == bus.at) assertEquals(listOf("도착(${bus.number})"), stop.arrivalInfos.map { it.text })
            else assertTrue(stop.arrivalInfos.isEmpty())
        }

        // 05:30 to 23:00 every 12 minutes: 88 runs
        assertEquals("첫차:05:30\n막차:23:00\n배차간격:12분\n운행횟수:88회", route.requestRouteInfo(context))
    }
}
