/*
 * Scrapes Daejeon bus routes and bus stops from a city traffic web service and writes each one as
 * a model object through resultWriter. scrap fetches the route list first, then the stop list, and
 * for every stop makes one more request to fill in its coordinates before writing it. Each request
 * is a synchronous JSON POST whose response goes through parseJsonArrayResponse. A failure there
 * is added to exceptions and ends that step early. Fields are read with the valueAs extension,
 * which gives null for missing or mismatched values.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException

class DaejeonScraper: AbstractScraper() {
    /**
     * A failed route scrape only records an exception and returns, so the stop scrape below still
     * runs.
     */
    override fun scrap() {
        scrapRoutes()
        scrapBusStops()
    }

    private fun scrapRoutes() {
        val header = mapOf("Content-Type" to "application/json")

        val (returnString, returnException) = HTTPRequestUtility.getInstance().requestSync(
            address = "https://traffic.daejeon.go.kr/web-service/api/v1/busInfo/getAllBusRoute",
            method = HTTPRequestUtility.HTTPMethodPOST,
            parameters = null,
            body = "{\"routeNo\":\"\",\"routeCd\":\"\"}",
            headers = header,
            charset = "utf-8",
            ignoreSSLException = true
        )

        val (jsonArray, exception) = parseJsonArrayResponse(returnString, returnException)

        // On failure nothing is written for this step; otherwise parseJsonArrayResponse returned a
        // non-null array, which the !! below relies on.
        exception?.let { exceptions += it; return }

        jsonArray!!.forEach {
            val el = it.asJsonObject

            val route = Route().apply {
                area = Area.DAEJEON
                routeID = el["routeCd"]?.valueAs()
                name = el["routeNo"]?.valueAs()
                firstBusStopName = el["origin"]?.valueAs()
                lastBusStopName = el["lastStop"]?.valueAs()

                // Trimmed so that whitespace around routeTp is not passed to daejeonRouteType.
                val routeTypeString = el["routeTp"]?.valueAs<String>()?.trim()

                // The type is looked up only when routeCd was read. An unresolved type is recorded
                // as an exception, but the route is still written with a null type.
                if (routeID != null) {
                    type = StaticValue.daejeonRouteType(routeTypeString, routeID!!)

                    if (type == null) {
                        exceptions += Exception("대전지역의 식별되지 않은 노선유형: $routeTypeString, routeCd = $routeID")
                    }
                }
            }

            resultWriter.write(route)
        }

    }

    private fun scrapBusStops() {
        val header = mapOf("Content-Type" to "application/json")

        val (returnString, returnException) = HTTPRequestUtility.getInstance().requestSync(
            address = "https://traffic.daejeon.go.kr/web-service/api/v1/busInfo/getBusStation",
            method = HTTPRequestUtility.HTTPMethodPOST,
            parameters = null,
            body = "{\"busstopNm\":\"\"}",
            headers = header,
            charset = "utf-8",
            ignoreSSLException = true
        )

        val (jsonArray, exception) = parseJsonArrayResponse(returnString, returnException)

        exception?.let { exceptions += it; return }

        jsonArray!!.forEach {
            val el = it.asJsonObject

            val busStop = BusStop().apply {
                area = Area.DAEJEON
                busStopID = el["nodeId"]?.valueAs()
                shortBusStopID = el["busNodeId"]?.valueAs()
                name = el["busstopNm"]?.valueAs()
            }

            // This is a blocking request for every stop before the stop is written. If it fails,
            // the stop is still written, without coordinates.
            loadAndSetBusStopDetail(busStop)

            resultWriter.write(busStop)
        }
    }

    private fun loadAndSetBusStopDetail(busStop: BusStop) {
        // A missing nodeId is sent as an empty string instead of skipping the request.
        val index = busStop.busStopID ?: ""
        val body = "{\"nodeId\":\"$index\"}"
        val header = mapOf("Content-Type" to "application/json")

        val (returnString, returnException) = HTTPRequestUtility.getInstance().requestSync(
            address = "https://traffic.daejeon.go.kr/web-service/api/v1/busInfo/getBusStationDetail",
            method = HTTPRequestUtility.HTTPMethodPOST,
            parameters = null,
            body = body,
            headers = header,
            charset = "utf-8",
            ignoreSSLException = true
        )

        val (jsonArray, exception) = parseJsonArrayResponse(returnString, returnException)

        exception?.let { exceptions += it; return }

        // Each element overwrites the coordinates, so the last entry wins. An empty array leaves
        // them unset.
        jsonArray!!.forEach {
            val el = it.asJsonObject

            busStop.run {
                latitude = el["gpsLati"]?.valueAs()
                longitude = el["gpsLong"]?.valueAs()
            }
        }
    }

    // Turns the raw response string into a JsonArray, keeping the first exception that occurred
    private fun parseJsonArrayResponse(value: String?, exception: Exception?): HTTPRequestUtility.Response<JsonArray> {
        // When value is non-null, a successful parse returns the array with no exception, even if
        // a transport exception was passed in.
        var ex = exception

        if (ex == null && value == null)
            ex = ResponseStringIsNullException()

        if (value != null) {
            try {
                // asJsonArray throws when the top-level JSON is not an array. That exception, like
                // any parse error, is returned in place of an earlier one.
                val array: JsonArray? = JsonParser.parseString(value)?.asJsonArray
                if (array != null)
                    return HTTPRequestUtility.Response(array, null)
                ex = JSONException()
            } catch (e: Exception) {
                return HTTPRequestUtility.Response(null, e)
            }
        }

        return HTTPRequestUtility.Response(null, ex ?: UnknownHTTPException())
    }

    // Reads the element as the requested type, or null if it cannot be converted
    private inline fun <reified T:Any>JsonElement.valueAs(): T? = try {
        // Dispatches on the reified type, and any type not listed gives null. Conversion errors
        // are caught and also give null, such as asInt on text or asString on an object. Example:
        // a numeric 101 read as String gives "101".
        when(T::class) {
            JsonObject::class -> this.asJsonObject as T
            JsonArray::class -> this.asJsonArray as T
            String::class -> this.asString as T
            Int::class -> this.asInt as T
            Long::class -> this.asLong as T
            Double::class -> this.asDouble as T
            Float::class -> this.asFloat as T
            Boolean::class -> this.asBoolean as T
            else -> null
        }
    }
    catch (e: Exception) {
        null
    }
}
