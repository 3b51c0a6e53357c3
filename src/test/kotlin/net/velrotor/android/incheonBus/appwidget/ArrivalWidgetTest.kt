/*
 * Places the arrival widget through the shadow of AppWidgetManager, once for each provider class.
 * It checks that the widget's title and arrival text cycle through the two favourite arrivals
 * stored in @Before. The helpers address a widget by the id createWidget returns and read its
 * views again on every check. Arrival texts appear only after loading, so shows polls with waitFor
 * instead of reading once.
 */
package net.velrotor.android.incheonBus.appwidget

import android.appwidget.AppWidgetManager
import android.os.Environment
import android.view.View
import android.widget.TextView
import net.velrotor.android.incheonBus.AppConstants
import net.velrotor.android.incheonBus.HistoryManager
import net.velrotor.android.incheonBus.R
import net.velrotor.android.incheonBus.data.ArrivalInfo
import net.velrotor.android.incheonBus.model.BusRouteData
import net.velrotor.android.incheonBus.model.BusStopData
import net.velrotor.android.koreabus.indexedDatabase
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.waitFor
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowEnvironment

/** The older arrival widget, both sizes, paging through the favourite arrivals against the replacement servers. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ArrivalWidgetTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

    @Before
    fun favoriteArrivals() {
        // Every HistoryManager call below runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // This waits for the indexed database, because loadInfo on the stops and routes built
        // below reads their details.
        indexedDatabase()
        fun stop(shortId: String) = (AppConstants.busStopClasses[1].newInstance() as BusStopData).apply { setContext(context); setShortBstopId(shortId); loadInfo() }
        fun route(routeId: String) = (AppConstants.busRouteClasses[1].newInstance() as BusRouteData).apply { setContext(context); setRouteId(routeId); loadInfo() }
        // Two favourites are stored: route 165000010 at stop 37101, then route 165000001 at stop
        // 42103, each titled by its toString. The widget first shows 부평역 - 1, the arrival stored
        // second.
        for (arrival in listOf(ArrivalInfo(route("165000010"), stop("37101")), ArrivalInfo(route("165000001"), stop("42103")))) {
            HistoryManager.addHistory(arrival, arrival.toString(), true, HistoryManager.FAVORITE_ARRIVALS)
        }
    }

    /**
     * This returns the new widget's id, with the black arrival layout as its initial view.
     */
    private fun place(provider: Class<out ArrivalAppWidgetProvider>) = onMainThread { widgets.createWidget(provider, R.layout.layout_arrival_app_widget_black) }
    /**
     * The check holds only when the title matches exactly and the arrival text contains the
     * expected part. The destructuring takes the two texts in the order of the ids listed.
     */
    private fun shows(id: Int, title: String, arrival: String) = waitFor {
        onMainThread { listOf(R.id.textViewTitle, R.id.textViewArrival).map { widgets.getViewFor(id).findViewById<TextView>(it).text.toString() } }
            .let { (shownTitle, shownArrival) -> shownTitle == title && shownArrival.contains(arrival) }
    }
    private fun next(id: Int) = onMainThread { widgets.getViewFor(id).findViewById<View>(R.id.buttonNext).performClick() }

    @Test
    fun bothWidgetSizesPageThroughTheFavoriteArrivals() {
        // After two presses the first arrival returns, so two favourites wrap around. Each
        // provider class must behave the same way.
        for (provider in listOf(ArrivalAppWidgetProvider1::class.java, ArrivalAppWidgetProvider2::class.java)) {
            val id = place(provider)
            assertTrue(shows(id, "부평역 - 1", "현위치: 인천터미널"))
            next(id)
            assertTrue(shows(id, "서창동주민센터 - 10", "현위치: 서창동주민센터"))
            next(id)
            assertTrue(shows(id, "부평역 - 1", "현위치: 인천터미널"))
        }
    }

    @Test
    fun eachWidgetsButtonsActOnThatWidget() {
        // One widget of each size is placed and only the small one is paged. The large one must
        // still show the first arrival before the small one moves to the second.
        val (small, large) = listOf(ArrivalAppWidgetProvider1::class.java, ArrivalAppWidgetProvider2::class.java).map { place(it) }
        assertTrue(shows(large, "부평역 - 1", "현위치: 인천터미널"))
        next(small)
        assertTrue(shows(small, "서창동주민센터 - 10", "현위치: 서창동주민센터"))
    }
}
