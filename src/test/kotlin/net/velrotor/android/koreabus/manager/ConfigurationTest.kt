/*
 * Checks when Configuration deletes cached files. processConfiguration compares a server-given
 * cacheExpiredTime in seconds with the time of the last clear. checkCacheExpired clears when the
 * stored cache version code differs. The last clear time is stored in milliseconds and the expiry
 * in seconds, so the seeded value is multiplied by 1000.
 */
package net.velrotor.android.koreabus.manager

import com.google.gson.JsonObject
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigurationTest {
    @Test
    fun cacheIsClearedByAnExpiryPastSinceTheLastClearAndByAnotherVersion() {
        val now = System.currentTimeMillis() / 1000
        fun cached() = File(RuntimeEnvironment.getApplication().cacheDir, "info_of_route_1").apply { writeText("[]") }
        fun expire(seconds: Long) = Configuration.processConfiguration(JsonObject().apply { addProperty("cacheExpiredTime", seconds) })
        // The last clear is set to 100 seconds ago.
        Configuration.setOrRemoveFor(Configuration.Key.CACHE_REMOVED_TIME, (now - 100) * 1000)

        val file = cached()
        // An expiry 200 seconds ago is older than the last clear, and one 60 seconds ahead has not
        // arrived, so neither deletes.
        expire(now - 200)
        expire(now + 60)
        assertTrue(file.exists())
        // 10 seconds ago is after the last clear and already past, so the file is removed.
        expire(now - 10)
        assertFalse(file.exists())
        cached()
        // The same expiry no longer clears, because the clear moved the last clear time past it.
        expire(now - 10)
        assertTrue(file.exists())

        Configuration.checkCacheExpired()
        assertTrue(file.exists())
        // Version code 0 differs from the current one. After the check the file is gone and the
        // stored code is 1.
        Configuration.setOrRemoveFor(Configuration.Key.CACHE_VERSION_CODE, 0)
        Configuration.checkCacheExpired()
        assertFalse(file.exists())
        assertEquals(1, Configuration.valueFor<Int>(Configuration.Key.CACHE_VERSION_CODE))
    }
}
