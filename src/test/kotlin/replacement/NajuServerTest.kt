/*
 * Checks the NAJU area through the legacy models, whose request methods take a KoreaBusContext. It
 * covers a stop's routes and arrival text, and a route's stops, bus locations and info string. The
 * test context answers every string resource with 곧도착, so that word appears in the bus location
 * labels.
 */
package replacement

import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.koreabus.model.Area
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NajuServerTest {
    private val data = DataSet.area("NAJU")

    /**
     * Any error reported through the context's e throws an AssertionError and fails the test.
     */
    private val context = testContext("곧도착")

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        val busStop = BusStop.createInstance(Area.NAJU).apply { bstopId = data.stop("4702")!!.id }
        val routes = busStop.requestRouteList(context)!!
        assertEquals(listOf("47101"), routes.map { it.routeId })
        assertEquals(listOf("999"), routes.map { it.routeNo })
        assertEquals("나주터미널~빛가람동(나주시청)", routes[0].routeDir)
        // The bus stands at 나주터미널, one stop (2 minutes) before 나주시청.
        assertEquals(listOf("도착예정시간: 약 2분, 현재위치: 나주터미널, 1 전 정류소, 행선지: 빛가람동"), routes[0].arrivalInfos.map { it.text })
        // The arrival texts from requestArrivalInfoList must equal those already carried by the
        // route list.
        assertEquals(routes.map { it.arrivalInfos.map { info -> info.text } },
            busStop.requestArrivalInfoList(context).map { it.arrivalInfos.map { info -> info.text } })

        val unknown = BusStop.createInstance(Area.NAJU).apply { bstopId = "0" }
        assertTrue(unknown.requestRouteList(context)!!.isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndTimes() {
        val dataRoute = data.route("47101")!!
        val route = Route.createInstance(Area.NAJU).apply { routeId = dataRoute.id; routeNo = dataRoute.name }

        val stops = route.requestBusStopList(context)
        assertEquals(listOf("나주터미널", "나주시청", "빛가람동"), stops.map { it.bstopNm })
        assertEquals(dataRoute.stops, stops.map { it.bstopId })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBstopId })
        assertEquals(35.0159, stops[0].latitude, 1e-9)
        assertEquals(126.7108, stops[0].longitude, 1e-9)

        val locations = route.requestBusLocations(context)
        val bus = dataRoute.buses.single()
        assertEquals(dataRoute.stops, locations.map { it.bstopId })
        // Only the bus's stop shows a label: the context's word and the last four characters of
        // the bus number.
        locations.forEachIndexed { index, stop ->
            if (index == bus.at) assertEquals(listOf("곧도착(${bus.number.takeLast(4)})"), stop.arrivalInfos.map { it.text })
            else assertTrue(stop.arrivalInfos.isEmpty())
        }

        // Route info is one string of first and last times and an interval range.
        assertEquals("첫차: ${dataRoute.firstTime}\n막차: ${dataRoute.lastTime}\n배차간격: 12 ~ 12", route.requestRouteInfo(context))
        // An unknown route gives null info.
        assertEquals(null, Route.createInstance(Area.NAJU).apply { routeId = "0" }.requestRouteInfo(context))
    }
}
