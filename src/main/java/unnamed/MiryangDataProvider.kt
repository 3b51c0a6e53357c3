/*
 * Loads Miryang bus data by sending synchronous GET requests in euc-kr, parsing each reply with
 * Jsoup and building Route, BusStop and info models from tag attributes. Each loader first checks
 * the needed ID, then requests a URL and converts the reply through asHTML. Any failure is
 * returned as a Result exception before parsing begins. Arrival records are then joined to
 * already-built routes by LINE_ID, or to stops by sequence number. The single-argument arrival
 * loaders reuse the route and stop loaders, and the combined stop-and-route arrival query always
 * returns NotSupportedException.
 */
package unnamed

import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.dataprovider.BusStops
import net.velrotor.kotlin.koreabus.dataprovider.DataProvider
import net.velrotor.kotlin.koreabus.dataprovider.Result
import net.velrotor.kotlin.koreabus.dataprovider.Routes
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TextElement
import net.velrotor.kotlin.utility.HTMLException
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.noWhitespaces
import net.velrotor.kotlin.utility.parseToMilliseconds
import net.velrotor.kotlin.utility.toMillisecondsOrNull
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Holds no state; each call makes its own request, so calls may come in any order.
 */
class MiryangDataProvider : DataProvider {

    // 응답 문자열을 HTML 문서로 파싱합니다.
    private fun HTTPRequestUtility.Response<String>.asHTML(): HTTPRequestUtility.Response<Document> {
        val html = value
        var exception: Exception? = this.exception
        if (exception == null && html == null) exception = ResponseStringIsNullException()
        // A parsed body wins even when the response also carried an exception, because that
        // exception is replaced on success; with no body, the response's own exception is kept, or
        // ResponseStringIsNullException if there was none.
        if (html != null) {
            try {
                val parsed = Jsoup.parse(html)
                if (parsed != null) return HTTPRequestUtility.Response(value = parsed)
                exception = HTMLException()
            } catch (e: Exception) {
                // An exception thrown by Jsoup is returned as-is instead of the generic
                // HTMLException.
                return HTTPRequestUtility.Response(exception = e)
            }
        }
        // Reached only when no document was produced, and UnknownHTTPException covers the case
        // where no exception was recorded.
        return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
    }

    // busStopID로부터 도착 버스들의 '시간, 뒤 정거장 수'와 버스 번호를 가져옵니다.
    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // Without a busStopID no request is sent and BusStopException is returned at once.
        val busStopID = busStop.busStopID ?: return Result(exception = BusStopException())
        val url =
            "https://bis.miryang.go.kr/bus_map/ajax/station_list.asp?schType=station_info&keyword1=$busStopID"
        val response = HTTPRequestUtility.getInstance().requestSync(
            address = url, method = "GET", headers = null,
            parameters = null, body = null,
            charset = "euc-kr", ignoreSSLException = true
        )
        val parsedDocument = response.asHTML()

        // After this check asHTML has produced a document, so the null-safe calls below mainly
        // keep the nullable type happy.
        parsedDocument.exception?.let { return Result(exception = it) }
        val document = parsedDocument.value

        // routes가 여러 번 반환될 경우가 없다고 가정.
        val routes: MutableList<Route> = document?.select("result3")?.let { elements ->
            var routes = mutableListOf<Route>()
            elements.forEach { route ->
                val newRoute = Route()
                newRoute.area = Area.MIRYANG
                newRoute.routeID = route.attr("id")
                newRoute.name = route.attr("name")
                newRoute.firstBusStopName = route.attr("sName")
                newRoute.lastBusStopName = route.attr("eName")
                newRoute.type = route.attr("codeNm")
                routes.add(newRoute)
            }
            routes //새 오브젝트 반환
        } ?: mutableListOf() // 노선이 하나도 없을 수 있음

