/*
 * Implements DataProvider for Busan by requesting pages from Busan bus information endpoints and
 * copying element attributes into Route and BusStop models. Each public load method returns a
 * Result that carries either a value or an exception, and it returns early when an ID is missing
 * or a request fails. Real-time arrivals along a route go through a chain of steps. loadBNo
 * derives a bus number, loadLidForArrivalInfosOf turns that number into a lid taken from a script
 * block, and loadArrivalInfosOf(route) reads the delimited feed. It then recovers stop IDs by
 * matching stop names against the stop list. All HTTP traffic goes through the private request
 * helper, which converts the body to the type its caller asks for.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTMLException
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.UnsupportedTypeException
import net.velrotor.kotlin.utility.XMLException
import net.velrotor.kotlin.utility.asXMLDocument
import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.padStartIfOverZero
import net.velrotor.kotlin.utility.parseToMilliseconds
import net.velrotor.kotlin.utility.removeEmptyBrackets
import net.velrotor.kotlin.utility.substringsInBracket
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Holds no state of its own; each call makes its own synchronous network requests.
 */
class BusanDataProvider() : DataProvider {

    override fun isBusStopsArrivalInfosAvailable(): Boolean {
        return true
    }

    override fun loadRoutesOf(busStop: BusStop) : Result<Routes> {

        // A stop without an ID fails at once with BusStopException, before any request is made.
        val busStopID = busStop.busStopID
            ?: return Result<Routes>(BusStopException())

        val response = request<Document>("http://bus.busan.go.kr/busanBIMS/Ajax/busStopList.asp?optBusNum=$busStopID")
        response.exception?.let { return Result<Routes>(it) }
        // request returns an exception whenever it has no value, so value is non-null once the
        // exception check has passed.
        val document = response.value!!

        val availableRoutes = ArrayList<Route>()
        // Each "bus" element becomes one Route: value1 is the route ID, text1 the name and text2
        // the type, which loadBNo later reads to detect village buses.
        for (element in document.select("bus")) {
            availableRoutes.add(Route().also {
                it.area = Area.BUSAN
                it.routeID = element.attr("value1")
                it.name = element.attr("text1")
                it.type = element.attr("text2")
            })
        }
        return Result(Routes(availableRoutes))
    }

    override fun loadArrivalInfosOf(busStop: BusStop) : Result<Routes> {

        val busStopID = busStop.busStopID
            ?: return Result<Routes>(BusStopException())

        // The arrival endpoint reports each route at the stop with its name (value0), ID (value6)
        // and direction (value3).
        val response = request<Document>("http://bus.busan.go.kr/busanBIMS/Ajax/map_Arrival.asp?optARSNO=$busStopID")
        response.exception?.let { return Result<Routes>(it) }

        val routes = Routes()
        val document = response.value!!

        for (element in document.select("bus")) {
            routes.add(Route().also {
                it.area = Area.BUSAN
                it.name = element.attr("value0")
                it.routeID = element.attr("value6")
                it.direction = element.attr("value3")
            }.apply {
                // value4 is the number of stops still to pass and value5 the wait in minutes. For
                // example, "3" and "7" give 3 stops and 420 seconds. If either value fails to
                // parse, the route is still added, but without an ArrivalInfo.
                val intermediateStopCount = element.attr("value4").toIntOrNull()
                val waitingTimeMinutes = element.attr("value5").toIntOrNull()
                val info = Route.ArrivalInfo()
                info.estimatedBusStopCount = intermediateStopCount
                info.estimatedSeconds = waitingTimeMinutes?.times(60)
                if (info.estimatedBusStopCount != null && info.estimatedSeconds != null) {
                    arrivalInfos.add(info)
                }
            })
        }
        return Result(routes)
    }

    override fun loadArrivalInfosOf(busStop: BusStop, route: Route) : Result<List<Route.ArrivalInfo>> {
        return Result<List<Route.ArrivalInfo>>(NotSupportedException())
    }

