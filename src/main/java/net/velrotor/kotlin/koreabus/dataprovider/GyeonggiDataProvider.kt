/*
 * Fetches bus data for the Gyeonggi area from one HTTP POST endpoint and maps its JSON onto the
 * shared Route, BusStop and InfoElement models. Each loader sends a "cmd" value and an ID, then
 * turns the response string into a JsonObject. Transport, null-body and parse failures are folded
 * into a single exception, which is returned inside Result before any data is read. Route lists
 * come from a station query, with arrival entries merged into routes that share an ID. Stop lists
 * come from a route query, with live vehicle positions attached to the matching stops. The
 * companion checks decide whether seat counts and density labels are shown, and both loaders call
 * them.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Locale

import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.DataObject
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.StaticValue
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.From
import net.velrotor.kotlin.koreabus.model.GarageElement
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.toMillisecondsOrNull

// Data provider for Gyeonggi buses.
class GyeonggiDataProvider : DataProvider {
    /**
     * Used only for the station arrival feed, whose density codes run from "1" to "4". Any other
     * code returns null, and the caller then adds no label.
     */
    private fun densityString(densityCode: String): String? = when (densityCode) {
        "1" -> "여유"
        "2" -> "보통"
        "3" -> "혼잡"
        "4" -> "매우혼잡"
        else -> null
    }

    // Reads the element as T; null when T is not a supported type or the conversion fails.
    @Suppress("TooGenericExceptionCaught", "UNCHECKED_CAST")
    private inline fun <reified T> JsonElement.getAs(): T? {
        return try {
            // The branch is chosen by the reified KClass, so getAs<String>() takes the asString
            // branch. A type that is not listed returns null instead of throwing.
            when (T::class) {
                JsonObject::class -> asJsonObject as T
                JsonArray::class -> asJsonArray as T
                String::class -> asString as T
                Int::class -> asInt as T
                Long::class -> asLong as T
                Double::class -> asDouble as T
                Float::class -> asFloat as T
                Boolean::class -> asBoolean as T
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Builds the routes serving a stop in two passes. The first pass reads result.busStationInfo,
     * which gives static route data and keeps the raw type code in meta. The second pass reads
     * result.busArrivalInfo, whose up to two predicted arrivals are merged into routes with the
     * same ID.
     */
    @Suppress("ComplexMethod", "ReturnCount", "NestedBlockDepth")
    override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
        // Without a stop ID no request is sent, and the error is returned at once.
        val busStopID = busStop.busStopID ?: return Result(BusStopException())

        val paramMap = mapOf(
                "cmd" to "searchBusStationJson",
                "stationId" to busStopID
        )
        val response = HTTPRequestUtility.getInstance()
                .requestSync("https://www.gbis.go.kr/gbis2014/schBusAPI.action", "POST", paramMap, null, null, "utf-8", true)

        val value = response.value
        // An exception from the transport takes priority. A null body without an exception becomes
        // ResponseStringIsNullException.
        val exception = response.exception ?: if (value == null) ResponseStringIsNullException() else null

        // Each branch yields either an object or an exception. A body that parses to no object
        // gives JSONException, and an error thrown while parsing is kept as it is. A missing body
        // uses the earlier exception, or UnknownHTTPException if there is none.
        @Suppress("TooGenericExceptionCaught")
        val jsonObjectResponse: HTTPRequestUtility.Response<JsonObject> = if (value != null) {
            try {
                val obj = value.toJsonObjectOrNull()
                if (obj != null)
                    HTTPRequestUtility.Response(obj, null)
                else
                    HTTPRequestUtility.Response(null, JSONException())
            } catch (e: Exception) {
                HTTPRequestUtility.Response(null, e)
            }
        } else {
            HTTPRequestUtility.Response(null, exception ?: UnknownHTTPException())
        }

        val responseException = jsonObjectResponse.exception
        if (responseException != null) {
            return Result(responseException)
        }

        // The !! holds because a null exception means the branch with a non-null object was taken.
        // A missing result or busStationInfo gives an empty mutable list, so the arrival pass can
        // still append routes.
        var routeList = jsonObjectResponse.value!!.getAsJsonObject("result")?.getAsJsonArray("busStationInfo")?.map { routesJson ->
            val json = routesJson.asJsonObject
            Route().apply {
                area = Area.GYEONGGI
                routeID = json["routeId"]?.getAs()
                name = json["routeName"]?.getAs()
                region = json["regionName"]?.getAs()
                lastBusStopName = json["routeDestName"]?.getAs()

                // The raw code is stored under "typeCode" even when the map has no entry for it.
                // The arrival pass and loadBusStopsOf read it back from meta.
                json["routeTypeCd"]?.getAs<String>().also { typeCode ->
                    if (typeCode != null) {
                        this.type = StaticValue.gyeonggiRouteTypeCodeMap[typeCode]
                        this.addMeta("typeCode", typeCode)
                        // Only non-empty codes that the map cannot resolve are logged.
                        if (typeCode.isNotEmpty() && this.type == null) {
                            DataObject.log.w("gyeonggi unknown route type code = $typeCode, route = $this")
                        }
                    }
                }
            }
        }?.toMutableList() ?: mutableListOf()

        // The list produced by map is discarded. Each Route built here is merged into routeList as
        // a side effect at the end of its apply block.
        jsonObjectResponse.value!!.getAsJsonObject("result")?.getAsJsonArray("busArrivalInfo")?.map { routesJson ->
            val json = routesJson.asJsonObject
            Route().apply route@{
                area = Area.GYEONGGI
                routeID = json["routeId"]?.getAs()
                name = json["routeName"]?.getAs()
                // The type code and region come from the first-pass route with the same ID. When
                // no such route exists, both are null, so both availability checks below return
                // false.
                val typeCode = routeList.firstOrNull { it.routeID == routeID }?.meta?.get("typeCode")?.getAs<String>()
                // Predictions arrive as strings. Text that is missing or not numeric becomes null,
                // and that arrival slot is then skipped.
                val arrivalMinutes1 = json["predictTime1"]?.getAs<String>()?.toIntOrNull()
                val arrivalMinutes2 = json["predictTime2"]?.getAs<String>()?.toIntOrNull()
                val arrivalStops1 = json["locationNo1"]?.getAs<String>()?.toIntOrNull()
                val arrivalStops2 = json["locationNo2"]?.getAs<String>()?.toIntOrNull()

                val routeRemainingSeatCountAvailable: Boolean
                val routeDensityAvailable: Boolean
                val currentRouteID = routeID
                if (currentRouteID != null) {
                    routeRemainingSeatCountAvailable = isGyeonggiRemainingSeatCountAvailable(currentRouteID, typeCode)
                    routeDensityAvailable = isGyeonggiDensityAvailable(typeCode, routeList.firstOrNull { it.routeID == routeID }?.region)
                } else {
                    routeRemainingSeatCountAvailable = false
                    routeDensityAvailable = false
                }

                // A slot needs both the minutes and the stop count. For example, predictTime1 "7"
                // with locationNo1 "3" gives estimatedSeconds 420 and 3 stops.
                if (arrivalMinutes1 != null && arrivalStops1 != null) {
                    Route.ArrivalInfo().apply {
                        estimatedSeconds = arrivalMinutes1 * 60
                        estimatedBusStopCount = arrivalStops1
                        lowBus = json["lowPlate1"]?.getAs<String>() == "1"
                        // Density codes here use the 1-to-4 scale of densityString, not the
                        // stop-list scale.
                        if (routeDensityAvailable) {
                            json["density1"]?.getAs<String>()?.let { densityCode ->
                                densityString(densityCode)?.let { this.additionalComponents.add("차내혼잡상태: $it") }
                            }
                        }

                        if (routeRemainingSeatCountAvailable) {
                            json["remainSeatCnt1"]?.getAs<String>()?.toIntOrNull()?.let { remain ->
                                if (remain >= 0) {
                                    this.remainingSeatCount = remain
                                }
                            }
                        }

                        // The value is trimmed, so " 1" also marks the last bus.
                        if (json["endBus1"]?.getAs<String>()?.trim() == "1") {
                            this.end = true
                        }
                        // The this@route label is needed because inside ArrivalInfo.apply, a bare
                        // this refers to the ArrivalInfo.
                        this@route.arrivalInfos.add(this)
                    }
                }

                // The second slot follows the same rules as the first, using the fields that end
                // in 2.
                if (arrivalMinutes2 != null && arrivalStops2 != null) {
                    Route.ArrivalInfo().apply {
                        estimatedSeconds = arrivalMinutes2 * 60
                        estimatedBusStopCount = arrivalStops2
                        lowBus = json["lowPlate2"]?.getAs<String>() == "1"
                        if (routeDensityAvailable) {
                            json["density2"]?.getAs<String>()?.let { densityCode ->
                                densityString(densityCode)?.let { this.additionalComponents.add("차내혼잡상태: $it") }
                            }
                        }

                        if (routeRemainingSeatCountAvailable) {
                            json["remainSeatCnt2"]?.getAs<String>()?.toIntOrNull()?.let { remain ->
                                if (remain >= 0) {
                                    this.remainingSeatCount = remain
                                }
                            }
                        }

                        if (json["endBus2"]?.getAs<String>()?.trim() == "1") {
                            this.end = true
                        }
                        this@route.arrivalInfos.add(this)
                    }
                }

                // Every first-pass route with this ID receives the same ArrivalInfo objects. If
                // none matches, the route built here is appended, and it carries only its ID, name
                // and arrivals.
                val duplicatedRouteList = routeList.filter { it.routeID == this.routeID }
                if (duplicatedRouteList.isNotEmpty()) {
                    duplicatedRouteList.forEach {
                        it.arrivalInfos.addAll(this.arrivalInfos)
                    }
                } else {
                    routeList.add(this)
                }
            }
        }

        return Result(Routes(routeList))
    }

    /**
     * The station query already includes arrivals, so the full route list serves both calls.
     */
    override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
        return this.loadRoutesOf(busStop)
    }

    /**
     * Arrivals of one route at one stop are never loaded here; this always returns
     * NotSupportedException.
     */
    override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
        return Result(NotSupportedException())
    }

    /**
     * The bus stop list codes density from "3" to "6"; other codes give null.
     */
    private fun busStopDensityString(densityCode: String): String? {
        // The labels match those of densityString, but the codes are offset by two, so the two
        // mappers are not interchangeable.
        return when (densityCode) {
            "3" -> "여유"
            "4" -> "보통"
            "5" -> "혼잡"
            "6" -> "매우혼잡"
            else -> null
        }
    }

    /**
     * Requests searchRouteJson for the route and parses the up and down stop lists of result.gg.
     * It then walks result.realTime.list and attaches each vehicle to one matching stop. The stops
     * are returned with up stops first and down stops after.
     */
    override fun loadBusStopsOf(route: Route): Result<BusStops> {
        // Reads a JSON value as a string, or null when it is missing or not a primitive
        fun JsonElement?.stringOrNull(): String? {
            if (this == null) return null
            return try {
                asString
            } catch (e: Exception) {
                null
            }
        }

        val routeID = route.routeID ?: return Result<BusStops>(RouteException())

        // Bus stop loading via HTTP
        val response = HTTPRequestUtility.instance.requestSync(
            "https://www.gbis.go.kr/gbis2014/schBusAPI.action",
            "POST",
            mapOf("cmd" to "searchRouteJson", "routeId" to routeID),
            null,
            null,
            "utf-8",
            true
        )
        val value = response.value
        var exception: Exception? = response.exception
        // This folds failures the same way as loadRoutesOf. A transport exception wins, and a null
        // body without one becomes ResponseStringIsNullException.
        if (exception == null && value == null) {
            exception = ResponseStringIsNullException()
        }
        // Converts the response string into a JSON object
        val jsonResponse: HTTPRequestUtility.Response<JsonObject> = run {
            if (value != null) {
                try {
                    val jsonObject = value.toJsonObjectOrNull()
                    if (jsonObject != null) {
                        return@run HTTPRequestUtility.Response(jsonObject)
                    }
                    // A body that parses to no object records JSONException and falls through to
                    // the final response.
                    exception = JSONException()
                } catch (e: Exception) {
                    // An error thrown while parsing is returned at once and replaces any earlier
                    // exception.
                    return@run HTTPRequestUtility.Response<JsonObject>(exception = e)
                }
            }
            HTTPRequestUtility.Response<JsonObject>(exception = exception ?: UnknownHTTPException())
        }
        val responseException = jsonResponse.exception
        if (responseException != null) {
            return Result<BusStops>(responseException)
        }

        // region nullable
        val region = route.region ?: route.meta?.get("region").stringOrNull()
        // The type code that loadRoutesOf stored in meta. Routes built without it turn off seat
        // counts and density, since both checks need a non-null code.
        val routeTypeCode = route.meta?.get("typeCode").stringOrNull()

        // Builds one stop. Subtitles collect the optional "gnm" text and a fixed label for
        // stationTp "6", and they are stored in meta only when there is at least one.
        val parseBusStop: (JsonObject) -> BusStop = { jsonObject ->
            val busStop = BusStop()
            busStop.area = Area.GYEONGGI
            busStop.busStopID = jsonObject.get("stationId").stringOrNull()
            busStop.shortBusStopID = jsonObject.get("stationNo").stringOrNull()
            busStop.name = jsonObject.get("stationNm").stringOrNull()
            val subtitles = mutableListOf<String>()
            val gnm = jsonObject.get("gnm").stringOrNull()
            if (!gnm.isNullOrEmpty()) {
                subtitles.add(gnm)
            }
            when (jsonObject.get("stationTp").stringOrNull()) {
                "6" -> {
                    subtitles.add("미정차")
                }
            }
            if (subtitles.isNotEmpty()) {
                busStop.addMeta("subtitleComponents", subtitles)
            }
            busStop
        }

        // The !! holds because a null exception here means an object was parsed.
        val json = jsonResponse.value!!
        val upBusStops = json.getAsJsonObject("result")?.getAsJsonObject("gg")?.getAsJsonObject("up")
            ?.getAsJsonArray("list")?.map {
                parseBusStop(it.asJsonObject)
            } ?: emptyList()
        val downBusStops = json.getAsJsonObject("result")?.getAsJsonObject("gg")?.getAsJsonObject("down")
            ?.getAsJsonArray("list")?.map {
                parseBusStop(it.asJsonObject)
            } ?: emptyList()
        // Keyed by "U" and "D", which must equal the first busDirList value of a realTime entry. A
        // vehicle with any other direction finds no list and is skipped.
        val busStops = mapOf("U" to upBusStops, "D" to downBusStops)

        json.getAsJsonObject("result")?.getAsJsonObject("realTime")?.getAsJsonArray("list")
            ?.forEach { element ->
                val arrivalInfoJSONDescription = element.asJsonObject
                // An entry with no direction is skipped.
                val vehicleDirectionString = arrivalInfoJSONDescription.getAsJsonArray("busDirList")
                    ?.firstOrNull()?.asString ?: return@forEach
                val densityCode = arrivalInfoJSONDescription.get("density").stringOrNull()

                // check arrival or arriving
                val state = arrivalInfoJSONDescription.getAsJsonArray("busPosition")?.firstOrNull()?.asString
                val fromStationID = arrivalInfoJSONDescription.get("fromStationId").stringOrNull()
                val toStationID = arrivalInfoJSONDescription.get("toStationId").stringOrNull()
                val lowBus = arrivalInfoJSONDescription.getAsJsonArray("lowBusYn")?.firstOrNull()
                    ?.asString?.lowercase(Locale.getDefault()) == "y"
                val busNumber = arrivalInfoJSONDescription.getAsJsonArray("busNo")?.firstOrNull()?.asString
                // The seat count is read from remainSeatCnt1 of the first busSapceList element. A
                // missing level or non-numeric text gives null.
                val remainingSeatCount = arrivalInfoJSONDescription.getAsJsonArray("busSapceList")
                    ?.firstOrNull()?.asJsonObject?.get("remainSeatCnt1").stringOrNull()?.toIntOrNull()

                // State "1" matches the stop by fromStationId, and state "2" matches it by
                // toStationId. Any other state matches no stop, so the vehicle is dropped. Only
                // the first matching stop in that direction's list gets the entry.
                val busStop = busStops[vehicleDirectionString]?.find {
                    when (state) {
                        "1" -> it.busStopID == fromStationID
                        "2" -> it.busStopID == toStationID
                        else -> false
                    }
                } ?: return@forEach
                val info = BusStop.ArrivalInfo()
                info.state = when (state) {
                    "1" -> BusStop.ArrivalInfo.State.arrived
                    "2" -> BusStop.ArrivalInfo.State.willArrive
                    else -> BusStop.ArrivalInfo.State.unknown
                }
                info.busNumber = busNumber
                info.lowBus = lowBus
                // Density labels here use the 3-to-6 scale of busStopDensityString.
                if (isGyeonggiDensityAvailable(routeTypeCode, region) && densityCode != null) {
                    busStopDensityString(densityCode = densityCode)?.let {
                        info.additionalComponents.add("차내혼잡상태: $it")
                    }
                }
                // When seat counts are allowed, the parsed value is assigned as it is, including
                // null or a negative number. loadRoutesOf, by contrast, skips negatives.
                if (isGyeonggiRemainingSeatCountAvailable(routeID, routeTypeCode)) {
                    info.remainingSeatCount = remainingSeatCount
                }
                // This adds to a stop that is already held in upBusStops or downBusStops, so the
                // returned list includes the entry.
                busStop.arrivalInfos.add(info)
            }

        return Result<BusStops>(BusStops((upBusStops + downBusStops).toMutableList()))
    }

    /**
     * The stops from loadBusStopsOf already carry arrivals, so this returns the same result.
     */
    override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
        return loadBusStopsOf(route)
    }

	/**
	 * Sends the same searchRouteJson request as loadBusStopsOf, but reads result.gg.route. It
	 * returns nine elements in a fixed order: one section, four time ranges, two intervals, the
	 * company and the garage. Each element is added even when its fields are null.
	 */
	override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
		val routeID = route.routeID ?: return Result(RouteException())

		val params = mapOf("cmd" to "searchRouteJson", "routeId" to routeID)
		val response = HTTPRequestUtility.instance.requestSync(
			"https://www.gbis.go.kr/gbis2014/schBusAPI.action", "POST", params, null, null, "utf-8", true)

		val responseString = response.value
		var exception: Exception? = response.exception
		if (exception == null && responseString == null) exception = ResponseStringIsNullException()

		var json: JsonObject? = null
		if (responseString != null) {
			try {
				json = responseString.toJsonObjectOrNull()
				// A body that parses to no object records JSONException. The json == null check
				// below then returns it.
				if (json == null) exception = JSONException()
			} catch (e: Exception) {
				exception = e
			}
		}
		if (json == null) return Result(exception ?: UnknownHTTPException())

		val result = json["result"]?.tryOrNull { it.asJsonObject }
		val gg = result?.get("gg")?.tryOrNull { it.asJsonObject }
		// If the route object is missing or is not an object, the koreabus JSONException is
		// returned, not the utility one.
		val rawRoute = gg?.get("route")?.tryOrNull { it.asJsonObject } ?: return Result(net.velrotor.kotlin.koreabus.JSONException())

		val info = mutableListOf<InfoElement>()

		val stStaNm = rawRoute["stStaNm"]?.tryOrNull { it.asString }
		val edStaNm = rawRoute["edStaNm"]?.tryOrNull { it.asString }
		info.add(SectionElement(stStaNm, edStaNm))

		// A missing or unreadable time becomes null, and the TimeElement is still added.
		val upFirstTime = rawRoute["upFirstTime"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		val upLastTime = rawRoute["upLastTime"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		// Fields starting with "up" map to From.startingPoint and those starting with "down" to
		// From.endingPoint. Names without a suffix are weekday, and names ending in 2 are weekend.
		info.add(TimeElement(upFirstTime, upLastTime, from = From.startingPoint, condition = DayCondition.weekday))

		val upFirstTime2 = rawRoute["upFirstTime2"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		val upLastTime2 = rawRoute["upLastTime2"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		info.add(TimeElement(upFirstTime2, upLastTime2,	from = From.startingPoint, condition = DayCondition.weekend))

		val downFirstTime = rawRoute["downFirstTime"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		val downLastTime = rawRoute["downLastTime"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		info.add(TimeElement(downFirstTime, downLastTime, from = From.endingPoint, condition = DayCondition.weekday))

		val downFirstTime2 = rawRoute["downFirstTime2"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		val downLastTime2 = rawRoute["downLastTime2"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		info.add(TimeElement(downFirstTime2, downLastTime2, from = From.endingPoint, condition = DayCondition.weekend))

		// Intervals are given in minutes
		val peekAlloc = rawRoute["peekAlloc"]?.tryOrNull { it.asString }?.toIntOrNull()?.times(60000L)
		// The peak value becomes the minimum and the off-peak value the maximum. For example, "15"
		// becomes 900000 ms, and the Long multiplier keeps the product a Long.
		val npeekAlloc = rawRoute["npeekAlloc"]?.tryOrNull { it.asString }?.toIntOrNull()?.times(60000L)
		info.add(IntervalElement(min = peekAlloc, max = npeekAlloc, condition = DayCondition.weekday))

		val peekAlloc2 = rawRoute["peekAlloc2"]?.tryOrNull { it.asString }?.toIntOrNull()?.times(60000L)
		val npeekAlloc2 = rawRoute["npeekAlloc2"]?.tryOrNull { it.asString }?.toIntOrNull()?.times(60000L)
		// The weekend interval uses the fields that end in 2, with the same unit conversion.
		info.add(IntervalElement(min = peekAlloc2, max = npeekAlloc2, condition = DayCondition.weekend))

		val companyNm = rawRoute["companyNm"]?.tryOrNull { it.asString }
		val companyTel = rawRoute["companyTel"]?.tryOrNull { it.asString }
		// Company and garage are added even when both name and phone number are null.
		info.add(CompanyElement(name = companyNm, phoneNumber = companyTel))

		val garageNm = rawRoute["garageNm"]?.tryOrNull { it.asString }
		val garageTel = rawRoute["garageTel"]?.tryOrNull { it.asString }
		info.add(GarageElement(name = garageNm, phoneNumber = garageTel))

		return Result(info)
	}

	// Converts the element, giving null when the conversion fails
	private inline fun <T> JsonElement.tryOrNull(convert: (JsonElement) -> T): T? =
		try {
			convert(this)
		} catch (e: Exception) {
			null
		}

	/**
	 * Stop lists carry live vehicles because loadBusStopsOf attaches them.
	 */
	override fun isBusStopsArrivalInfosAvailable(): Boolean = true

	override fun isBusStopsContainsArrivalInfos(): Boolean = true

	/**
	 * Route lists carry predictions because loadRoutesOf merges busArrivalInfo into them.
	 */
	override fun isRoutesContainsArrivalInfos(): Boolean = true

	companion object {
		/**
		 * Returns true only when both arguments are present, the type code is one of the four
		 * listed, and the route ID is not in the excluded list. For example, route "200000228"
		 * with code "11" gives false.
		 */
		fun isGyeonggiRemainingSeatCountAvailable(routeID: String?, typeCode: String?): Boolean {
			return when {
				(routeID == null) || (typeCode == null) -> false
				typeCode !in arrayOf("11", "12", "14", "16") -> false
				// The excluded IDs are split from one string on each call and compared whole, so a
				// partial ID never matches.
				routeID in "165000215,216000044,200000228,200000229,218000005,219000025,233000129,100100389,100100390,100100391,100100392,100100397,100100398,100100400,100100402,100100406,100100559,100100560,100100577,100100607".split(",") -> false
				else -> true
			}
		}

		fun isGyeonggiDensityAvailable(typeCode: String?, region: String?): Boolean {
			// The region may hold several comma-separated names, and each one is trimmed. If any
			// part equals one of the four listed names, density is off regardless of type code. A
			// null region counts as having no parts.
			val regions = region?.split(",")?.map { it.trim() } ?: emptyList()
			if (regions.any { it in arrayOf("서울", "인천", "서울시", "인천시") }) return false

			// Otherwise only the five listed type codes turn density on, and a null type code
			// gives false.
			return when (typeCode) {
				in arrayOf<String?>("13", "15", "21", "22", "23") -> true
				else -> false
			}
		}
	}
}
