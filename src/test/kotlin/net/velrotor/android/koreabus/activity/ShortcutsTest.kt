/*
 * Checks the shortcuts of the stop screen. Opening a stop's screen through openStopScreen leaves
 * one dynamic shortcut labeled with the stop's title. The screen's shortcut button opens a dialog,
 * and the name typed into it becomes the label of a pinned shortcut. That shortcut's intent
 * resolves to BusStopInfoActivity and reopens the same stop. The pinned list is polled with
 * waitFor instead of being read right after the click.
 */
package net.velrotor.android.koreabus.activity

import android.content.pm.ShortcutManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.onMainThread
import net.velrotor.android.koreabus.openScreen
import net.velrotor.android.koreabus.stopNamed
import net.velrotor.android.koreabus.textsIn
import net.velrotor.android.koreabus.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class ShortcutsTest {
    @Test
    fun aVisitedStopBecomesADynamicShortcutAndItsShortcutButtonPinsOneThatOpensIt() {
        val application = RuntimeEnvironment.getApplication()
        val screen = openStopScreen("서창동주민센터")
        // The stop whose title the labels and the reopened screen are compared with.
        val stop = stopNamed("서창동주민센터")
        val shortcuts = application.getSystemService(ShortcutManager::class.java)
        // Exactly one dynamic shortcut exists after a single visit.
        assertEquals(listOf(stop.title), shortcuts.dynamicShortcuts.map { it.shortLabel.toString() })

        onMainThread {
            screen.findViewById<android.view.View>(R.id.shortcutButton).performClick()
            // The dialog is found as the most recently shown one, so the button click must come
            // first.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.editText)!!.setText("집 앞")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // Polls until the pin request has landed.
        waitFor { shortcuts.pinnedShortcuts.isNotEmpty() }
        // single() fails if more than one shortcut was pinned.
        val pinned = shortcuts.pinnedShortcuts.single()
        assertEquals("집 앞", pinned.shortLabel.toString())
        val opened = openScreen(BusStopInfoActivity::class.java, pinned.intent)
        // The shortcut's intent must resolve to the stop screen through the package manager, not
        // only open it when the class is named directly.
        assertEquals(BusStopInfoActivity::class.java.name, application.packageManager.resolveActivity(pinned.intent, 0)!!.activityInfo.name)
        assertTrue(onMainThread { textsIn(opened.window.decorView) }.contains(stop.title))
    }
}