    override fun isBusStopsContainsArrivalInfos() : Boolean {
        return false
    }

    override fun loadBusStopsOf(route: Route) : Result<BusStops> {

        val routeID = route.routeID ?:
            return Result<BusStops>(RouteException())

        val response = request<Document>("http://bus.busan.go.kr/busanBIMS/Ajax/busLineList.asp?optBusNum=$routeID")
        response.exception?.let { return Result<BusStops>(it) }

        val busStops = BusStops()
        val document = response.value!!
        for ((index, element) in document.select("line").withIndex()) {
            // The first two "line" elements are the section and timetable rows that loadInfoOf
            // reads, so the stop list starts at index 2.
            if (index < 2) continue
            BusStop().also {
                it.area = Area.BUSAN
                it.busStopID = element.attr("value1")
                it.name = element.attr("text1")
                // text2 is read as longitude and text3 as latitude; a value that is not numeric
                // leaves the coordinate null.
                it.longitude = element.attr("text2").toDoubleOrNull()
                it.latitude = element.attr("text3").toDoubleOrNull()
                // text4 must parse as an Int and is then passed to padStartIfOverZero with width 5
                // and '0'; a value that is not numeric leaves shortBusStopID null.
                it.shortBusStopID = element.attr("text4").toIntOrNull()?.padStartIfOverZero(5, '0')
            }.let { busStop -> busStops.add(busStop) }
        }
        return Result(busStops)
    }

    override fun isRoutesContainsArrivalInfos() : Boolean {
        return false
    }

    override fun loadArrivalInfosOf(route: Route) : Result<BusStops> {

        // Stops cached in DataProvider.context are preferred over a fresh request; they are needed
        // later to give IDs to the stops in the live feed.
        val cachedBusStops = DataProvider.context.loadCachedBusStopsOf(route) ?: loadBusStopsOf(route).value?.list
        ?: return Result<BusStops>(Exception("bus stops of route is required.($route)"))

        val lidResult = loadLidForArrivalInfosOf(route)
        lidResult.exception?.let { return Result<BusStops>(it) }
        val lid = lidResult.value!!

        val response = request<String>("http://121.174.75.24/bims_web/Ajax/RealBus.aspx?lid=$lid")
        response.exception?.let { return Result<BusStops>(it) }
        val rawResultString = response.value!!

        val result = try {
            // The feed consists of records separated by '|' with fields separated by '^', and
            // records are put in order by their numeric first field. For example, "2^…|1^…" gives
            // record 1 first. A first field that is not numeric raises NumberFormatException,
            // which is returned as the result.
            rawResultString.split("|").map { it.split("^") }.sortedBy { it[0].toInt() }
        } catch (e: NumberFormatException) {
            return Result<BusStops>(e)
        }

        val busStops = ArrayList<BusStop>()
        val buses = ArrayList<String>()

        for (node in result) {
            val stopName = node.getOrNull(2)
            // Only records with a non-empty name other than "교차로" become stops; the other records
            // are intermediate points between stops.
            val isDest = String.isNotEmpty(stopName) && stopName != "교차로"
            val busesInSingleStop = ArrayList<String>()

            node.getOrNull(10)?.let { if (String.isNotEmpty(it)) busesInSingleStop.add(it) } // bus that will get off
            node.getOrNull(11)?.split(",")?.filter { String.isNotEmpty(it) }?.let { busesInSingleStop.addAll(it) } // bus that waiting.

            // Buses seen at intermediate points build up in buses until the next real stop is
            // reached.
            if (!isDest) { // is middle stop
                buses.addAll(busesInSingleStop)
                continue
            }

            // is dest stop
            val busStop = BusStop()
            busStop.area = Area.BUSAN
            busStop.name = stopName
            // Buses gathered since the previous stop are reported as willArrive here and then
            // cleared, while buses at this record are reported as arrived. For example, stop A
            // (bus 1), an intermediate point (bus 2), then stop B (bus 3) gives A: arrived 1, and
            // B: willArrive 2 and arrived 3. Buses after the last stop are not reported.
            for (bus in buses) {
                busStop.arrivalInfos.add(BusStop.ArrivalInfo().also {
                    it.state = BusStop.ArrivalInfo.State.willArrive
                    it.busNumber = bus
                })
            }
            buses.clear()
            for (bus in busesInSingleStop) {
                busStop.arrivalInfos.add(BusStop.ArrivalInfo().also {
                    it.state = BusStop.ArrivalInfo.State.arrived
                    it.busNumber = bus
                })
            }
            busStops.add(busStop)
        }

        for (busStop in busStops) {
            // Stops are matched by name and occurrence: the k-th feed stop with a given name takes
            // its IDs from the k-th cached stop with that name. This keeps a route that passes the
            // same stop name twice apart. If there is no k-th cached match, the IDs stay unset.
            val sameNameStops = busStops.filter { it.name == busStop.name }
            val assumedIndexInCroods = sameNameStops.indexOfFirst { it === busStop } // ==> same record ==> same index of both list.
            val assumedBusStopInCroods = cachedBusStops.filter { it.name == busStop.name }.getOrNull(assumedIndexInCroods)

            if (assumedBusStopInCroods != null) {
                busStop.busStopID = assumedBusStopInCroods.busStopID
                busStop.shortBusStopID = assumedBusStopInCroods.shortBusStopID
            }
        }

        return Result(BusStops(busStops))
    }

