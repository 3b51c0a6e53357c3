/*
 * Exercises the search screen in three ways. Typing a keyword searches the areas in
 * Configuration.selectedAreaCodes. The filter dialog narrows the results to one kind. An intent
 * carrying area, filter and keyword fills the screen as soon as it opens. A second case calls
 * DatabaseManager's searchRoutes and searchBusStops directly and sorts the hits, so the expected
 * lists show the ordering of SearchResultItem. The selected areas are set on the main thread
 * before the screen opens, and fixed sleeps come between an input and the titles being read.
 */
package net.velrotor.android.koreabus.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.Action
import net.velrotor.android.koreabus.manager.Configuration
import net.velrotor.android.koreabus.manager.DatabaseManager
import net.velrotor.android.koreabus.manager.SearchFilterType
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.openScreen
import net.velrotor.android.koreabus.textsIn
import net.velrotor.kotlin.koreabus.model.Area
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SearchActivityTest {
    /**
     * Titles of the list items in display order, read on the main thread.
     */
    private fun titles(activity: SearchActivity) = onMainThread { activity.itemListFragment.items.map { it.title } }

    @Test
    fun keywordFindsRoutesAndStopsOfTheSelectedAreasByFilterAndAnIntentSearchesAtOnce() {
        onMainThread { Configuration.selectedAreaCodes = listOf(Area.INCHEON.code) }
        val activity = openScreen(SearchActivity::class.java)
        // Setting the text alone starts the search; no button is pressed.
        onMainThread { activity.findViewById<TextView>(R.id.editText).text = "1" }
        Thread.sleep(1500)
        // The route named "1" first, then those starting with it, then the stops whose number holds it.
        assertEquals(listOf("1", "10", "113", "부평역", "서창동주민센터", "송도", "인천터미널"), titles(activity))
        // The first two texts belong to route 1: its name, then a line ending with its direction
        // 송도 ~ 부평역.
        assertEquals(listOf("1", "3, 송도 ~ 부평역"), onMainThread { textsIn(activity.itemListFragment.requireView()).take(2) })

        onMainThread {
            // Item 2 of the filter dialog is the route filter, as the next assertion shows. The
            // choice is stored where SearchFilterType.getSelectedType reads it.
            activity.findViewById<View>(R.id.filterTypeButton).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.run { performItemClick(this, 2, 2L) }
        }
        Thread.sleep(1500)
        assertEquals(SearchFilterType.ROUTE, onMainThread { SearchFilterType.getSelectedType() })
        // With routes only, the four stops drop out and the routes keep their order.
        assertEquals(listOf("1", "10", "113"), titles(activity))

        // Extras keys as the screen reads them. The filter is passed as its code, not as the enum.
        val intent = Intent(Action.SEARCH.string).putExtra("AREA_CODE", Area.SEOUL.code)
            .putExtra("SEARCH_FILTER_TYPE", SearchFilterType.BUS_STOP.code).putExtra("KEYWORD", "광화")
        val instant = openScreen(SearchActivity::class.java, intent, 2000)
        // The screen shows the keyword, the filter label and the area name, then the one result's
        // title and stop number.
        assertEquals(listOf("광화", "정류장만", "서울", "광화문", "01004"), onMainThread { textsIn(instant.window.decorView) })
        // When an intent names an area, the area selection button is not shown.
        assertFalse(onMainThread { instant.findViewById<View>(R.id.areaSelectButton).isShown })
    }

    @Test
    fun searchRanksEqualBeforeStartingBeforeContainingNameOrStopNumber() {
        // No areas are selected. The searches below pass their area codes themselves, and the
        // screen is opened only before DatabaseManager.instance is read.
        onMainThread { Configuration.selectedAreaCodes = emptyList() }
        openScreen(SearchActivity::class.java)
        val database = DatabaseManager.instance!!
        // sorted() uses SearchResultItem's own ordering, so each expected list is the ranking.
        fun titles(items: Array<DatabaseManager.SearchResultItem>) = items.sorted().map { it.item.title }
        fun codes(vararg areas: Area) = areas.map { it.code }
        // 10 equals the keyword, 101 starts with it, and 110 only contains it, across three areas.
        assertEquals(listOf("10", "101", "110"), titles(database.searchRoutes("10", codes(Area.INCHEON, Area.SEOUL, Area.CHEONAN))))
        // The keyword is matched against stop numbers too, in several areas at once, and ranked
        // the same way.
        assertEquals(listOf("진주터미널", "서창동주민센터"), titles(database.searchBusStops("7101", codes(Area.JINJU, Area.INCHEON))))
        // 중앙동 and 중앙시장 start with the keyword and 창원중앙역 only contains it, so it comes last.
        assertEquals(listOf("중앙동", "중앙시장", "창원중앙역"), titles(database.searchBusStops("중앙", codes(Area.BUSAN, Area.DAEJEON, Area.CHANGWON))))
    }
}
