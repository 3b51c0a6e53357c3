/*
 * Tests BookmarkManager's history and bookmark lists using Incheon stops and routes built in
 * place. Ids are compared through ids(), which reads bstopId for stops and routeId for everything
 * else. The manager keeps its lists in one shared object, so each case first empties the history
 * and bookmarks. The cases cover the size limit and order of the history, filtering and moving
 * bookmarks by type, and restoring from the legacy backup file.
 */
package net.velrotor.android.koreabus.manager

import net.velrotor.koreabusappcore.model.BaseInfo
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.koreabus.model.Area
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BookmarkManagerTest {
    private fun stop(id: Int) = BusStop.createInstance(Area.INCHEON).apply { bstopId = "$id"; bstopNm = "정류소$id" }
    private fun route(id: Int) = Route.createInstance(Area.INCHEON).apply { routeId = "$id"; routeNo = "$id" }
    /**
     * Any item that is neither a BusStop nor a Route would throw ClassCastException here.
     */
    private fun ids(items: List<BaseInfo>) = items.map { (it as? BusStop)?.bstopId ?: (it as Route).routeId }

    @Before
    fun startEmpty() {
        BookmarkManager.removeAllHistory()
        // The items are copied with toList before deleting, so the loop walks a copy while the
        // bookmarks shrink.
        BookmarkManager.itemsFor(Configuration.Key.BOOKMARK).toList().forEach { BookmarkManager.delete(Configuration.Key.BOOKMARK, it) }
    }

    @Test
    fun historyKeepsTheTwentyLatestNewestFirst() {
        (1..21).forEach { BookmarkManager.addToHistory(stop(it)) }
        // Stops 1 to 21 make 21 entries, and the oldest, 1, falls out. Adding 5 again moves it to
        // the front instead of duplicating it. The result is 5, 21, 20 … 6, 4, 3, 2: twenty items.
        BookmarkManager.addToHistory(stop(5))
        assertEquals((listOf(5) + (21 downTo 2).filter { it != 5 }).map { "$it" }, ids(BookmarkManager.itemsFor(Configuration.Key.HISTORY)))
    }

    @Test
    fun bookmarksAreFilteredByTypeAndMovedWithinTheFilter() {
        // Added as stop 2, route 1, stop 1, yet the stop filter lists 1 before 2, so each new
        // bookmark goes to the front. The list is stop 1, route 1, stop 2.
        listOf(stop(2), route(1), stop(1)).forEach { BookmarkManager.addToBookmark(it, null) }
        assertEquals(listOf("1", "2"), ids(BookmarkManager.filteredItemsBy(BookmarkFilterType.BUS_STOP)))
        assertEquals(listOf("1"), ids(BookmarkManager.filteredItemsBy(BookmarkFilterType.ROUTE)))
        assertEquals(0, BookmarkManager.filteredItemsBy(BookmarkFilterType.ARRIVAL_INFO).size)

        // Indexes count only among stops. Stop 1 moves behind stop 2, giving route 1, stop 2, stop
        // 1 in the full list.
        BookmarkManager.move(Configuration.Key.BOOKMARK, 0, 1, BookmarkFilterType.BUS_STOP)
        assertEquals(listOf(BaseInfo.Type.ROUTE, BaseInfo.Type.BUS_STOP, BaseInfo.Type.BUS_STOP), BookmarkManager.itemsFor(Configuration.Key.BOOKMARK).map { it.type })
        assertEquals(listOf("1", "2", "1"), ids(BookmarkManager.filteredItemsBy(BookmarkFilterType.ALL)))
    }

    @Test
    fun restoreReadsTheLegacyBackup() {
        // Deleted first, so restoring reports FILE_NOT_EXISTS instead of reading a leftover file.
        val file = BookmarkManager.getBookmarkFile().apply { delete() }
        assertEquals(BookmarkManager.Companion.BookmarkRestoreResult.FILE_NOT_EXISTS, BookmarkManager.restoreBookmarkFromFile())

        val stop = """{"area":1,"bstopId":"164000101","bstopNm":"서창동주민센터"}"""
        val route = """{"area":1,"routeId":"165000001","routeNo":"1"}"""
        // The backup holds three lists: stop-and-route arrival pairs, stops, and routes. All three
        // become bookmarks in that order, and a pair is titled "stop - route".
        file.writeText("""{"busStopRouteArrivalList":[{"busStop":$stop,"route":$route}],"busStopList":[$stop],"routeList":[$route]}""")
        assertEquals(BookmarkManager.Companion.BookmarkRestoreResult.SUCCEED, BookmarkManager.restoreBookmarkFromFile())
        assertEquals(listOf("서창동주민센터 - 1", "서창동주민센터", "1"), BookmarkManager.itemsFor(Configuration.Key.BOOKMARK).map { it.title })
    }
}
