/*
 * Tests V2C, which converts the kotlin.koreabus models into the appcore models. An arrival info
 * becomes display content with text, style and score, and routes and stops convert to the appcore
 * types and back while keeping their ids.
 */
package net.velrotor.koreabusappcore

import net.velrotor.koreabusappcore.model.BaseInfo
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class V2CTest {
    @Test
    fun arrivalInfoBecomesTextStyleAndPriority() {
        // 3 minutes 20 seconds, two stops before, and low floor. The text names each part, the
        // style is positive and the score is 29.
        val coming = V2C.v1(Route.ArrivalInfo.parse("3분 20초 [2번째 전]").apply { lowBus = true })
        assertEquals("도착예정: 약 3분 20초 후, 남은정류소: 2개, 저상버스", coming.text)
        assertEquals(BaseInfo.Content.Style.POSITIVE, coming.style)
        assertEquals(29, coming.score)

        // A negative stop count with leaved set reads as a bus past this stop, using the count's
        // absolute value, 2.
        val leaved = V2C.v1(Route.ArrivalInfo().apply { estimatedBusStopCount = -2; leaved = true })
        assertEquals("이 정류소를 떠난 버스가 2번째 정류소 이후를 지나고 있습니다.", leaved.text)
        assertEquals(BaseInfo.Content.Style.NEGATIVE, leaved.style)
        // An ended service is shown as negative too.
        assertEquals(BaseInfo.Content.Style.NEGATIVE, V2C.v1(Route.ArrivalInfo.parse("운행종료")).style)
    }

    @Test
    fun modelsOfProviderAreasConvertBothWays() {
        val route = Route().apply {
            area = Area.INCHEON; routeID = "165000001"; name = "9"; firstBusStopName = "A"; lastBusStopName = "B"
        }
        val v1 = V2C.v1(route)
        // An Incheon route becomes RouteV2Support, whose routeDir joins the first and last stop
        // names with " ~ ".
        assertTrue(v1 is RouteV2Support)
        assertEquals("A ~ B", v1.routeDir)
        assertEquals("165000001", V2C.v2(v1).routeID)

        val stop = V2C.v1(BusStop().apply { area = Area.GWANGJU; busStopID = "7"; latitude = 35.1 })
        assertTrue(stop is BusStopV2Support)
        // Longitude was never set and comes out as 0.0.
        assertEquals(0.0, stop.longitude, 0.0)
        assertEquals("7", V2C.v2(stop).busStopID)
    }
}
