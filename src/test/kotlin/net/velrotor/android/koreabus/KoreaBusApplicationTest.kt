/*
 * Checks what KoreaBusApplication does at start-up under Robolectric's default looper mode: the
 * notification channels, the installed and indexed database, and the configuration served,
 * compared with DataSet. In this mode queued main-thread work runs only when the test idles the
 * looper, so the local waitFor idles it between tries. It gives up silently after 300 tries of 100
 * ms, leaving the asserts after it to fail.
 */
package net.velrotor.android.koreabus

import android.app.NotificationManager
import android.os.Looper
import net.velrotor.android.koreabus.manager.Configuration
import net.velrotor.android.koreabus.manager.DatabaseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import replacement.DataSet

@RunWith(RobolectricTestRunner::class)
class KoreaBusApplicationTest {
    private fun waitFor(condition: () -> Boolean) {
        for (wait in 1..300) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    @Test
    fun startUpInstallsAndIndexesTheDatabaseAndCreatesTheChannels() {
        val application = RuntimeEnvironment.getApplication() as KoreaBusApplication
        val channels = application.getSystemService(NotificationManager::class.java).notificationChannels
        assertEquals(setOf("DATABASE_INDEXING", "ARRIVAL_INFO"), channels.map { it.id }.toSet())

        val directory = application.getDir("db", 0)
        waitFor { directory.list()!!.any { it.endsWith(".db.indexed") } }
        // The exact file name fixes which database file start-up must have installed and indexed.
        assertTrue(directory.list()!!.contains("bus.20261216.db.indexed"))
        val database = DatabaseManager.instance!!
        assertTrue(database.checkTestQuery())
        // checkTestQuery must pass, and searching 서창 in area 1 must return exactly one title.
        assertEquals(listOf("서창동주민센터"), database.searchBusStops("서창", listOf(1)).map { it.item.title })
    }

    @Test
    fun startUpStoresTheConfigurationTheServerServes() {
        val served = DataSet.instance.configuration
        waitFor { Configuration.valueFor<String>(Configuration.Key.NOTICE) != null }
        assertEquals(served["notice"].asString, Configuration.valueFor<String>(Configuration.Key.NOTICE))
        assertEquals(served["noticeVersion"].asInt, Configuration.valueFor<Int>(Configuration.Key.CURRENT_NOTICE_VERSION))
        assertEquals(served["adSequence"].asString, Configuration.valueFor<String>(Configuration.Key.AD_SEQUENCE))
    }
}