        // Each result2 record gets its own ArrivalInfo, but that one object is added to every
        // route whose routeID equals LINE_ID. A record whose LINE_ID matches no result3 route is
        // dropped.
        document?.select("result2")?.forEach { route -> // result2 : 도착 정보들 (ONLY REALTIME)
            val routeID = route.attr("LINE_ID") // 노선 아이디가 같은 것끼리 매칭시켜준다.

            val newInfo = Route.ArrivalInfo() // 도착 정보  
            
            // 저상 버스 여부 
            newInfo.lowBus = route.attr("sLowBus") == "1" 
            
            // 남은 정류장 수 
            newInfo.estimatedBusStopCount = route.attr("REMAIN_CNT").toIntOrNull()

            // For "5분 20초 후", removing whitespace and "후" leaves "5분20초"; if parseToMilliseconds
            // gives 320000, the result is 320 seconds, cut down by integer division. The last let
            // is not null-safe, so a failed step stores null in estimatedSeconds.
            route.attr("REMAIN_TIME") // "5분20초", "9분40초" 나타나는 형식 
                    .noWhitespaces // 공백은 전부 제거 ("5분 20초" -> "5분20초")
                    ?.replace("후", "")  // "후" replace -> "5분20초"
                    ?.parseToMilliseconds() // 밀리초로 파싱
                    ?.let { it.toInt() / 1000 } // Int로 변환 후 초로 변환
                    .let { newInfo.estimatedSeconds = it }

            val currentBusStopName = route.attr("BUSSTOP_NAME")
            // The current stop has only an area and a name and no busStopID, so it cannot be
            // passed back to loadRoutesOf.
            newInfo.currentBusStop = BusStop().also { // 현재 버스 정류장
                it.area = Area.MIRYANG
                it.name = currentBusStopName
            }

            // 아이디가 같은 녀석들에게 정보 넣어주기

            routes.forEach { r ->
                if (r.routeID == routeID) {
                    r.arrivalInfos.add(newInfo)
                }
            }
        }

        // result5 records add ArrivalInfo objects that carry only a scheduled start time, and they
        // are matched by LINE_ID in the same way as the realtime records.
        document?.select("result5")?.forEach { route -> // result5 : 도착 정보들
            val routeID = route.attr("LINE_ID") // 노선 아이디가 같은 것끼리 매칭시켜준다.

            val newInfo = Route.ArrivalInfo() // 도착 정보

            // 예정 시간 
            newInfo.scheduledTimeToStart = route.attr("start_time").toMillisecondsOrNull()


            // 아이디가 같은 녀석들에게 정보 넣어주기
            routes.forEach { r ->
                if (r.routeID == routeID) {
                    r.arrivalInfos.add(newInfo)
                }
            }
        }

