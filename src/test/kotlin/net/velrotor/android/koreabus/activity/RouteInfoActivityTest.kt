/*
 * Drives the route screen under Robolectric. Each case looks up a route and a stop of one area in
 * the database and lets the application build the intent that opens that route from that stop. It
 * then starts the screen and reads the texts of its list. The first text is the route's details
 * block, and the texts after it give each stop's name and then its number, with a bus line after
 * any stop that a bus is passing. Both cases sleep three seconds before `DatabaseManager.instance`
 * is read with `!!`, which throws if it is still null.
 */
package net.velrotor.android.koreabus.activity

import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.manager.DatabaseManager
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.openScreen
import net.velrotor.android.koreabus.textsIn
import net.velrotor.kotlin.koreabus.model.Area
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/**
 * The instrumentation looper mode keeps the main looper off the test thread, so all view work goes
 * through onMainThread. The qualifier gives a 400 by 1000 dp screen.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w400dp-h1000dp")
class RouteInfoActivityTest {
    /** The route screen of [route] as the screen of [stop] opens it, and the texts of its list. */
    private fun open(area: Area, route: String, stop: String): Pair<RouteInfoActivity, List<String>> {
        // startActivityFor only starts the screen. The intent it built is taken back from the
        // shadow application's queue of started activities. The first search hit for each keyword
        // is used, so the keywords must find the intended route and stop first.
        val intent = onMainThread {
            val database = DatabaseManager.instance!!
            KoreaBusApplication.startActivityFor(database.searchRoutes(route, listOf(area.code)).first().item,
                database.searchBusStops(stop, listOf(area.code)).first().item)
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        }
        // The third argument is the wait passed to openScreen. The list texts are read on the main
        // thread, which owns the views.
        val activity = openScreen(RouteInfoActivity::class.java, intent, 5000)
        return activity to onMainThread { textsIn(activity.itemListFragment.requireView()) }
    }

    @Test
    fun routeScreenShowsItsDetailsAndStopsWithBusesAndHighlightsTheStopItCameFrom() {
        Thread.sleep(3000)
        // Seoul's route details come from its server, Incheon's from the route's meta in the database.
        val (activity, texts) = open(Area.SEOUL, "101", "시청앞")
        // Every bus line begins with this sentence. The low-floor flag follows it when set, and
        // then the bus number.
        val passing = "버스가 이 정류소를 지나고 있습니다.\n"
        // After the details, the texts alternate stop name and stop number. A bus line follows the
        // stop where a bus stands, so 숭례문 and 광화문 each carry one.
        assertEquals(listOf(
            "구간: \n    기점: 서울역버스환승센터\n    종점: 광화문\n운행시간: \n    평일: 05:30 ~ 23:00\n" +
                "배차간격: \n    평일: 12분\n운수업체: \n    서울버스(02-000-0101)",
            "서울역버스환승센터", "01001", "숭례문", "01002", passing + "저상버스, 버스번호: 서울70사1001",
            "시청앞", "01003", "광화문", "01004", passing + "버스번호: 서울70사1002"), texts)
        // Only the stop the screen was opened from is highlighted, here 시청앞.
        assertEquals(listOf("시청앞"), activity.itemListFragment.items.filter { it.isHighlighted }.map { it.title })

        // In Incheon's details, the weekday hours sit under the first stop inside the section
        // block instead of under a separate operating time heading.
        assertEquals("구간: \n    기점: 송도\n        평일: 05:30 ~ 23:00\n    종점: 부평역\n배차간격: \n    평일: 12분\n" +
            "운수업체: \n    인천교통(032-000-0001)", open(Area.INCHEON, "1", "부평역").second.first())
    }

    @Test
    fun databaseRoutesShowTheDetailsTheirMetaGives() {
        Thread.sleep(3000)
        // Shared head of the expected details; each case appends its own count lines.
        val times = "운행시간: \n    05:30 ~ 23:00\n운행횟수: \n    "
        // The count line depends on the route's meta: a bare count here, weekday and weekend
        // counts for Gongju, and all three for Yeosu.
        assertEquals(times + "88회", open(Area.SUNCHEON, "170", "순천터미널").second.first())
        assertEquals(times + "평일: 88회\n    주말: 88회", open(Area.GONGJU, "110", "공주터미널").second.first())
        assertEquals(times + "88회\n    평일: 88회\n    주말: 88회", open(Area.YEOSU, "130", "여수터미널").second.first())
        // Yeongcheon's details put each value on the heading's own line and end with a timetable
        // address.
        assertEquals("운행시간: 05:30 ~ 23:00\n배차간격: 12 ~ 12\n배차시간표:\nhttps://bis.yc.go.kr/bustime.do",
            open(Area.YEONGCHEON, "110", "영천터미널").second.first())
    }
}
