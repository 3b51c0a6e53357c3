/*
 * Covers the console screen reached by Action.Test. Its first menu item starts a search screen
 * that already shows results. Its second runs the area tests against the servers and writes lines
 * into a console list. The console lines are read from that list's adapter on the main thread and
 * polled until Seoul's test begins. The block of lines from Incheon's header up to Seoul's header
 * must report success for both the stop and route tests and no failure.
 */
package net.velrotor.android.koreabus.activity

import android.content.Intent
import android.widget.ListView
import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.Action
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class TestActivityTest {
    @Test
    fun theConsoleSearchesAtOnceAndTestsTheAreasAgainstTheServers() {
        val intent = Intent(Action.Test.string)
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        // The action string alone must resolve to the console through the package manager.
        assertEquals(TestActivity::class.java.name, packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        stopNamed("서창동주민센터")
        val console = openScreen(TestActivity::class.java, intent, 500)
        val menu = console.findViewById<ListView>(R.id.listView)
        // Item 0 starts a search. Its intent is taken from the console's shadow and then opened
        // explicitly.
        onMainThread { menu.performItemClick(null, 0, 0) }
        val search = shadowOf(console).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, packageManager.resolveActivity(search, 0)!!.activityInfo.name)
        val found = openScreen(SearchActivity::class.java, search)
        assertTrue(onMainThread { textsIn(found.window.decorView) }.contains("서창동주민센터"))

        onMainThread { menu.performItemClick(null, 1, 1) }
        val lines = console.findViewById<ListView>(R.id.consoleListView).adapter
        // Re-reads the adapter on each call, since lines keep arriving while the tests run.
        fun lines() = onMainThread { (0 until lines.count).map { lines.getItem(it).toString() } }
        // Waits up to 120000 for Seoul's header. The test relies on Incheon running before Seoul,
        // so that header closes Incheon's block.
        assertTrue(waitFor(120000) { "test area: seoul" in lines() })
        val incheon = lines().dropWhile { it != "test area: incheon" }.takeWhile { it != "test area: seoul" }
        // The block itself is the failure message, so a failed run shows what Incheon printed.
        assertTrue(incheon.toString(), incheon.any { it.startsWith("testBusStop success") } && incheon.any { it.startsWith("testRoute success") })
        assertTrue(incheon.none { it.endsWith("failed!") })
    }
}