    override fun loadInfoOf(route: Route) : Result<List<InfoElement>> {

        val routeID = route.routeID
            ?: return Result<List<InfoElement>>(RouteException())

        val response = request<Document>("http://bus.busan.go.kr/busanBIMS/Ajax/busLineList.asp?optBusNum=$routeID")
        response.exception?.let { return Result<List<InfoElement>>(it) }
        val document = response.value!!

        return Result<List<InfoElement>>(ArrayList<InfoElement>().also { results ->
            var info = document.select("line").getOrNull(0)
            if (info != null) {
                val firstStop = info.attr("text3")
                val lastStop = info.attr("text4")
                results.add(SectionElement(firstStop, lastStop))
            }
            // The second element holds the weekday first (value1) and last (text1) times, and the
            // intervals for rush hours (text2), weekdays (text3) and holidays (text4).
            info = document.select("line").getOrNull(1)
            if (info != null) {
                val weekdayFirstTime = info.attr("value1")
                val weekdayLastTime = info.attr("text1")
                val intervalRushHours = info.attr("text2")
                val intervalWeekday = info.attr("text3")
                val intervalHoliday = info.attr("text4")

                // A time that cannot be parsed becomes null, so the TimeElement may hold null
                // ends.
                val firstTime = weekdayFirstTime.toMillisecondsOrNull()
                val lastTime = weekdayLastTime.toMillisecondsOrNull()

                results.add(TimeElement(firstTime, lastTime))
                results.add(IntervalElement(intervalRushHours.parseToMilliseconds(), condition = DayCondition.rushHour))
                results.add(IntervalElement(intervalWeekday.parseToMilliseconds(), condition = DayCondition.weekday))
                results.add(IntervalElement(intervalHoliday.parseToMilliseconds(), condition = DayCondition.holiday))
            }
        })
    } // 상세 정보...

    private fun loadBNo(route: Route) : Result<String> {

        if (!(route.type ?: "").contains("마을")) // 마을 버스가 아닌경우(마을 버스는 특정 text로 구분됨)
            return Result((route.name ?: "")
                .let { name -> if (name.contains("[") && name.contains("]")) name.substringsInBracket("[", "]").first() else name } // [ ## ] 과 같은 텍스트 추출
                .replace("(심야)", "-F").replace("(오전)", "-F").replace("A", "") // ## 식별자 변경
                .removeEmptyBrackets()) // 빈 괄호 제거
                // ex) 10 ==> 10, [126(심야)] ==> 126-F, A[125] ==> 125, 1002B ==> 1002B

        val response = request<Document>("http://bus.busan.go.kr/busanBIMS/bus_map/BLineTypeList.asp?btype=A")
        response.exception?.let { return Result<String>(it) }

        // For a village bus, the btype=A list is searched for a lineno element whose val2 equals
        // the route name exactly and whose val1 is not empty. If none is found,
        // NotSupportedException is returned.
        val buses = response.value!!.select("lineno")
        for (element in buses) {
            val bNo = element.attr("val1")
            val name = element.attr("val2")
            if (route.name == name && bNo.isNotEmpty()) {
                return Result(bNo)
            }
        }
        return Result<String>(NotSupportedException())
    }

