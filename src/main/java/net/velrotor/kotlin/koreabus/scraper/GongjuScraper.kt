package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.dataprovider.GongjuDataProvider
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.toJsonObjectOrNull

/**
 * 공주시 데이터 수집기
 */
class GongjuScraper : AbstractScraper() {

    /**
     * 데이터를 수집합니다.
     */
    override fun scrap() {
        // An empty or unreadable stop response still lets routes be scraped, because parse errors
        // are recorded and become null.
        this.scrapBusStops()
        this.scrapRoutes()
    }

    /**
     * 공주시 정류소 정보 수집
     */
    private fun scrapBusStops() {
        val req = HTTPRequestUtility.getInstance().requestSync("https://its.gongju.go.kr/bus-info/bus-stop-list", "GET", null, null, null, "utf-8", true)
        val value = req.value

        // Parse failures leave nothing to scrape
        val obj: JsonObject? = if (value != null) {
            try {
                // A null parse result is thrown and then caught, so it is recorded and ends as null
                // like any other parse error.
                value.toJsonObjectOrNull() ?: throw JSONException()
            } catch (ex: Exception) {
                exceptions.add(ex)
                null
            }
        } else {
            exceptions.add(req.exception ?: ResponseStringIsNullException())
            null
        }

        val resultAsArray =
            try {
                // A missing key gives null, and a key of the wrong JSON type throws and is caught,
                // so either shape writes nothing.
                obj?.getAsJsonObject("data")
                    ?.getAsJsonArray("result")
            } catch (e: Exception) {
                null
            }

        resultAsArray?.forEach {
            // A non-object element throws here outside any catch, which stops the remaining writes
            // and skips scrapRoutes.
            val json: JsonObject = it.asJsonObject

            val busStop = GongjuDataProvider.createBusStop(json)
            this.resultWriter.write(busStop)
        }
    }

    /**
     * 공주시 노선 정보 수집
     */
    private fun scrapRoutes() {
        val req = HTTPRequestUtility.getInstance().requestSync("https://its.gongju.go.kr/bus-info/bus-route-list", "GET", null, null, null, "utf-8", true)
        val value = req.value

        // Parse failures leave nothing to scrape
        val obj: JsonObject? = if (value != null) {
            try {
                value.toJsonObjectOrNull() ?: throw JSONException()
            } catch (ex: Exception) {
                exceptions.add(ex)
                null
            }
        } else {
            exceptions.add(req.exception ?: ResponseStringIsNullException())
            null
        }

        val resultAsArray =
            try {
                obj?.getAsJsonObject("data")
                    ?.getAsJsonArray("result")
            } catch (e: Exception) {
                null
            }

        resultAsArray?.forEach {
            val json: JsonObject = it.asJsonObject

            val route = GongjuDataProvider.createRoute(json)
            this.resultWriter.write(route)
        }
    }
}
