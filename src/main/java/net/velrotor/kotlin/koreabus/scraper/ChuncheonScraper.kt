/*
 * Scrapes bus routes and their stops for the CHUNCHEON area from a web portal and passes each one
 * to resultWriter. For each of seven days, starting with today's date in Seoul, it pages through
 * the route list until a route repeats and builds Route objects with time and day metadata taken
 * from a per-route detail page. Routes from all days are merged without duplicates, as judged by
 * Route equality, and each is written before its stops. Stops come from ChuncheonDataProvider, and
 * each stop ID is looked up through a JSON-in-XML endpoint at most once, tracked by busStopIDs. A
 * failed request or parse is added to exceptions and skips only that day, route detail or stop, so
 * the run continues.
 */
package net.velrotor.kotlin.koreabus.scraper

import com.google.gson.JsonParser

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import net.velrotor.kotlin.koreabus.dataprovider.ChuncheonDataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.HTMLException
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.matches
import net.velrotor.kotlin.utility.removeAll
import net.velrotor.kotlin.utility.substringBefore
import net.velrotor.kotlin.utility.substringsInBracket
import net.velrotor.kotlin.utility.toDoubleOrNullAdvanced
import net.velrotor.kotlin.utility.toIntOrNullAdvanced

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class ChuncheonScraper : AbstractScraper() {
    /**
     * IDs of stops already written, shared by every route in a scrap call. An ID is added only
     * after its lookup succeeds, so a stop that failed is tried again when a later route lists it.
     */
    private val busStopIDs: MutableList<String> = mutableListOf()

    override fun scrap() {
        val routeList: MutableList<Route> = ArrayList()
        (0..6).forEach { dayOffset ->
            val date = Date(System.currentTimeMillis() + (1000L * 60L * 60L * 24L * dayOffset))
            // Pinned to Asia/Seoul so the eight-digit yyyyMMdd string follows the Korean calendar
            // day whatever the host's default zone is.
            val dateFormat = SimpleDateFormat("yyyyMMdd").apply {
                timeZone = TimeZone.getTimeZone("Asia/Seoul")
            }
            val dateString = dateFormat.format(date)
            val tempList: MutableList<Route> = mutableListOf()

            var page = 0
            var isPageFinished = false
            // The list pages give no end marker, so paging stops only when a route already
            // collected for this day shows up again, or when a request fails.
            while (!isPageFinished) {
                page++
                val response = HTTPRequestUtility.instance.requestSync("https://chuncheon-pti.kr/index.php?mp=p2_3_1&cpage=${page}&sdate=${dateString}", "GET", null, null, null, "euc-kr", true)
                val html = response.value
                var responseException = response.exception
                // A response that has neither a body nor an exception is still treated as a
                // failure.
                if (responseException == null && html == null) responseException = ResponseStringIsNullException()
                // Folds HTTP errors, parse exceptions and a null document into a single Response
                // so that one check below handles them all.
                val request: HTTPRequestUtility.Response<Document> = if (html != null) {
                    try {
                        val document: Document? = Jsoup.parse(html)
                        if (document != null) HTTPRequestUtility.Response(document, null)
                        else HTTPRequestUtility.Response(null, HTMLException())
                    } catch (e: Exception) {
                        HTTPRequestUtility.Response(null, e)
                    }
                } else {
                    HTTPRequestUtility.Response(null, responseException ?: UnknownHTTPException())
                }

                // On failure the routes collected for this day are dropped
                if (request.exception != null) {
                    exceptions.add(request.exception!!)
                    // Acts like continue for the day loop: later days are still scraped.
                    return@forEach
                }

                val lis = request.value!!.select("#side_content > div.lst_bus > ul > li")

                for (li in lis) {
                    val title: String = li.select("div.tit > span.num").text()
                    val direction: String = li.select("div.tit > span.desc").text()
                    val query: String = li.select("div.tit > a").attr("onclick")
                    // The route ID is the first quoted argument after 'view' in the link's onclick
                    // handler text.
                    val routeID: String = query.substringsInBracket("'view','", "',").first().trim()
                    val note: String? = li.select("div.note").text()
                    val from: String?
                    val to: String?
                    if (note != null && note.contains("↔")) {
                        note.split("↔").let {
                            from = it[0].trim()
                            to = it[1].trim()
                        }
                    } else {
                        from = null
                        to = null
                    }
                    val time: String? = li.select("div.time").text()
                    val firstTime: String?
                    val lastTime: String?
                    val count: Int?
                    if (time != null) {
                        // Pulls "HH:MM" from a "첫차 HH:MM" fragment; when there is no match, the
                        // value stays null and no meta is added.
                        firstTime = time.matches("첫차 \\d{2}:\\d{2}").firstOrNull()?.removeAll("첫차")?.trim()
                        lastTime = time.matches("막차 \\d{2}:\\d{2}").firstOrNull()?.removeAll("막차")?.trim()

                        // "12회 운행" is cut before "회" to "12" and parsed as the count 12.
                        count = time.matches("\\d+회 운행").firstOrNull()?.substringBefore("회")?.toIntOrNullAdvanced()
                    } else {
                        firstTime = null
                        lastTime = null
                        count = null
                    }

                    val route = Route().apply {
                        area = Area.CHUNCHEON
                        this.routeID = routeID
                        name = title
                        this.direction = direction

                        firstBusStopName = from
                        lastBusStopName = to
                        if (firstTime != null) addMeta("firstTime", firstTime)
                        if (lastTime != null) addMeta("lastTime", lastTime)
                        if (count != null) addMeta("count", count)

                        // Makes one detail request per route on every page of every day. The days
                        // text is stored a second time under subtitleComponents.
                        for ((key, value) in loadDays(routeID)) {
                            addMeta(key, value)
                            if (key == "days") addMeta("subtitleComponents", value)
                        }
                    }

                    // A route seen again means the pages have started repeating
                    if (!tempList.contains(route)) tempList.add(route)
                    else isPageFinished = true
                }
            }

            // Adds this day's routes to the overall list, skipping any that an earlier day already
            // added.
            for (route in tempList) {
                if (!routeList.contains(route)) routeList.add(route)
            }
        }

        // Each route is written first, and then its stops are written after it.
        for (route in routeList) {
            resultWriter.write(route)
            scrapBusStops(route)
        }
    }

    /**
     * Fetches a route's detail page and returns up to two entries: "days" from the title span and
     * "times" from a service-count line. On failure it records the exception and returns an empty
     * map, so the route is still built without them.
     */
    private fun loadDays(id: String): Map<String, String> {
        val response = HTTPRequestUtility.instance.requestSync("https://chuncheon-pti.kr/index.php?mt=page&mp=p2_3_1&mm=road&cmd=table&subcmd=view&id=${id}", "GET", null, null, null, "euc-kr", true)
        val html = response.value
        var responseException = response.exception
        if (responseException == null && html == null) responseException = ResponseStringIsNullException()
        val r: HTTPRequestUtility.Response<Document> = if (html != null) {
            try {
                val document: Document? = Jsoup.parse(html)
                if (document != null) HTTPRequestUtility.Response(document, null)
                else HTTPRequestUtility.Response(null, HTMLException())
            } catch (e: Exception) {
                HTTPRequestUtility.Response(null, e)
            }
        } else {
            HTTPRequestUtility.Response(null, responseException ?: UnknownHTTPException())
        }
        if (r.exception != null) {
            exceptions.add(r.exception!!)
            return mapOf()
        }

        val tempMap: MutableMap<String, String> = mutableMapOf()
        r.value!!.select("#busInfo > div.tit > span.days")?.text()?.trim()?.let {
            tempMap["days"] = it
        }

        for (nodes in r.value!!.select("#busInfo > div")) {
            val t = nodes.text()
            // Takes the text after the first "- " in a line like "N회 운행 - …". If several divs
            // match, the last one wins.
            if (t.contains("회 운행 -")) {
                tempMap["times"] = t.substringAfter("- ").trim()
            }
        }

        return tempMap
    }

    /**
     * Loads the stop list for a route and writes every stop whose ID is not in busStopIDs yet. A
     * failure to load the list records the exception and writes no stops for that route.
     */
    private fun scrapBusStops(route: Route) {
        val r = ChuncheonDataProvider().loadBusStopsOf(route)
        if (r.exception != null) {
            exceptions.add(r.exception!!)
            return
        }

        for (busStop in r.value!!) {
            val id = busStop.busStopID

            // Stops without an ID are skipped, and so are stops already written for an earlier
            // route.
            if (id != null && !busStopIDs.contains(id)) {
                val b: BusStop? = loadBusStopInfo(id)
                if (b != null) {
                    busStopIDs.add(id)
                    resultWriter.write(b)
                }
            }
        }
    }

    /**
     * Looks up one stop by ID and builds a BusStop from its JSON fields. It returns null when the
     * request or the JSON parse fails, after recording the exception.
     */
    private fun loadBusStopInfo(id: String): BusStop? {
        val response = HTTPRequestUtility.instance.requestSync("https://chuncheon-pti.kr/index.php?mt=data&cm=road&cmd=detailstop&subcmd=getinfo&id=${id}", "GET", null, null, null, "euc-kr", true)
        val text = response.value
        var responseException = response.exception
        if (responseException == null && text == null) responseException = ResponseStringIsNullException()
        val r: HTTPRequestUtility.Response<String> = if (text != null) {
            HTTPRequestUtility.Response(text, null)
        } else {
            HTTPRequestUtility.Response(null, responseException ?: UnknownHTTPException())
        }
        if (r.exception != null) {
            exceptions.add(r.exception!!)
            return null
        }

        // The JSON payload is wrapped in a CDATA section of the XML response
        val json = try {
            JsonParser.parseString(r.value!!.substringsInBracket("<data><![CDATA[", "]]></data>").first().trim()).asJsonObject
        } catch (e: Exception) {
            exceptions.add(e)
            return null
        }
        return BusStop().apply {
            area = Area.CHUNCHEON

            busStopID = id
            // The full and short stop IDs are both set to the same value.
            shortBusStopID = id

            // A missing or non-string field leaves the name null instead of failing the stop.
            name = try { json["SNAME"]?.asString } catch (_: Exception) { null }

            // Coordinates come without a decimal point; it goes after the degree digits
            try { json["POS_X"]?.asString } catch (_: Exception) { null }.let {
                // E.g. "37881234" becomes "37.881234". Strings of three characters or fewer leave
                // latitude unset.
                if (it != null && it.length > 3) {
                    latitude = "${it.substring(0, 2)}.${it.substring(2)}".toDoubleOrNullAdvanced()
                }
            }

            try { json["POS_Y"]?.asString } catch (_:Exception) { null }.let {
                // Three degree digits are used here, e.g. "127123456" becomes "127.123456".
                // Strings of four characters or fewer leave longitude unset.
                if (it != null && it.length > 4) {
                    longitude =  "${it.substring(0, 3)}.${it.substring(3)}".toDoubleOrNullAdvanced()
                }
            }
        }
    }
}