    private fun loadLidForArrivalInfosOf(route: Route) : Result<String> {

        val bNoResult = loadBNo(route)
        bNoResult.exception?.let { return Result<String>(it) }
        val bNo = bNoResult.value!!

        // The bus number from loadBNo selects the real-time page whose script holds the lid needed
        // by the RealBus feed.
        val response = request<String>("http://121.174.75.24/bims_web/popup2/RealTimeBus.aspx?BNUM=$bNo")
        response.exception?.let { return Result<String>(it) }
        val nodeString = response.value!!

        val start = "EVED"
        val end = "</script>"
        // The lid is searched for only between the first "EVED" and the next "</script>". If
        // "EVED" is missing, startIndex is -1; if "</script>" is missing, endIndex is -1. Either
        // case fails the check below.
        val startIndex = nodeString.indexOf(start, 0)
        val endIndex = nodeString.indexOf(end, startIndex)

        if (startIndex >= 0 && startIndex < endIndex) {
            val lid = nodeString.substring(startIndex, endIndex)
                .substringsInBracket("'", "^").first()
            if (String.isNotEmpty(lid)) return Result(lid)
        }
        return Result<String>(NotSupportedException())
    }

    // Requests the URL as euc-kr text and converts the body to the requested type.
    private inline fun <reified T> request(url: String) : HTTPRequestUtility.Response<T> {
        val response = HTTPRequestUtility.instance.requestSync(url, "GET", null, null, null, "euc-kr", true)
        val value = response.value
        var exception = response.exception
        // A response with neither a value nor an exception is still turned into a failure, so
        // callers can rely on one of the two being set.
        if (exception == null && value == null) {
            exception = ResponseStringIsNullException()
        }
        if (value != null) {
            try {
                // The reified T selects the parser. A successful parse returns at once, while a
                // parse that yields null sets an exception for that type and falls through to the
                // final return. Any other T returns UnsupportedTypeException.
                when (T::class.java) {
                    String::class.java -> return HTTPRequestUtility.Response(value as T)
                    JsonObject::class.java -> {
                        val jsonObject = value.toJsonObjectOrNull()
                        if (jsonObject != null) return HTTPRequestUtility.Response(jsonObject as T)
                        exception = JSONException()
                    }
                    JsonArray::class.java -> {
                        val jsonArray = JsonParser.parseString(value)?.asJsonArray
                        if (jsonArray != null) return HTTPRequestUtility.Response(jsonArray as T)
                        exception = JSONException()
                    }
                    org.w3c.dom.Document::class.java -> {
                        val xmlDocument = value.asXMLDocument()
                        if (xmlDocument != null) return HTTPRequestUtility.Response(xmlDocument as T)
                        exception = XMLException()
                    }
                    Document::class.java -> {
                        val htmlDocument = Jsoup.parse(value)
                        if (htmlDocument != null) return HTTPRequestUtility.Response(htmlDocument as T)
                        exception = HTMLException()
                    }
                    else -> return HTTPRequestUtility.Response(exception = UnsupportedTypeException())
                }
            } catch (e: Exception) {
                // Errors thrown while parsing, such as malformed JSON or a body that is not a JSON
                // array, are returned as the response's exception instead of being thrown.
                return HTTPRequestUtility.Response(exception = e)
            }
        }
        return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
    }
}
