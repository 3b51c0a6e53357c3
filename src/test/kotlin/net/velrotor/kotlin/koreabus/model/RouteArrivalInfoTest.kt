/*
 * Tests Route.ArrivalInfo.parse, which turns an arrival message into flags, counts and times.
 * Keywords such as 곧 도착, 출발대기, 운행종료 and 정보없음 set flags. Numbers followed by 분, 초, 번째 전 or 구간전 set
 * the seconds and stop counts.
 */
package net.velrotor.kotlin.koreabus.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteArrivalInfoTest {
    private fun parsed(message: String) = Route.ArrivalInfo.parse(message)

    @Test
    fun parseReadsKeywordsBeforeNumbers() {
        assertEquals(true, parsed("곧 도착").willArriveSoon)
        assertEquals(true, parsed("출발대기(3분)").readyToStart)
        // A waiting bus's minutes are not taken as arrival seconds.
        assertNull(parsed("출발대기(3분)").estimatedSeconds)
        assertEquals(true, parsed("운행종료").end)
        assertEquals(true, parsed("정보없음").unknown)
        assertEquals(2, parsed("전전").estimatedBusStopCount)
        assertEquals("기점", parsed("기점").currentBusStop?.name)
        // 09:30 becomes milliseconds from midnight: 9 × 3600000 + 30 × 60000 = 34200000.
        assertEquals(9L * 3600_000 + 30 * 60_000, parsed("기점출발 09:30").scheduledTimeToStart)
        assertEquals(true, parsed("기점출발").startedFromFirst)
    }

    @Test
    fun parseReadsMinutesSecondsAndStops() {
        val info = parsed("3분 20초 [2번째 전]")
        // 3 × 60 + 20 = 200 seconds.
        assertEquals(200, info.estimatedSeconds)
        assertEquals(2, info.estimatedBusStopCount)
        assertEquals(4, parsed("4구간전").estimatedBusStopCount)
        // text that says nothing known is kept, so the arrival still shows
        assertEquals(listOf("회차지"), parsed("회차지").additionalComponents)
        // An info with nothing set is not valid.
        assertFalse(Route.ArrivalInfo().isValid())
    }
}
