/*
 * Robolectric tests of the arrival-info home-screen widget. place() creates an
 * ArrivalInfosWidgetProvider widget through the shadowed AppWidgetManager and returns its view.
 * bookmark() adds an arrival through the stop screen's row menu, using pickInFirstRowMenu from the
 * notification test. The tests then read the widget's title, subtitle and content TextViews, or
 * click its views. Bookmarks must be empty before each test, so the @Before method deletes all of
 * them.
 */
package net.velrotor.android.koreabus.activity

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.manager.BookmarkManager
import net.velrotor.android.koreabus.manager.Configuration
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ArrivalInfosWidgetTest {
    /**
     * A getter rather than a stored value, so the shadow is looked up again on each access from
     * the application of the test that is running.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
    private fun place() = onMainThread { widgets.getViewFor(widgets.createWidget(ArrivalInfosWidgetProvider::class.java, R.layout.view_arrival_infos_widget)) }
    private fun View.text(id: Int) = onMainThread { findViewById<TextView>(id).text.toString() }

    /** Bookmarks the first route's arrival at 서창동주민센터, as its stop screen does. */
    private fun bookmark() {
        pickInFirstRowMenu("서창동주민센터", R.string.add_arrival_info_to_bookmark)
        onMainThread { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
    }

    @Before
    fun noBookmarks() = onMainThread { BookmarkManager.itemsFor(Configuration.Key.BOOKMARK).toList().forEach { BookmarkManager.delete(Configuration.Key.BOOKMARK, it) } }

    @Test
    fun theWidgetShowsABookmarkedArrivalAndRefreshesIt() {
        val widget = place()
        // With no bookmark, the title shows the no_bookmark_arrival_info string rather than a stop
        // name.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_bookmark_arrival_info), widget.text(R.id.titleTextView))

        bookmark()
        // The title changes only after the bookmark is added, so it is awaited rather than read
        // once.
        assertTrue(waitFor { widget.text(R.id.titleTextView).startsWith("서창동주민센터") })
        assertTrue(widget.text(R.id.subtitleTextView).startsWith("37101"))

        onMainThread { widget.findViewById<View>(R.id.refreshButton).performClick() }
        // The first argument is the failure message, so a failed run prints the content text the
        // widget actually held.
        assertTrue(widget.text(R.id.contentTextView), waitFor { widget.text(R.id.contentTextView).contains("현위치: 송도") })
    }

    @Test
    fun theWidgetLoadsTheArrivalWhenUpdatedAndWhenItsTextIsTapped() {
        bookmark()
        val widget = place()
        assertTrue(waitFor { widget.text(R.id.contentTextView).contains("현위치: 송도") })
        bookmark() // a fresh copy, not loaded, shown first
        // The unloaded copy shows this placeholder in place of an arrival until the content text
        // is tapped.
        assertTrue(waitFor { widget.text(R.id.contentTextView) == "클릭하여 도착정보 조회" })
        onMainThread { widget.findViewById<View>(R.id.contentTextView).performClick() }
        assertTrue(waitFor { widget.text(R.id.contentTextView).contains("현위치: 송도") })
    }
}
