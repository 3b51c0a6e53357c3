/*
 * Scrapes Jeonju bus routes and bus stops from the city's web service and passes each record to
 * resultWriter. Each request goes out as a synchronous POST, and its JSON "resultList" array is
 * mapped onto Route or BusStop objects. Route scraping runs in two levels: group lists for brt_low
 * "0" and "1", then a sub-list for each BRT_NO found. A request that fails is added to exceptions
 * and only that step is skipped, so scraping goes on with the other requests.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.getAs
import net.velrotor.kotlin.utility.parseResponse

class JeonjuScraper : AbstractScraper() {
    /**
     * Holds the route IDs already written, across all scrapSubRoutes calls; it is never cleared,
     * so a second scrap() on the same instance writes none of those routes again.
     */
    private val routeIDs = mutableListOf<String>()

    override fun scrap() {
        scrapRoutes()
        scrapBusStops()
    }

    private fun scrapRoutes() {
        listOf("0", "1").forEach { brtLow ->
            val params = mapOf("locale" to "ko-kr", "brt_low" to brtLow)

            var (response, e) = HTTPRequestUtility.getInstance()
                    .requestSync("https://www.jeonjuits.go.kr/bis/selectGrpRouteList.do", "POST", params, null, null, "utf-8", true)
            // Without this, a null body with no error would pass on as an empty result, and the
            // failure would not be recorded in exceptions.
            if (e == null && response == null) e = ResponseStringIsNullException()
            val parsed = response.parseResponse<JsonObject>(e)
            e = parsed.exception
            if (e != null) {
                exceptions.add(e)
                // Only ends this brtLow pass, so a failure for "0" still lets "1" be requested.
                return@forEach
            }

            parsed.value
                    ?.get("resultList")
                    ?.getAs<JsonArray>()
                    ?.forEach { it.asJsonObject.run {
                        // Rows without BRT_NO are skipped, with no sub-route request made for
                        // them.
                        this.get("BRT_NO")?.getAs<String>()?.let { brtNo ->
                            scrapSubRoutes(brtNo, brtLow)
                        }
                    }}
        }
    }

    private fun scrapSubRoutes(brtNo: String, brtLow: String){
        val params = mapOf("locale" to "ko-kr", "brt_no" to brtNo, "brt_low" to brtLow)

        var (response, e) = HTTPRequestUtility.getInstance()
                .requestSync("https://www.jeonjuits.go.kr/bis/selectBisRouteSubList.do", "POST", params, null, null, "utf-8", true)
        if (e == null && response == null) e = ResponseStringIsNullException()
        val parsed = response.parseResponse<JsonObject>(e)
        e = parsed.exception
        if (e != null) {
            exceptions.add(e)
            return
        }

        parsed.value
                ?.get("resultList")
                ?.getAs<JsonArray>()
                ?.forEach { it.asJsonObject.run {
                    val route = Route()
                    route.area = Area.JEONJU
                    route.routeID = this.get("BRT_STDID")?.getAs()
                    // The name comes from the group's BRT_NO, shared by every sub-route row, not
                    // from a field of the row itself.
                    route.name = brtNo
                    route.firstBusStopName = this.get("BRT_SNAME")?.getAs()
                    route.lastBusStopName = this.get("BRT_ENAME")?.getAs()
                    route.meta = this
                    // A BRT_SUBID of "0" gives the first label; any other value, or a missing
                    // field, gives the second.
                    route.type = when (this.get("BRT_SUBID")?.getAs<String>()) {
                        "0" -> "본선"
                        else -> "분선"
                    }

                    // Routes with no BRT_STDID are never written, and an ID that is already in
                    // routeIDs is dropped.
                    route.routeID?.let {
                        if (!routeIDs.contains(it)) {
                            resultWriter.write(route)
                            routeIDs.add(it)
                        }
                    }
                }}
    }

    private fun scrapBusStops() {
        val params = mapOf("locale" to "ko-kr", "keyword" to "")
        var (response, e) = HTTPRequestUtility.getInstance()
                .requestSync("https://www.jeonjuits.go.kr/bis/selectBisBustopList.do", "POST", params, null, null, "utf-8", true)
        if (e == null && response == null) e = ResponseStringIsNullException()
        val parsed = response.parseResponse<JsonObject>(e)
        e = parsed.exception
        if (e != null) {
            exceptions.add(e)
            return
        }

        parsed.value
                ?.get("resultList")
                ?.getAs<JsonArray>()
                ?.forEach { it.asJsonObject.run {
                    val busStop = BusStop()
                    busStop.area = Area.JEONJU
                    busStop.busStopID = this.get("STOP_ID")?.getAs()
                    busStop.shortBusStopID = this.get("SERVICE_ID")?.getAs()
                    busStop.name = this.get("STOP_NAME")?.getAs()
                    // Replaces the full-width comma with an ASCII comma.
                    busStop.direction = this.get("TO_STOPNAME")?.getAs<String>()?.replace("，",",")

                    // Collapse runs of spaces into a single space
                    busStop.direction?.let {
                        // One replace pass is not enough: "a   b" (three spaces) becomes "a  b",
                        // and then "a b" on the next pass.
                        while (busStop.direction!!.contains("  "))
                            busStop.direction = busStop.direction!!.replace("  ", " ")
                    }

                    busStop.longitude = this.get("LNG")?.getAs()
                    busStop.latitude = this.get("LAT")?.getAs()
                    // Unlike routes, stops are written even when STOP_ID is missing, and repeated
                    // stops are not checked for.
                    resultWriter.write(busStop)
                }}
    }
}
