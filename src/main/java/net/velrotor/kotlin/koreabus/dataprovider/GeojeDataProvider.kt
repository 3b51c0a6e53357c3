/*
 * Scrapes bus data for the Geoje area from the city's BIS web pages and turns the HTML into Route
 * and BusStop models. Each loader first checks the ID it needs, then calls requestDocument, which
 * bundles a synchronous UTF-8 request and Jsoup parsing into a Response holding either a Document
 * or an exception. A returned exception becomes a failed Result; otherwise the Document is read
 * with CSS selectors, and names, IDs, stop counts and minutes are cut out of bracketed text.
 * loadRoutesOf stores a route's bracket suffix as "subtitleComponents" meta, and loadInfoOf reads
 * it back to rebuild the timetable search name.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TextElement
import net.velrotor.kotlin.utility.HTMLException
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.substringBefore
import net.velrotor.kotlin.utility.substringsInBracket
import net.velrotor.kotlin.utility.toIntOrNullAdvanced
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * 거제시 데이터 제공자
 *
 * @see <a href="https://bis.geoje.go.kr/">거제시 BIS</a>
 */
class GeojeDataProvider : DataProvider {

    /**
     * These flags match the loaders: routes listed for a stop carry no arrival info, while stop
     * lists for a route can carry arrived-bus entries.
     */
    override fun isRoutesContainsArrivalInfos(): Boolean = false
    override fun isBusStopsContainsArrivalInfos(): Boolean = true
    override fun isBusStopsArrivalInfosAvailable(): Boolean = true

    /**
     * 요청 결과 문자열을 [Document]로 파싱합니다.
     * 실패하면 원인 예외를 담은 응답을 돌려줍니다.
     */
    private fun requestDocument(
        url: String,
        method: String,
        params: Map<String, String>?
    ): HTTPRequestUtility.Response<Document> {

        val response = HTTPRequestUtility.instance.requestSync(url, method, params, null, null, "utf-8", true)
        val value: String? = response.value
        var exception: Exception? = response.exception

        // A request that yields neither text nor an error still counts as a failure, so a returned
        // Response never has both fields null.
        if (exception == null && value == null)
            exception = ResponseStringIsNullException()

        if (value != null) {
            try {
                val document: Document? = Jsoup.parse(value)
                if (document != null)
                    return HTTPRequestUtility.Response<Document>(document, null)
                // A null parse result replaces any request exception with HTMLException.
                exception = HTMLException()
            } catch (e: Exception) {
                // Parse errors are passed back as they are, not wrapped.
                return HTTPRequestUtility.Response<Document>(null, e)
            }
        }

        // Every failure path ends here with a non-null exception, so callers can treat a null
        // exception as success.
        return HTTPRequestUtility.Response<Document>(null, exception ?: UnknownHTTPException())
    }

    @Suppress("KDocUnresolvedReference")
    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {

        // A stop without an ID fails before any network call.
        val busStopID = busStop.busStopID ?: return Result<Routes>(BusStopException())

        val response: HTTPRequestUtility.Response<Document> = requestDocument(
            "https://bis.geoje.go.kr/map/realTimeBusInfo.do?action=stationLineList&searchBusStopId=$busStopID",
            "GET",
            null
        )

        response.exception?.let { return Result<Routes>(it) }

        // Safe to assert because requestDocument sets the value whenever it leaves the exception
        // null.
        val document: Document = response.value!!

        // Each li with an anchor becomes a Route, and li elements without one are dropped. The
        // route ID is the first argument inside setRoute(...) in onclick, with quotes trimmed:
        // "setRoute('1010',...);" gives "1010". It is the empty string if no setRoute call is
        // found.
        return Result<Routes>(Routes(document.select("li").mapNotNull { element ->

            element.select("a").firstOrNull()?.let { element ->

                var routeId: String = element.attr("onclick")
                    .substringsInBracket("setRoute(", ");")
                    .firstOrNull()?.split(",")?.get(0).orEmpty().trim('\'').trim()
                var busName: String = element.text()
                var busSubtitleComponent: String? = null

                // The last bracket content becomes the subtitle and the text before the bracket
                // becomes the name, so "10(A)" gives name "10" and subtitle "A".
                if (busName.contains("(")) {
                    busSubtitleComponent = busName.substringsInBracket("(", ")")
                        .lastOrNull()
                    busName = busName.substringBefore("(")
                }

                Route().also { route ->
                    route.area = Area.GEOJE
                    route.routeID = routeId
                    route.name = busName
                    // Kept in meta so loadInfoOf can rebuild the full name "10(A)" for the
                    // timetable URL.
                    busSubtitleComponent?.let { route.addMeta("subtitleComponents", it) }
                }
            }
        }.toMutableList()))
    }

    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {

        val busStopID = busStop.busStopID ?: return Result<Routes>(BusStopException())

        // This page takes the stop ID as a POST form field rather than in the query string.
        val response: HTTPRequestUtility.Response<Document> = requestDocument(
            "https://bis.geoje.go.kr/mobile/mobileMain.do?action=arriveStationResult",
            "POST",
            mapOf(
                "searchBusStopId" to busStopID,
                "searchType" to "bus"
            )
        )

        response.exception?.let { return Result<Routes>(it) }

        val document: Document = response.value!!

        // Each businfolist div yields one Route with exactly one ArrivalInfo.
        return Result<Routes>(Routes(document.select("div.contents div.businfolist").mapNotNull { element ->

            var routeName = element.selectFirst("p.area4 span")!!.text().trim()
            // Drops the "번" suffix, so "15번" becomes "15". Blocks left with an empty name are
            // skipped.
            if (routeName.endsWith("번"))
                routeName = routeName.dropLast(1)

            if (routeName.isEmpty())
                return@mapNotNull null

            // Set as a side effect inside the stopName lambda below.
            var estimatedBusStopCount: Int? = null

            val stopName: String? = element.selectFirst("p.area5 span")?.text()?.trim()
                ?.let { stopName ->

                    if (stopName.contains("(")) {

                        // 마지막 괄호 안의 첫 숫자가 남은 정류장 수
                        estimatedBusStopCount = stopName.substringsInBracket("(", ")").lastOrNull()
                            ?.split(" ")?.firstOrNull()
                            ?.toIntOrNullAdvanced()

                        // The name is everything before the last '(', so "StopA(3 ...)" gives
                        // count 3 and name "StopA".
                        stopName.substring(0, stopName.lastIndexOf("(")).trim()
                    } else stopName.trim()
                }

            // Both stay null when the text matches neither pattern, so "unknown" is kept apart
            // from false or zero.
            var willArriveSoon: Boolean? = null
            var arrivalMinutes: Int? = null

            element.selectFirst("p.area5 span.f14.st")?.text()
                ?.let { rawString ->

                    if (rawString.contains("잠시 후"))
                        willArriveSoon = true
                    else if (rawString.contains("분 후"))
                        // Only the text before "분 후" is parsed, so "7분 후" gives 7.
                        arrivalMinutes = rawString.substringBefore("분 후").trim().toIntOrNullAdvanced()
                }

            Route().apply {

                area = Area.GEOJE
                name = routeName

                arrivalInfos.add(

                    Route.ArrivalInfo().also { arrivalInfo ->

                        arrivalInfo.willArriveSoon = willArriveSoon
                        arrivalInfo.estimatedBusStopCount = estimatedBusStopCount

                        arrivalMinutes?.let {
                            // Minutes become seconds: 7 becomes 420.
                            arrivalInfo.estimatedSeconds = it * 60
                        }

                        // Only the name of the stop where the bus currently is can be read from
                        // this page.
                        arrivalInfo.currentBusStop = BusStop().apply {
                            area = Area.GEOJE
                            name = stopName
                        }
                    }
                )
            }
        }.toMutableList()))
    }

