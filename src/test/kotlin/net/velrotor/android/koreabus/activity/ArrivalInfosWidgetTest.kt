package net.velrotor.android.koreabus.activity

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    @Test
    fun theWidgetShowsABookmarkedArrivalAndRefreshesIt() {
        val widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        val widget = onMainThread { widgets.getViewFor(widgets.createWidget(ArrivalInfosWidgetProvider::class.java, R.layout.view_arrival_infos_widget)) }
        fun text(id: Int) = onMainThread { widget.findViewById<TextView>(id).text.toString() }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_bookmark_arrival_info), text(R.id.titleTextView))

        pickInFirstRowMenu("서창동주민센터", R.string.add_arrival_info_to_bookmark)
        onMainThread { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        assertTrue(waitFor { text(R.id.titleTextView).startsWith("서창동주민센터") })
        assertTrue(text(R.id.subtitleTextView).startsWith("37101"))

        onMainThread { widget.findViewById<View>(R.id.refreshButton).performClick() }
        assertTrue(text(R.id.contentTextView), waitFor { text(R.id.contentTextView).contains("현위치: 송도") })
    }
}
