/*
 * Fetches bus data for the Gimhae area from remote pages over synchronous GET requests and turns
 * the HTML or XML replies into Route, BusStop and InfoElement models. Each loader follows the same
 * path: take the ID from the given model, request the page, collapse a transport error or null
 * body into an exception, parse with Jsoup, then walk table rows or data nodes by CSS selectors.
 * Any failure before parsing returns early as a Result holding the exception. The class keeps no
 * state between calls, so the loaders can be called in any order.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.From
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.LengthElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.TextElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTMLException
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.HTTPRequestUtility.Response
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.isEmpty
import net.velrotor.kotlin.utility.matches
import net.velrotor.kotlin.utility.parseToMilliseconds
import net.velrotor.kotlin.utility.substringBefore
import net.velrotor.kotlin.utility.substringsInBracket
import net.velrotor.kotlin.utility.toMillisecondsOrNull

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.TextNode

class GimhaeDataProvider : DataProvider {

    /**
     * Lists the routes passing a stop. Without a busStopID no request is made and a
     * BusStopException result comes back.
     */
    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        val busStopID = busStop.busStopID ?: return Result(BusStopException())

        val url = "https://bus.gimhae.go.kr/ver4/map/inc/inc_result_line.php?hdGubn=B&rdMode_L=&rdMode_B=ID_B&txtKeyword=$busStopID"
        val response = HTTPRequestUtility.instance.requestSync(url, "GET", null, null, null, "euc-kr", true)
        val string = response.value
        // An exception from the request wins. A null body with no exception becomes
        // ResponseStringIsNullException, so a null string always carries some exception into the
        // next step.
        val exception = response.exception ?: if (string == null) ResponseStringIsNullException() else null
        // Parse failures, whether thrown or a null document, are folded into a Response exception,
        // so the early return below handles every failure the same way.
        val htmlResponse = try {
            if (string == null) Response<Document>(exception = exception ?: UnknownHTTPException())
            else Jsoup.parse(string)?.let { Response(value = it) } ?: Response<Document>(exception = HTMLException())
        } catch (e: Exception) {
            Response<Document>(exception = e)
        }
        htmlResponse.exception?.let { return Result(it) }
        val html = htmlResponse.value

        val routes = mutableListOf<Route>()
        val rows = html!!.select("#nw_table1 > table > tbody tr")
        for ((index, row) in rows.withIndex()) {
            // Row 0 is treated as a header and skipped, so a table with only that row yields an
            // empty but successful route list.
            val route = if (index <= 0) null else {
                val cols = row.select("td")
                val route1 = Route()
                route1.area = Area.GIMHAE
                // The route ID is the first text inside fnLineSelect('…') in the link's onclick.
                // If no match is found, first() throws, and that is not caught here.
                route1.routeID = cols.get(0).select("a").attr("onclick").substringsInBracket("fnLineSelect('", "')").first()
                route1.name = cols.get(0).select("span").first().text()
                // Joins the second and third cells, so cells "A" and "B" give the type "A, B".
                route1.type = cols.get(1).text() + ", " + cols.get(2).text()

                route1
            }
            if (route != null) routes.add(route)
        }

        return Result(Routes(routes))
    }

    /**
     * run lets return@run leave the expression body early with a failure Result.
     */
    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> = run {
        val busStopID = busStop.busStopID ?: return@run Result(BusStopException())

        val url = "https://bus.gimhae.go.kr/ver4/map/ajax_get_data.php?mode=BUS_ARRIVAL&lobs=&menu=3&smenu=1&keyword=$busStopID"
        val response = HTTPRequestUtility.instance.requestSync(url, "GET", null, null, null, "euc-kr", true)
        val string = response.value
        val exception = response.exception ?: if (string == null) ResponseStringIsNullException() else null
        val xmlResponse = try {
            if (string == null) Response<Document>(exception = exception ?: UnknownHTTPException())
            else Jsoup.parse(string)?.let { Response(value = it) } ?: Response<Document>(exception = HTMLException())
        } catch (e: Exception) {
            Response<Document>(exception = e)
        }
        xmlResponse.exception?.let { return@run Result(it) }
        val xml = xmlResponse.value

        // Each data node becomes its own Route with exactly one ArrivalInfo, so a route seen twice
        // at the stop appears twice in the list.
        val routes = xml!!.select("data").map { node ->
            val route = Route().also {
                it.area = Area.GIMHAE
                it.name = node.attr("d1")
                it.arrivalInfos.add(Route.ArrivalInfo().also { arrivalInfo ->
                    val arrivalString = node.attr("d4")
                    // An empty d4 means no live position. Only the scheduled start time from d7
                    // and the low-floor flag are filled in, and currentBusStop stays unset.
                    if (String.isEmpty(arrivalString)) {
                        arrivalInfo.scheduledTimeToStart = node.attr("d7")?.toMillisecondsOrNull()
                        arrivalInfo.lowBus = node.attr("d6") == "1"
                    } else {
                        when {
                            // For a value starting with 약, the first character is dropped and the
                            // rest is parsed. If parseToMilliseconds returns 300000, dividing by
                            // 1000 stores 300 seconds. A null parse leaves estimatedSeconds unset.
                            arrivalString.startsWith("약") -> arrivalString.substring(1).trim().parseToMilliseconds()?.div(1000)?.let {
                                arrivalInfo.estimatedSeconds = it.toInt()
                            }
                            // Any other d4 text matches neither case and leaves both the estimate
                            // and willArriveSoon untouched.
                            arrivalString.contains("곧도착") -> arrivalInfo.willArriveSoon = true
                        }
                        // The live bus position is known only by the stop name in d3. It has no
                        // ID, so it cannot be passed back into the ID-based loaders.
                        arrivalInfo.currentBusStop = BusStop().also {
                            it.area = Area.GIMHAE
                            it.name = node.attr("d3")
                        }
                        arrivalInfo.lowBus = node.attr("d6") == "1"
                    }

                    // Direction is set for both scheduled and live entries.
                    arrivalInfo.direction = node.attr("d5")
                })
            }

            route
        }

        Result(Routes(routes.toMutableList()))
    }

    /**
     * Arrival info for one route at one stop is never offered here. The call always returns a
     * NotSupportedException result without any request.
     */
    override fun loadArrivalInfosOf(busStop: BusStop, route: Route) = Result<List<Route.ArrivalInfo>>(NotSupportedException())

    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        val routeID = route.routeID ?: return Result(RouteException())

        val url = "https://bus.gimhae.go.kr/ver4/map/inc/inc_result_bus_location.php?hdGubn=L&rdMode_L=ID_L&rdMode_B=&txtKeyword=$routeID"
        val response = HTTPRequestUtility.instance.requestSync(url, "GET", null, null, null, "euc-kr", true)
        val string = response.value
        val exception = response.exception ?: if (string == null) ResponseStringIsNullException() else null
        val htmlResponse = try {
            if (string == null) Response<Document>(exception = exception ?: UnknownHTTPException())
            else Jsoup.parse(string)?.let { Response(value = it) } ?: Response<Document>(exception = HTMLException())
        } catch (e: Exception) {
            Response<Document>(exception = e)
        }
        htmlResponse.exception?.let { return Result(it) }
        val html = htmlResponse.value

        val busStops = mutableListOf<BusStop>()
        // The two direction tables are read in turn, so all stops of the first table come before
        // the second in one flat list.
        for (direction in arrayOf("tblLocationU", "tblLocationD")) {
            val rows = html!!.select("#$direction table tbody tr")
            for ((index, row) in rows.withIndex()) {
                // As with routes, the first row of each table is skipped.
                val busStop = if (index <= 0) null else {
                    val stopData = row.select("td")

                    val busStop1 = BusStop()
                    busStop1.area = Area.GIMHAE
                    busStop1.name = stopData.get(0).attr("title")

                    // The short ID is the first bracketed text in the name cell, for example
                    // "[1234]" gives "1234". A cell without brackets makes first() throw.
                    val shortBusStopID = stopData.get(0).text().substringsInBracket("[", "]").first().trim()
                    val textNodes = stopData.get(0).textNodes()
                    busStop1.shortBusStopID = shortBusStopID

                    // The quoted arguments of the onclick are read by position: ID, longitude,
                    // latitude. A coordinate that is not numeric becomes null rather than failing.
                    val onclick = stopData.get(1).select("a").attr("onclick").substringsInBracket("'", "'")
                    busStop1.busStopID = onclick[0]
                    busStop1.longitude = onclick[1].toDoubleOrNull()
                    busStop1.latitude = onclick[2].toDoubleOrNull()

                    // Arrival data is built only when the name cell shows the vehicle image and
                    // holds more than one text node.
                    if (stopData.get(0).select("img[title=차량정보]").isNotEmpty()) {
                        if (textNodes.size > 1) {
                            // Text after the first node is joined with spaces so that the vehicle
                            // number and time can be searched in one string.
                            val stopNumber = textNodes.subList(1, textNodes.size).joinToString(" ", transform = TextNode::text)
                            // The first four-digit run becomes the bus number. Without one, no
                            // ArrivalInfo is added even though the image is present.
                            stopNumber.matches("\\d{4}").firstOrNull()?.let {
                                busStop1.arrivalInfos.add(BusStop.ArrivalInfo().also { arrivalInfo ->
                                    arrivalInfo.state = BusStop.ArrivalInfo.State.arrived
                                    arrivalInfo.busNumber = it
                                    // The low-floor flag is true when the bold text mentions 저상.
                                    arrivalInfo.lowBus = stopData.get(0).select("b").text()?.contains("저상")
                                    // An hh:mm:ss time, if present, is kept as an extra component.
                                    // Otherwise the list is left unchanged.
                                    stopNumber.matches("""\d{2}:\d{2}:\d{2}""").firstOrNull()?.let(arrivalInfo.additionalComponents::add)
                                })
                            }
                        }
                    }

                    busStop1
                }
                if (busStop != null) busStops.add(busStop)
            }
        }

        return Result(BusStops(busStops))
    }

    /**
     * Route arrivals come from the stop list, because each stop already carries its arrived-bus
     * entries.
     */
    override fun loadArrivalInfosOf(route: Route) = loadBusStopsOf(route)

    /**
     * Builds route details from one table, then appends a timetable link. A missing routeID
     * returns a RouteException result without a request.
     */
    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        val routeID = route.routeID ?: return Result(RouteException())

        val url = "https://bus.gimhae.go.kr/ver4/map/inc/inc_result_line_detail.php?hdGubn=L&rdMode_L=ID_L&rdMode_B=&txtKeyword=" + routeID
        val response = HTTPRequestUtility.instance.requestSync(url, "GET", null, null, null, "euc-kr", true)
        val string = response.value
        val exception = response.exception ?: if (string == null) ResponseStringIsNullException() else null
        val htmlResponse = try {
            if (string == null) Response<Document>(exception = exception ?: UnknownHTTPException())
            else Jsoup.parse(string)?.let { Response(value = it) } ?: Response<Document>(exception = HTMLException())
        } catch (e: Exception) {
            Response<Document>(exception = e)
        }
        htmlResponse.exception?.let { return Result(it) }
        val html = htmlResponse.value

        val element = mutableListOf<InfoElement>()

        val sectionElement = SectionElement()
        val startTimeElement = TimeElement(from = From.startingPoint)
        val endTimeElement = TimeElement(from = From.endingPoint)

        // These three elements are always first, in this order, even if no row fills them. Later
        // elements follow the table's row order.
        element.add(sectionElement)
        element.add(startTimeElement)
        element.add(endTimeElement)

        val rows = html!!.select("table[summary=노선상세정보]").select("tr")

        for (row in rows) {
            // The row header picks the branch. Headers that match no branch are ignored.
            val type = row.select("th").first().text().trim()

            if (type == "기점" || type == "종점") {
                val cols = row.select("td")

                val busStop = BusStop()
                busStop.area = Area.GIMHAE
                busStop.name = cols.get(0).text().trim()

                if (type == "기점") sectionElement.firstBusStop = busStop
                else sectionElement.lastBusStop = busStop

                // The 기점 row fills the starting-point times and the 종점 row fills the ending-point
                // times, so a repeated row overwrites earlier values.
                val time = if (type == "기점") startTimeElement else endTimeElement
                // Only text nodes with an hh:mm time count. A node starting with 첫차 sets the
                // first-bus time and one starting with 막차 sets the last-bus time.
                cols.get(1).textNodes().map(TextNode::text).forEach {
                    val itemTime = it.matches("""\d{2}:\d{2}""").firstOrNull()
                    if (itemTime != null) {
                        when {
                            it.startsWith("첫차") -> time.startTime = itemTime.toMillisecondsOrNull()
                            it.startsWith("막차") -> time.endTime = itemTime.toMillisecondsOrNull()
                        }
                    }
                }
            } else if (type.contains("배차간격")) {
                // Every header containing 배차간격 adds its own IntervalElement, so several such rows
                // give several elements.
                element.add(IntervalElement().parseMinMax(row.select("td").text()))
            } else if (type == "운행차량대수") {
                // Takes the text before 대 as the count. Non-numeric text yields a CountElement
                // with null.
                element.add(CountElement(row.select("td").first().text().substringBefore("대").toIntOrNull()))
            } else if (type == "운행거리") {
                element.add(LengthElement().parse(row.select("td").first().text().trim()))
            } else if (type == "업체") {
                val companyInfo = row.select("td").first().text().let {
                    // Splits text like "Name(extra)" into the part before the parenthesis and the
                    // first bracketed part. Without parentheses the second value is null.
                    Pair(it.substringBefore("("), it.substringsInBracket("(", ")").firstOrNull())
                }
                element.add(CompanyElement(companyInfo.first, companyInfo.second))
            }
        }

        // The timetable is not fetched. Only its address is added as the last element.
        val url2 = "https://bus.gimhae.go.kr/ver4/map/inc/inc_result_time_table.php?lineID=" + routeID
        element.add(TextElement("배차시간표", url2))

        return Result(element)
    }

    /**
     * Routes from loadRoutesOf carry no arrivals, while stop lists from loadBusStopsOf do, which
     * is why loadArrivalInfosOf(route) can delegate to it.
     */
    override fun isRoutesContainsArrivalInfos() = false
    override fun isBusStopsArrivalInfosAvailable() = true
    override fun isBusStopsContainsArrivalInfos() = true

}
