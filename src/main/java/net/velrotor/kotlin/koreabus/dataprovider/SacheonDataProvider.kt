/*
 * Loads Sacheon bus data by fetching euc-kr pages from the city bus site and parsing them with
 * Jsoup into routes, bus stops and route info elements. Each loader first checks for an ID and
 * then issues a synchronous request. A transport error, a null body or a parse failure becomes a
 * failed Result. Otherwise the loader reads elements by tag or class and by attribute. Arrival
 * infos arrive together with routes and stops, so two of the arrival-info loaders delegate to the
 * plain loaders, and per-route arrivals at a single stop are not supported.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.DurationElement
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.utility.HTMLException
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.isNotEmpty

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

class SacheonDataProvider : DataProvider {
    /**
     * These flags report that route and stop lists already carry arrivals, which is why the
     * arrival loaders below delegate.
     */
    override fun isRoutesContainsArrivalInfos() = true
    override fun isBusStopsContainsArrivalInfos() = true
    override fun isBusStopsArrivalInfosAvailable() = true

    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // A stop without an ID cannot be queried, so this fails before any request is made.
        val busStopID = busStop.busStopID ?: return Result(BusStopException())

        val response = HTTPRequestUtility.instance
                .requestSync("https://bus.sacheon.go.kr/bus_map/ajax/station_list.asp?schType=station_info&keyword1=$busStopID",
                        "GET", null, null, null, "euc-kr", true)
        val responseString = response.value
        // The transport exception is preferred; a null body with no exception becomes
        // ResponseStringIsNullException.
        val responseErr = response.exception ?: if (responseString == null) ResponseStringIsNullException() else null

        // Parsing is wrapped in the same Response type so one exception check covers both
        // transport and parse failures; with no body, the fallback carries responseErr or, if that
        // is null, UnknownHTTPException.
        val documentResponse = responseString?.let {
            try {
                Jsoup.parse(it)?.let { document -> HTTPRequestUtility.Response<Document>(value = document) }
                        ?: HTTPRequestUtility.Response<Document>(exception = HTMLException())
            } catch (e: Exception) {
                HTTPRequestUtility.Response<Document>(exception = e)
            }
        } ?: HTTPRequestUtility.Response<Document>(exception = responseErr ?: UnknownHTTPException())

        documentResponse.exception?.let { return Result(it) }

        val routes = mutableListOf<Route>()

        // Every branch above sets either value or exception, and any exception has already
        // returned, so value is present here.
        val responseDocument = documentResponse.value!!
        // Each result3 element describes one route serving the stop, with attributes for ID, name
        // and terminal stop names.
        responseDocument.select("result3").forEach {
            val route = Route()
            route.area = Area.SACHEON
            route.routeID = it.attr("id")
            route.name = it.attr("name")
            route.firstBusStopName = it.attr("sName")
            route.lastBusStopName = it.attr("eName")
            routes.add(route)
        }

        // Each result2 element is one approaching bus. It is matched to routes by line name rather
        // than ID, so routes sharing a name all receive the same info object, and a bus matching
        // no route is dropped.
        responseDocument.select("result2").forEach { element ->
            val name = element.attr("LINE_NAME")
            val info = Route.ArrivalInfo().apply {
                // The low-floor flag is true for any non-empty value other than "0".
                this.lowBus = element.attr("sLowBus")?.run { String.isNotEmpty(this) && "0" != this }
                this.currentBusStop = BusStop().also { it.area = Area.SACHEON; it.name = element.attr("BUSSTOP_NAME") }
                // A non-numeric remaining count becomes null instead of failing.
                estimatedBusStopCount = element.attr("REMAIN_CNT").toIntOrNull()
                parse(element.attr("REMAIN_TIME"))
            }
            routes.filter { it.name == name }.forEach { it.arrivalInfos.add(info) }
        }
        return Result(Routes(routes))
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> =
            loadRoutesOf(busStop)

    /**
     * Always returns NotSupportedException without making a request.
     */
    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> =
            Result(NotSupportedException())

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        // A route without an ID fails before any request is made.
        val lineID = route.routeID ?: return Result(RouteException())

        val response = HTTPRequestUtility.instance
                .requestSync("https://bus.sacheon.go.kr/bus_map/04.asp",
                        "POST", mapOf("lineID" to lineID), null, null, "euc-kr", true)
        val responseString = response.value
        val responseErr = response.exception ?: if (responseString == null) ResponseStringIsNullException() else null

        val documentResponse = responseString?.let {
            try {
                Jsoup.parse(it)?.let { document -> HTTPRequestUtility.Response<Document>(value = document) }
                        ?: HTTPRequestUtility.Response<Document>(exception = HTMLException())
            } catch (e: Exception) {
                HTTPRequestUtility.Response<Document>(exception = e)
            }
        } ?: HTTPRequestUtility.Response<Document>(exception = responseErr ?: UnknownHTTPException())

        documentResponse.exception?.let { return Result(it) }

        val responseDocument = documentResponse.value!!

        // Every second row of the line map is listed in reverse order
        val busStopElements = mutableListOf<Element>()
        // For example, rows [a,b], [c,d] and [e,f] yield the stop sequence a, b, d, c, e, f.
        responseDocument.select("div.bus_line").forEachIndexed { i, elements ->
            busStopElements.addAll(elements.select("dl").let { if (i % 2 == 1) it.reversed() else it })
        }

        val loadedBusStops = mutableListOf<BusStop>()
        val willArriveArrivalInfos = mutableListOf<BusStop.ArrivalInfo>()

        // A dl with a span ID is a stop; one without is a gap between stops. A bus number in a
        // stop's dl means the bus is at that stop, and in a gap it means the bus is heading
        // onward.
        busStopElements.forEach {
            val span = it.select("dd span").firstOrNull()
            val stopID = span?.attr("id")
            val stopName = span?.text()

            val busNumber = it.select("span.bus_no").firstOrNull()?.text()
            val arrivedArrivalInfo = if (String.isNotEmpty(busNumber)) {
                BusStop.ArrivalInfo().also { it.busNumber = busNumber }
            } else {
                null
            }

            if (String.isNotEmpty(stopID)) {
                val busStop: BusStop = BusStop().also { it.area = Area.SACHEON; it.busStopID = stopID; it.name = stopName }
                        .let { DataProvider.context.reloadFromDatabase(it) as? BusStop ?: it }

                // Buses found between stops are heading to this stop
                if (willArriveArrivalInfos.isNotEmpty()) {
                    busStop.arrivalInfos.addAll(willArriveArrivalInfos.map {
                        it.also { it.state = BusStop.ArrivalInfo.State.willArrive }
                    })
                }
                // Cleared after every stop so gap buses attach only to the next stop. For the
                // sequence S1, gap with bus 12, S2, only S2 gets bus 12 as willArrive, and buses
                // in gaps after the last stop are discarded.
                willArriveArrivalInfos.clear()

                // A bus at the stop itself is marked arrived and listed after any willArrive
                // entries.
                arrivedArrivalInfo?.let { busStop.arrivalInfos.add(it.also { it.state = BusStop.ArrivalInfo.State.arrived }) }
                loadedBusStops.add(busStop)
            } else {
                arrivedArrivalInfo?.let { willArriveArrivalInfos.add(it) }
            }
        }
        return Result(BusStops(loadedBusStops))
    }

    override fun loadArrivalInfosOf(route: Route): Result<BusStops> =
            loadBusStopsOf(route)

    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        // A route without an ID fails before any request is made.
        val lineID = route.routeID ?: return Result(RouteException())

        val response = HTTPRequestUtility.instance
                .requestSync("https://bus.sacheon.go.kr/bus_map/ajax/line_list.asp?schType=line_info&keyword1=$lineID",
                        "GET", null, null, null, "euc-kr", true)
        val responseString = response.value
        val responseErr = response.exception ?: if (responseString == null) ResponseStringIsNullException() else null

        val documentResponse = responseString?.let {
            try {
                Jsoup.parse(it)?.let { document -> HTTPRequestUtility.Response<Document>(value = document) }
                        ?: HTTPRequestUtility.Response<Document>(exception = HTMLException())
            } catch (e: Exception) {
                HTTPRequestUtility.Response<Document>(exception = e)
            }
        } ?: HTTPRequestUtility.Response<Document>(exception = responseErr ?: UnknownHTTPException())

        documentResponse.exception?.let { return Result(it) }

        val elements = mutableListOf<InfoElement>()
        val responseDocument = documentResponse.value!!
        responseDocument.select("result1").forEach {
            val firstBusStopName = it.attr("sStop")
            val lastBusStopName = it.attr("eStop")
            // Minutes are converted to milliseconds, so "15" gives 15 × 60000 = 900000; a
            // non-numeric value gives null, and that element is skipped.
            val interval = it.attr("interval").toIntOrNull()?.times(60 * 1000)
            val duration = it.attr("runTime").toIntOrNull()?.times(60 * 1000)

            // A section element is added for every result1, even when the stop names are empty.
            elements.add(SectionElement(firstBusStopName, lastBusStopName))
            interval?.let { elements.add(IntervalElement(interval.toLong())) }
            duration?.let { elements.add(DurationElement(duration.toLong())) }
        }
        // Operator name and phone elements come after all result1-derived elements, one for each
        // result2.
        responseDocument.select("result2").forEach {
            elements.add(CompanyElement(it.attr("cmpNm"), it.attr("tel")))
        }
        return Result(elements)
    }
}
