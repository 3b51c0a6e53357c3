/*
 * Scrapes the Miryang bus information site into BusStop and Route records for Area.MIRYANG and
 * passes each one to resultWriter. Each of the two passes makes a synchronous GET for a euc-kr
 * page and parses it with Jsoup. It then maps the attributes of every result1 element onto a model
 * object. A failed request or parse is added to the shared exceptions list instead of being
 * thrown, so that pass writes nothing and the next one still runs.
 */
package net.velrotor.kotlin.koreabus.scraper

import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import org.jsoup.Jsoup
import org.jsoup.select.Elements

class MiryangScraper: AbstractScraper() {
    /**
     * Stops are scraped first, then routes; a failure in the stop pass returns early and does not
     * prevent the route pass.
     */
    override fun scrap() {
        scrapBusStops()
        scrapRoutes()
    }

    private fun scrapBusStops() {
        val responseSync = HTTPRequestUtility.instance.requestSync(address = "https://bis.miryang.go.kr/bus_map/ajax/station_list.asp?schType=station&keyword1=",
                method = "GET",
                headers = null,
                parameters = null,
                body = null,
                charset = "euc-kr",
                ignoreSSLException = true)
        val html = responseSync.value
        // This is only used when html is null. It then carries the request's own exception, or
        // ResponseStringIsNullException if the request reported none.
        val htmlException = responseSync.exception ?: html?.let { null } ?: ResponseStringIsNullException()
        // The parse result is wrapped in the same Response shape, so request errors, Jsoup errors
        // and a missing body all end up in parseResponse.exception.
        val parseResponse = html?.let {
            try {
                HTTPRequestUtility.Response(value = Jsoup.parse(html),
                        exception = null)
            } catch (exception: Exception) {
                HTTPRequestUtility.Response(value = null,
                        exception = exception)
            }
        } ?: HTTPRequestUtility.Response(value = null,
                exception = htmlException ?: UnknownHTTPException())

        parseResponse.exception?.let { exception ->
            exceptions.add(exception)
            return
        }
        val document = parseResponse.value ?: return
        // Selects elements whose tag name is result1; every field for a stop is read from that
        // element's attributes.
        val infos: Elements? = document.select("result1")

        infos?.forEach { info ->
            val busStop = BusStop()
            busStop.area = Area.MIRYANG
            busStop.busStopID = info.attr("staID")
            busStop.shortBusStopID = info.attr("ARS_ID")
            busStop.name = info.attr("staNm")
            busStop.longitude = info.attr("GPS_X").toDoubleOrNull()
            busStop.latitude = info.attr("GPS_Y").toDoubleOrNull()
            // The subtitle reads "다음 정류소: " followed by the next stop's name; with no nextSta
            // attribute it ends right after the colon.
            busStop.addMeta("subtitleComponents", "다음 정류소: ${info.attr("nextSta")}")

            resultWriter.write(busStop)
        }
    }

    private fun scrapRoutes() {
        val responseSync = HTTPRequestUtility.instance.requestSync(address = "https://bis.miryang.go.kr/bus_map/ajax/line_list.asp?schType=line&keyword1=",
                method = "GET",
                headers = null,
                parameters = null,
                body = null,
                charset = "euc-kr",
                ignoreSSLException = true)
        val html = responseSync.value
        val htmlException = responseSync.exception ?: html?.let { null } ?: ResponseStringIsNullException()
        val parseResponse = html?.let {
            try {
                HTTPRequestUtility.Response(value = Jsoup.parse(html),
                        exception = null)
            } catch (exception: Exception) {
                HTTPRequestUtility.Response(value = null,
                        exception = exception)
            }
        } ?: HTTPRequestUtility.Response(value = null,
                exception = htmlException ?: UnknownHTTPException())

        parseResponse.exception?.let { exception ->
            exceptions.add(exception)
            return
        }

        parseResponse.exception?.let { exception ->
            exceptions.add(exception)
            return
        }

        val document = parseResponse.value ?: return
        // Route rows use the same result1 tag as stops but carry id, name, sName, eName and codeNm
        // attributes.
        val infos: Elements? = document.select("result1")

        infos?.forEach { info ->
            val route = Route()
            route.area = Area.MIRYANG
            route.routeID = info.attr("id")
            route.name = info.attr("name")
            route.firstBusStopName = info.attr("sName")
            route.lastBusStopName = info.attr("eName")
            route.type = info.attr("codeNm")

            resultWriter.write(route)
        }
    }
}
