/*
 * Checks the Damyang models from the koreabusappcore package, which make their own requests
 * through a shared test context instead of a data provider. Stop requests give routes and arrival
 * texts. Route requests give stops, per-stop bus locations and a single info string.
 */
package replacement

import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.koreabus.model.Area
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DamyangServerTest {
    private val data = DataSet.area("DAMYANG")

    private val context = testContext("도착")

    /**
     * Only bstopId is set; the !! throws for an id missing from the data set.
     */
    private fun busStop(id: String) = BusStop.createInstance(Area.DAMYANG).apply { bstopId = data.stop(id)!!.id }

    @Test
    fun aStopsRoutesAndArrivalsFollowTheBuses() {
        // requestRouteList returns a nullable list, so the !! fails the test on null.
        val routes = busStop("4903").requestRouteList(context)!!
        assertEquals(listOf("49101"), routes.map { it.routeId })
        assertEquals(listOf("311"), routes.map { it.routeNo })
        assertEquals("담양터미널-죽녹원", routes[0].routeDir)

        // The bus stands at 담양군청: one stop before 죽녹원, at 담양군청 itself, past 담양터미널.
        assertEquals(listOf("1 정거장 전, 약 2분, 현재위치:담양군청"),
            busStop("4903").requestArrivalInfoList(context).single().arrivalInfos.map { it.text })
        assertEquals(listOf("0 정거장 전, 약 0분, 현재위치:담양군청"),
            busStop("4902").requestArrivalInfoList(context).single().arrivalInfos.map { it.text })
        // requestArrivalInfoList returns an empty list here, not null.
        assertTrue(busStop("4901").requestArrivalInfoList(context).isEmpty())
    }

    @Test
    fun aRoutesStopsBusesAndTimes() {
        val dataRoute = data.route("49101")!!
        val route = Route.createInstance(Area.DAMYANG).apply { routeId = dataRoute.id; routeNo = dataRoute.name }

        val stops = route.requestBusStopList(context)
        assertEquals(data.stopsOf(dataRoute).map { it.name }, stops.map { it.bstopNm })
        assertEquals(listOf("담양터미널", "담양군청", "죽녹원"), stops.map { it.bstopNm })
        assertEquals(data.stopsOf(dataRoute).map { it.shortId }, stops.map { it.shortBstopId })

        val bus = dataRoute.buses.single()
        // There is one entry per route stop, in order; only the bus's index holds text, made of
        // the word given to testContext followed by the bus number in parentheses.
        route.requestBusLocations(context).forEachIndexed { index, stop ->
            if (index == bus.at) assertEquals(listOf("도착(${bus.number})"), stop.arrivalInfos.map { it.text })
            else assertTrue(stop.arrivalInfos.isEmpty())
        }

        // First time, last time and interval come from the data set, while the run count of 88 is
        // fixed.
        assertEquals("첫차:${dataRoute.firstTime}\n막차:${dataRoute.lastTime}\n배차간격:${dataRoute.interval}분\n운행횟수:88회",
            route.requestRouteInfo(context))
    }
}