    /**
     * Arrivals for one route at one stop are not offered, so this always fails.
     */
    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        return Result<List<Route.ArrivalInfo>>(NotSupportedException())
    }

    override fun loadBusStopsOf(route: Route): Result<BusStops> {

        // A route without an ID fails before any request.
        val routeID = route.routeID ?: return Result<BusStops>(RouteException())

        val response: HTTPRequestUtility.Response<Document> = requestDocument(
            "https://bis.geoje.go.kr/mobile/mobileMain.do?action=searchLineResult&searchLineId=$routeID&searchType=locatoin",
            "GET",
            null
        )

        response.exception?.let { return Result<BusStops>(it) }

        // Uses map, not mapNotNull, so every businfolist2 div becomes a BusStop in page order.
        return Result<BusStops>(BusStops(response.value!!.select("div.businfolist2").map { element ->

            var stopName = element.selectFirst("span.infotxt2")!!.text()
            var stopID: String? = null
            var arrivalComponents: String? = null
            var arrivedVehicleNumber:  String? = null

            // "StopA [12345]" gives short ID "12345" and name "StopA". The ID comes from the last
            // bracket.
            if (stopName.contains("[")) {
                stopID = stopName.substringsInBracket("[", "]").lastOrNull()?.trim()
                stopName = stopName.substringBefore("[").trim()
            }

            // The let runs even when the span is missing, so the null check is done inside it.
            element.selectFirst("span.infotxt1")?.text().let { rawString ->

                if (rawString != null) {

                    if (rawString.contains("("))
                        arrivalComponents = rawString.substringsInBracket("(", ")").lastOrNull()?.trim()

                    // The vehicle number is the text before any bracket; the bracket content is
                    // kept as an extra component.
                    arrivedVehicleNumber = rawString.substringBefore("(").trim()
                }
            }

            BusStop().apply {

                area = Area.GEOJE
                shortBusStopID = stopID
                name = stopName

                // Only stops whose infotxt1 span exists get an "arrived" entry.
                if (arrivedVehicleNumber != null) {

                    arrivalInfos.add(

                        BusStop.ArrivalInfo().also { arrivalInfo ->

                            arrivalInfo.state = BusStop.ArrivalInfo.State.arrived
                            arrivalInfo.busNumber = arrivedVehicleNumber

                            arrivalComponents?.let {
                                arrivalInfo.additionalComponents.add(it)
                            }
                        }
                    )
                }
            }
        }.toMutableList()))
    }

    /**
     * Arrivals along a route come from the same stop list, since loadBusStopsOf already attaches
     * arrived buses.
     */
    override fun loadArrivalInfosOf(route: Route): Result<BusStops> = loadBusStopsOf(route)

    @Throws(UnsupportedEncodingException::class)
    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {

        val routeID = route.routeID ?: return Result<List<InfoElement>>(RouteException())
        val routeName = route.name
        // Read from the meta that loadRoutesOf writes; it is absent for routes built elsewhere.
        val subtitleComponent = route.meta?.get("subtitleComponents")?.asString

        // No request is made here. The result is a single TextElement linking to the timetable
        // page, with the name, plus any subtitle, UTF-8 URL-encoded.
        return Result<List<InfoElement>>(
            listOf(
                TextElement(
                    "배차시간표",
                    "https://bis.geoje.go.kr/mobile/mobileMain.do?action=searchTime&searchLineId=$routeID&searchRoute=${
                        URLEncoder.encode(
                            if (String.isNotEmpty(subtitleComponent)) "$routeName($subtitleComponent)" else routeName,
                            "utf-8"
                        )
                    }"
                )
            )
        )
    }
}