        // Returns a copy, so the list built here is not shared with the caller.
        return Result(value = Routes(list = routes.toMutableList()))
    }

    // loadRoutesOf()랑 메소드 호출하면서 받아오는 값이 같음 (중복 제거를 위해 함수 호출로)
    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        // Gives the same result as loadRoutesOf, because that call already fills in arrival infos.
        return this@MiryangDataProvider.loadRoutesOf(busStop)
    }

    // routeID로부터 그 노선이 지나는 버스 정류장들과 버스의 위치 정보를 가져옵니다.
    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        // Without a routeID no request is sent and RouteException is returned.
        val routeID = route.routeID ?: return Result(exception = RouteException())
        val url =
            "https://bis.miryang.go.kr/bus_map/ajax/line_list.asp?schType=realTimeBus&keyword1=$routeID"
        val response = HTTPRequestUtility.getInstance().requestSync(
            address = url, method = "GET", headers = null,
            parameters = null, body = null,
            charset = "euc-kr", ignoreSSLException = true
        )
        val parsedDocument = response.asHTML()

        parsedDocument.exception?.let { return Result(exception = it) }
        val document = parsedDocument.value

        // Only the first root element is read, and a missing root gives an empty stop list.
        val root = document?.select("root")?.firstOrNull()

        // Stops keep the order in which they appear in the document, and the offset logic below
        // depends on that order.
        val busStops: MutableList<BusStop> = root?.children()?.run {
            var busStops = mutableListOf<BusStop>()
            forEach { element ->
                // busstop으로 시작하는 태그만 정류장으로 취급
                if (!element.tagName().lowercase().startsWith("busstop")) return@forEach

                val newBusStop = BusStop()
                newBusStop.area = Area.MIRYANG
                newBusStop.busStopID = element.attr("BUSSTOP_ID")
                newBusStop.shortBusStopID = element.attr("sARSId")
                newBusStop.name = element.attr("sBusName")
                // The sequence value is stored as meta because buses in result2 refer to stops
                // only by this sequence.
                newBusStop.addMeta("seq", element.attr("sSeq"))

                busStops.add(newBusStop)
            }
            busStops // 새 오브젝트 반환
        } ?: mutableListOf()

        document?.select("result2")?.forEach { bus -> // result2 : 버스 정보들
            val seq = bus.attr("sCurrBusStopSeq") // 시퀀스가 같은 것끼리 매칭시켜준다.

            val info = BusStop.ArrivalInfo() // 도착 정보

            // Only a status of "2" counts as being at the stop, and any other value counts as
            // still on the way.
            val isAtBusStop = bus.attr("sCurrStatus") == "2" // 2: 도착
            val state = if (isAtBusStop) BusStop.ArrivalInfo.State.arrived
            else BusStop.ArrivalInfo.State.willArrive
            info.state = state

            // 저상 버스 여부 
            info.lowBus = bus.attr("sLowBus") == "1"

            // 버스 번호 
            info.busNumber = bus.attr("busId")

            // 시퀀스가 같은 정류장(도착 전이면 다음 정류장)에 정보 넣어주기

            var offset = -1

            // offset is the index of b. If a matching stop is at index 3 and the bus has not
            // arrived, the info goes to index 4. On the last stop getOrNull returns null and the
            // info is dropped. If several stops share a seq, each of them gets the info.
            busStops.forEach { b ->
                offset++
                if (b.meta?.get("seq")?.asString == seq) {
                    if (isAtBusStop) {
                        b.arrivalInfos.add(info)
                    } else {
                        busStops.getOrNull(offset + 1)?.arrivalInfos?.add(info)
                    }
                }
            }
        }

        // Returns a copy of the built list.
        return Result(value = BusStops(busStops.toMutableList()))
    }


    // loadBusStopsOf()랑 메소드 호출하면서 받아오는 값이 같음 (중복 제거를 위해 함수 호출로)
    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        // Gives the same result as loadBusStopsOf, because bus positions are already attached to
        // each stop there.
        return this@MiryangDataProvider.loadBusStopsOf(route)
    }


    // 이 데이터 제공자는 busStop과 route에 대한 도착 정보를 제공하지 않습니다.
    override fun loadArrivalInfosOf(
        busStop: BusStop,
        route: Route
    ) = Result<List<Route.ArrivalInfo>>(exception = NotSupportedException())

    // routeID로부터 노선 정보를 가져옵니다.
    override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
        // Without a routeID no request is sent and RouteException is returned.
        val routeID = route.routeID ?: return Result(exception = RouteException())
        val url =
            "https://bis.miryang.go.kr/bus_map/ajax/line_list.asp?schType=line_info&keyword1=$routeID"
        val response = HTTPRequestUtility.getInstance().requestSync(
            address = url, method = "GET", headers = null,
            parameters = null, body = null,
            charset = "euc-kr", ignoreSSLException = true
        )
        val parsedDocument = response.asHTML()

        parsedDocument.exception?.let { return Result(exception = it) }
        val document = parsedDocument.value

        val infoElements = mutableListOf<InfoElement>()

        // 노선을 관리하는 회사

        val element = document?.select("result2")?.firstOrNull()
        // Only the first result2 element is used, and if there is none no CompanyElement is added.
        if (element != null) {
            val company = element.attr("cmpNm")
            // A blank or whitespace-only phone number becomes null instead of an empty string.
            val busCompanyPhoneNumber = element.attr("tel").trim().ifEmpty { null }

            infoElements.add(CompanyElement(company, busCompanyPhoneNumber))
        }

        // 노선의 시간표

        val timetableUrl =
            "https://bis.miryang.go.kr/bus_map/ajax/timetable.asp?line_id=$routeID&line_type=ALL"
        // The timetable is not fetched here; only its URL is passed on as text, so this element is
        // added even when the company lookup found nothing.
        infoElements.add(TextElement("배차시간표", timetableUrl))

        // Returns a read-only copy of the collected elements.
        return Result(value = infoElements.toList())
    }

    // DataProvider 명세 참조
    override fun isBusStopsContainsArrivalInfos(): Boolean = true

    // DataProvider 명세 참조
    override fun isRoutesContainsArrivalInfos(): Boolean = true

    // DataProvider 명세 참조
    override fun isBusStopsArrivalInfosAvailable(): Boolean = true
}
