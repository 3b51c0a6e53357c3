package net.velrotor.android.koreabus

import android.app.NotificationManager
import android.os.Looper
import net.velrotor.android.koreabus.manager.DatabaseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KoreaBusApplicationTest {
    @Test
    fun startUpInstallsAndIndexesTheDatabaseAndCreatesTheChannels() {
        val application = RuntimeEnvironment.getApplication() as KoreaBusApplication
        val channels = application.getSystemService(NotificationManager::class.java).notificationChannels
        assertEquals(setOf("DATABASE_INDEXING", "ARRIVAL_INFO"), channels.map { it.id }.toSet())

        val directory = application.getDir("db", 0)
        for (wait in 1..300) {
            if (directory.list()!!.any { it.endsWith(".db.indexed") }) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        assertTrue(directory.list()!!.contains("bus.1.db.indexed"))
        val database = DatabaseManager.instance!!
        assertTrue(database.checkTestQuery())
        assertEquals(listOf("서창동주민센터"), database.searchBusStops("서창", listOf(1)).map { it.item.title })
    }
}
