/*
 * Downloads Gwangyang's bus stop list and then its bus route list as JSON, converts each entry
 * through GwangyangDataProvider and passes every result to the inherited resultWriter. Both fetch
 * methods share one path: a synchronous GET, a step that turns the reply into either a JsonObject
 * or an exception, then a walk down data.result. Request and parse failures are added to the
 * inherited exceptions list instead of being thrown, so a failed stop fetch still lets the route
 * fetch run.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.dataprovider.GwangyangDataProvider
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class GwangyangScraper : AbstractScraper() {

    /**
     * Stops are fetched and written before routes; an exception escaping scrapBusStops would skip
     * the route fetch.
     */
    override fun scrap() {
        scrapBusStops()
        scrapRoutes()
    }

    private fun scrapBusStops() {
        // Blocking GET decoded as UTF-8; the returned Response holds either a body string or an
        // exception.
        val response = HTTPRequestUtility.getInstance().requestSync("https://its.gwangyang.go.kr/bus-info/bus-stop-list", "GET", null, null, null, "utf-8", true)
        val value = response.value
        var exception: Exception? = response.exception
        // A reply with neither a body nor an exception still counts as a failure, so the parse
        // step below has a cause to report.
        if (exception == null && value == null) {
            exception = ResponseStringIsNullException()
        }
        // Parse the response body as a JSON object, keeping the failure cause otherwise
        val jsonResponse: HTTPRequestUtility.Response<JsonObject> = run {
            if (value != null) {
                try {
                    val obj = value.toJsonObjectOrNull()
                    if (obj != null) return@run HTTPRequestUtility.Response<JsonObject>(obj)
                    // A body that parses to no object becomes a JSONException, while a parse that
                    // throws keeps the thrown exception instead.
                    exception = JSONException()
                } catch (e: Exception) {
                    return@run HTTPRequestUtility.Response<JsonObject>(null, e)
                }
            }
            HTTPRequestUtility.Response<JsonObject>(null, exception ?: UnknownHTTPException())
        }
        // Recording the cause here means a failed fetch writes nothing, yet scrap carries on.
        jsonResponse.exception?.let { exceptions.add(it) }
        val doc = jsonResponse.value
        doc?.let { d ->
            d["data"]?.let { e ->
                val data = try {
                    // A data or result field of the wrong JSON type becomes null and quietly ends
                    // the walk, without adding anything to exceptions.
                    e.asJsonObject
                } catch (e: Exception) {
                    null
                }
                data?.let { _ ->
                    val result = try {
                        data["result"]?.asJsonArray
                    } catch (e: Exception) {
                        null
                    }
                    result?.forEach { e ->
                        val busStop = GwangyangDataProvider.createBusStop(e.asJsonObject)
                        resultWriter.write(busStop)
                    }
                }
            }
        }
    }

    private fun scrapRoutes() {
        // Same flow as scrapBusStops against the route list endpoint, with each entry built by
        // createRoute instead.
        val response = HTTPRequestUtility.getInstance().requestSync("https://its.gwangyang.go.kr/bus-info/bus-route-list", "GET", null, null, null, "utf-8", true)
        val value = response.value
        var exception: Exception? = response.exception
        if (exception == null && value == null) {
            exception = ResponseStringIsNullException()
        }
        // Parse the response body as a JSON object, keeping the failure cause otherwise
        val jsonResponse: HTTPRequestUtility.Response<JsonObject> = run {
            if (value != null) {
                try {
                    val obj = value.toJsonObjectOrNull()
                    if (obj != null) return@run HTTPRequestUtility.Response<JsonObject>(obj)
                    exception = JSONException()
                } catch (e: Exception) {
                    return@run HTTPRequestUtility.Response<JsonObject>(null, e)
                }
            }
            HTTPRequestUtility.Response<JsonObject>(null, exception ?: UnknownHTTPException())
        }
        jsonResponse.exception?.let { exceptions.add(it) }
        val doc = jsonResponse.value
        doc?.let { d ->
            d["data"]?.let { e ->
                val data = try {
                    e.asJsonObject
                } catch (e: Exception) {
                    null
                }
                data?.let { _ ->
                    val result = try {
                        data["result"]?.asJsonArray
                    } catch (e: Exception) {
                        null
                    }
                    result?.forEach { e ->
                        val route = GwangyangDataProvider.createRoute(e.asJsonObject)
                        resultWriter.write(route)
                    }
                }
            }
        }
    }

}
