/*
 * Tests the main screen's menu. openMenu presses the menu button and picks an entry by its string
 * resource, and the AlertDialog that opens is then answered. The notice is compared with the
 * replacement DataSet's configuration. Cache clearing is checked on cacheDir and the latest toast,
 * and history clearing brings the welcome text back. Backup writes the bookmark file once the
 * storage permission result is delivered by hand, and restore brings back a deleted stop while
 * resetting the filter and page. The @Before method empties history and bookmarks.
 */
package net.velrotor.android.koreabus.activity

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.manager.BookmarkFilterType
import net.velrotor.android.koreabus.manager.BookmarkManager
import net.velrotor.android.koreabus.manager.Configuration
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.openScreen
import net.velrotor.android.koreabus.pickInPopupMenu
import net.velrotor.android.koreabus.indexedDatabase
import net.velrotor.android.koreabus.textsIn
import net.velrotor.android.koreabus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import replacement.DataSet

/** The main screen's menu (MainFragment): notice, clearing the cache and the history, bookmark backup and restore. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MainMenuTest {
    @Before
    fun startEmpty() = onMainThread {
        BookmarkManager.removeAllHistory()
        BookmarkManager.itemsFor(Configuration.Key.BOOKMARK).toList().forEach { BookmarkManager.delete(Configuration.Key.BOOKMARK, it) }
    }

    private fun openMenu(main: MainActivity, title: Int) = onMainThread {
        main.findViewById<View>(R.id.menuButton).performClick()
        pickInPopupMenu(main.getString(title))
    }

    /**
     * Looked up on each access, so it always refers to the dialog opened last; the cast fails if
     * that is not an AlertDialog.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun noticeFromTheServerIsShownAndConfirmed() {
        val served = DataSet.instance.configuration
        val main = openScreen(MainActivity::class.java)
        // Waits for the notice to be stored before opening the menu; the result of waitFor is not
        // asserted.
        waitFor { Configuration.valueFor<String>(Configuration.Key.NOTICE) != null }
        openMenu(main, R.string.notice)
        assertEquals(served["notice"].asString, onMainThread { dialog.findViewById<TextView>(R.id.textView)!!.text.toString() })
        onMainThread { dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick() }
        // Confirming changes CONFIRMED_NOTICE_VERSION from 0 to the served noticeVersion.
        waitFor { Configuration.valueFor<Int>(Configuration.Key.CONFIRMED_NOTICE_VERSION) != 0 }
        assertEquals(served["noticeVersion"].asInt, Configuration.valueFor<Int>(Configuration.Key.CONFIRMED_NOTICE_VERSION))
    }

    @Test
    fun cacheAndHistoryAreCleared() {
        val stop = indexedDatabase().searchBusStops("서창", listOf(1)).first().item
        onMainThread { BookmarkManager.addToHistory(stop) }
        val main = openScreen(MainActivity::class.java)
        // Written after the screen opens, so the cache holds at least one file for the menu entry
        // to remove.
        File(main.cacheDir, "route_of_bus_stop_1").writeText("[]")
        assertTrue(onMainThread { textsIn(main.window.decorView) }.contains("서창동주민센터"))

        openMenu(main, R.string.remove_all_cache)
        // Checked with no wait, so every cached file must be gone by the time openMenu returns.
        assertEquals(0, main.cacheDir.list()!!.size)
        assertEquals(main.getString(R.string.all_cache_removed), ShadowToast.getTextOfLatestToast())

        openMenu(main, R.string.remove_all_history)
        Thread.sleep(500)
        val texts = onMainThread { textsIn(main.window.decorView) }
        assertFalse(texts.contains("서창동주민센터"))
        assertTrue(texts.any { it.startsWith("어서 오세요") })
    }

    @Test
    fun bookmarksAreBackedUpToAFileAndRestored() {
        val stop = indexedDatabase().searchBusStops("서창", listOf(1)).first().item
        val route = indexedDatabase().searchRoutes("113", listOf(1)).first().item
        onMainThread { listOf(route, stop).forEach { BookmarkManager.addToBookmark(it, null) } }
        val main = openScreen(MainActivity::class.java)

        openMenu(main, R.string.backup_bookmark_to_file)
        // The neutral button goes on to the permission request.
        onMainThread { dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick() }
        // Robolectric does not answer permission requests itself, so the test grants the
        // permission and then passes the last request's code and permissions to
        // onRequestPermissionsResult.
        shadowOf(main.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        onMainThread {
            val request = shadowOf(main).lastRequestedPermission
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        assertTrue(BookmarkManager.getBookmarkFile().readText().contains("서창동주민센터"))

        onMainThread {
            BookmarkManager.delete(Configuration.Key.BOOKMARK, stop)
            // Removes the stop and picks the route filter, so the restore has an entry to bring
            // back and a filter to reset.
            BookmarkFilterType.selectedType = BookmarkFilterType.ROUTE
        }
        openMenu(main, R.string.restore_bookmark_from_file)
        onMainThread { dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        Thread.sleep(500)
        val bookmarks = (main.supportFragmentManager.findFragmentByTag("mainFragment") as MainFragment).historyBookmarkFragment.pagerAdapter.bookmarkFragment
        assertTrue(onMainThread { textsIn(bookmarks.view!!) }.containsAll(listOf("서창동주민센터", "113")))
        assertEquals(BookmarkFilterType.ALL, BookmarkFilterType.selectedType)
        // After the restore, the filter is back to ALL and the pager is on page index 1.
        assertEquals(1, onMainThread { main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager).currentItem })
    }
}
