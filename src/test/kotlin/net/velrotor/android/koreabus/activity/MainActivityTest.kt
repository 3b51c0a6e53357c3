/*
 * Opens the main screen and expects the app name, the map label and a welcome text beginning 어서
 * 오세요, then checks that the search button starts SearchActivity.
 */
package net.velrotor.android.koreabus.activity

import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.openScreen
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.textsIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class MainActivityTest {
    @Test
    fun mainScreenWelcomesANewUserAndOpensTheSearch() {
        val activity = openScreen(MainActivity::class.java)
        val texts = onMainThread { textsIn(activity.window.decorView) }
        assertTrue(texts.containsAll(listOf(activity.getString(R.string.app_name), activity.getString(R.string.map))))
        assertTrue(texts.any { it.startsWith("어서 오세요") })

        onMainThread { activity.findViewById<android.view.View>(R.id.searchButton).performClick() }
        // Robolectric records started activities without launching them, so the check compares the
        // recorded intent's component class name.
        assertEquals(SearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
