/*
 * Requests the Android meta JSON over https with a GET and checks that the reply has no exception
 * and carries the data set's configuration "notice" string.
 */
package replacement

import net.velrotor.kotlin.utility.HTTPRequestUtility
import org.junit.Assert.assertEquals
import org.junit.Test

class ConfigurationServerTest {
    @Test
    fun servesTheConfigurationOverTLSThroughTheProxy() {
        val reply = HTTPRequestUtility.instance.requestSync<com.google.gson.JsonObject>(
            "https://config.example/api/meta_android", "GET", null, null, null, "utf-8", false)
        assertEquals(null, reply.exception)
        assertEquals(DataSet.instance.configuration["notice"].asString, reply.value!!["notice"].asString)
    }
}
