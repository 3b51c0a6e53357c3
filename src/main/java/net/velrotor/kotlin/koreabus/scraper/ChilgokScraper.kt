/*
 * Scrapes bus routes and bus stops for Area.CHILGOK from two web endpoints and passes each one to
 * resultWriter. Request errors returned by HTTPRequestUtility are added to exceptions instead of
 * being thrown. scrap runs the route pass first and then the stop pass. busStopIDs is instance
 * state that removes duplicate stops across keyword searches.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonArray
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility
import org.jsoup.nodes.Document

class ChilgokScraper : AbstractScraper() {

    /**
     * Holds the STOP_ID of every stop already written. It is never cleared, so a second
     * scrapBusStops call on the same instance writes no stop seen before.
     */
    private val busStopIDs: MutableList<String> = mutableListOf()

    override fun scrap() {
        scrapRoutes()
        scrapBusStops()
    }

    fun scrapRoutes() {
        val (document, exception) = HTTPRequestUtility
                .getInstance()
                .requestSync<Document>(
                        "https://bus.chilgok.go.kr/moMap/mBusRoute.do",
                        "GET",
                        null,
                        null,
                        null,
                        "utf-8",
                        true
                )

        // The document is still parsed when an exception is also returned; only a null document
        // skips parsing.
        exception?.let { exceptions.add(it) }
        document?.let {
            it.select("ul.search_result li").forEach { li ->
                val routeName = li.select("#routeNm").text()
                // jsoup's attr returns an empty string when the id is absent, so such a route is
                // written with an empty routeID.
                val routeId = li.select("div.info_txt").attr("id")
                // Text is wrapped in one character on each side, e.g. "(A → B)"
                val busStopString = li.select("span.b_exp").text().drop(1).dropLast(1).trim()
                // A route whose text has no arrow is skipped; parts after the second are ignored.
                val stopNames = busStopString.split("\u2192").map { it.trim() }
                if (stopNames.size < 2) return@forEach
                // For "(A → B → C)", lastBusStopName becomes B, not C.
                val (startBusStopName, endBusStopName) = stopNames
                val route = Route().apply {
                    area = Area.CHILGOK
                    routeID = routeId
                    name = routeName
                    firstBusStopName = startBusStopName
                    lastBusStopName = endBusStopName
                }

                resultWriter.write(route)
            }
        }
    }

    /**
     * Only stops that match at least one of these 16 keywords are collected; a stop matching
     * several keywords comes back more than once.
     */
    fun scrapBusStops() {
        // Search keywords: Korean initial consonants, a latin letter and a digit
        listOf(
                "\u3131", "\u3134", "\u3137", "\u3139", "\u3141", "\u3142", "\u3145", "\u3147", "\u3148", "\u314a", "\u314b", "\u314c", "\u314d", "\u314e",
                "a",
                "0"
        ).forEach { keyword ->
            val (bodyJsonArray, exception) = HTTPRequestUtility
                    .getInstance()
                    .requestSync<JsonArray>(
                            "https://bus.chilgok.go.kr/MoCitybus/AjaxSearchStop.do",
                            "POST",
                            mapOf("searchKeyword" to keyword),
                            null,
                            null,
                            "utf-8",
                            true
                    )

            // A failed keyword discards its results and moves on to the next keyword.
            if (exception != null) {
                exceptions.add(exception)
                return@forEach
            }

            bodyJsonArray?.forEach { jsonElement ->
                jsonElement.asJsonObject.run {
                    // A missing key gives null from get. A JSON null or a value of the wrong type
                    // throws in asInt, asString or asDouble, and the catch turns that into null
                    // too.
                    val busStopId = get("STOP_ID")?.run { try { asInt } catch (e: Exception) { null } }
                    val shortBusStopId = get("STOP_SERVICEID")?.run { try { asInt } catch (e: Exception) { null } }
                    val busStopName = get("STOP_KNAME")?.run { try { asString } catch (e: Exception) { null } }
                    val lng = get("LOCAL_X")?.run { try { asDouble } catch (e: Exception) { null } }
                    val lat = get("LOCAL_Y")?.run { try { asDouble } catch (e: Exception) { null } }
                    val busStop = BusStop().apply {
                        area = Area.CHILGOK
                        busStopID = busStopId?.toString()
                        this.shortBusStopID = shortBusStopId?.toString()
                        name = busStopName
                        longitude = lng
                        latitude = lat
                    }

                    // A stop with no STOP_ID is never written. If keywords "a" and "0" both return
                    // STOP_ID 1234, only the first one is written.
                    if (!busStopIDs.contains(busStop.busStopID) && busStopId != null) {
                        resultWriter.write(busStop)

                        // This stores the same string as busStopID, so the contains check above
                        // matches it.
                        busStopIDs.add(busStopId.toString())
                    }
                }
            }
        }
    }

}
