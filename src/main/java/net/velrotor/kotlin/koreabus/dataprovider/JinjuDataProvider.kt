/*
 * Fetches Jinju bus data from the city's bus information site and maps the JSON replies into
 * Route, BusStop and info element models. Each load call makes one synchronous GET and converts
 * the reply with toJsonObjectResponse. Request and parse failures come back as a failed Result
 * rather than being thrown. Fields are read through orNull, so missing or mistyped values become
 * null. The routes or stops are built first, and then arrival entries from a second array in the
 * same reply are matched to them and appended.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.isEmpty
import net.velrotor.kotlin.utility.toDoubleOrNullAdvanced
import net.velrotor.kotlin.utility.toIntOrNullAdvanced
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

class JinjuDataProvider : DataProvider {
	override fun isBusStopsArrivalInfosAvailable(): Boolean = true

	override fun isBusStopsContainsArrivalInfos(): Boolean = true

	override fun isRoutesContainsArrivalInfos(): Boolean = true

	// Turns the raw response string into a JSON object response, keeping the first error met
	private fun HTTPRequestUtility.Response<String>.toJsonObjectResponse(): HTTPRequestUtility.Response<JsonObject> {
		val responseString = this.value
		var error = this.exception
		if (error == null && responseString == null) {
			error = ResponseStringIsNullException()
		}

		// If a string is present, a successful parse is returned even when the response also
		// carried an exception. A null parse result becomes JSONException, and an exception thrown
		// while parsing is returned as is.
		if (responseString != null) {
			try {
				val parsed = responseString.toJsonObjectOrNull()
				if (parsed != null) {
					return HTTPRequestUtility.Response(parsed)
				}
				error = JSONException()
			} catch (e: Exception) {
				return HTTPRequestUtility.Response<JsonObject>(exception = e)
			}
		}

		return HTTPRequestUtility.Response<JsonObject>(exception = error ?: UnknownHTTPException())
	}

	// Reads a JSON element as the requested type, or null when it is missing or can't be read that way
	private inline fun <reified T : Any> JsonElement?.orNull(): T? {
		if (this == null) return null
		return try {
			// Only the listed types are read, and any other T gives null. Gson conversion
			// failures, such as asInt on non-numeric text, are caught and also give null.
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

	override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
		// Without a short stop ID no request is made.
		val busStopId = busStop.shortBusStopID ?: return Result(BusStopException())

		val urlStr = "https://bis.jinju.go.kr/MainBusArrivalListAjax.do?stop_id=$busStopId"

		val response = HTTPRequestUtility.getInstance()
			.requestSync(urlStr, "GET", null, null, null, "utf-8", true)
			.toJsonObjectResponse()

		response.exception?.let { return Result(it) }
		// This is non-null here, because toJsonObjectResponse always sets either a value or an
		// exception.
		val jObject = response.value!!

		// The routes sit under AllBusArrivalInfoResult, AllBusArrivalInfo, MsgBody and then
		// BUSINFO. If any level is missing or is not an object, the result is an empty route list.
		val arrivalInfoResult = jObject["AllBusArrivalInfoResult"].orNull<JsonObject>()

		val allBusArrivalInfo = arrivalInfoResult?.get("AllBusArrivalInfo")?.orNull<JsonObject>()

		val msgBody = allBusArrivalInfo?.get("MsgBody")?.orNull<JsonObject>()

		val busInfo = msgBody?.get("BUSINFO")?.orNull<JsonObject>()

		val list = busInfo?.get("BusListInfo")?.orNull<JsonObject>()
			?.get("list")?.orNull<JsonArray>()?.map { element ->

				val rObject = element.asJsonObject

				Route().apply {
					area = Area.JINJU

					// brt_id is read as a number and stored as text, so that it can be compared
					// with the string routeId of the arrival entries below.
					routeID = rObject["brt_id"].orNull<Long>()?.toString()
					name = rObject["brt_no"].orNull<String>()
				}
			} ?: listOf()

		busInfo?.get("CurrentAllBusArrivalInfo")?.orNull<JsonObject>()
			?.get("list")?.orNull<JsonArray>()?.forEach { element ->

				val cObject = element.asJsonObject
				val cId = cObject["routeId"].orNull<String>()
				val name = cObject["lineNo"].orNull<String>()

				// An entry with neither a route ID nor a line number cannot be matched to any
				// route and is skipped.
				if (String.isEmpty(cId) && String.isEmpty(name)) return@forEach

				val arrivalInfo = Route.ArrivalInfo().apply {
					busNumber = cObject["busNo"].orNull()

					estimatedBusStopCount = cObject["remainStopCnt"].orNull<String>()?.toIntOrNullAdvanced()
					estimatedSeconds = cObject["remainTime"].orNull<String>()?.toIntOrNullAdvanced()

					// A lowType above zero marks a low-floor bus. A missing or unparsable value
					// counts as 0, which means false.
					lowBus = (cObject["lowType"].orNull<String>()?.toIntOrNullAdvanced() ?: 0) > 0

					currentBusStop = BusStop().apply {
						area = Area.JINJU

						this.name = cObject["stopName"].orNull()
					}
				}

				// Routes are matched by ID first, and by name only when no route has that ID. The
				// same ArrivalInfo object is added to every matching route.
				val rList = list.filter { r ->
					r.routeID == cId
				}.ifEmpty {
					list.filter { r ->
						r.name == name
					}
				}

				rList.forEach { r ->
					r.arrivalInfos.add(
						arrivalInfo
					)
				}
			}

		return Result(Routes(list.toMutableList()))
	}

	/**
	 * Stop arrivals are already attached to the routes returned by loadRoutesOf.
	 */
	override fun loadArrivalInfosOf(busStop: BusStop) = loadRoutesOf(busStop)

	override fun loadArrivalInfosOf(busStop: BusStop, route: Route)
			: Result<List<Route.ArrivalInfo>> {
		// Arrivals for a single route at a stop are not offered by this provider.
		return Result(NotSupportedException())
	}

	override fun loadBusStopsOf(route: Route): Result<BusStops> {
		val routeID = route.routeID ?: return Result(RouteException())

		val urlStr = "https://bis.jinju.go.kr/MainBusRouteListAjax.do?brt_id=$routeID"

		val response = HTTPRequestUtility.getInstance()
			.requestSync(urlStr, "GET", null, null, null, "utf-8", true)
			.toJsonObjectResponse()

		response.exception?.let { return Result(it) }
		val jObject = response.value!!

		// The stops are built in the order of the rows array, and a missing array gives an empty
		// list.
		val list = jObject["rows"].orNull<JsonArray>()?.map { element ->
			val sObject = element.asJsonObject

			BusStop().apply {
				area = Area.JINJU

				busStopID = sObject["bnode_id"].orNull()
				shortBusStopID = sObject["stop_service_id"].orNull()

				name = sObject["stop_name"].orNull()
				direction = sObject["stop_remark"].orNull()

				// The coordinates arrive as strings: stop_x holds the longitude and stop_y the
				// latitude.
				longitude = sObject["stop_x"].orNull<String>()?.toDoubleOrNullAdvanced()
				latitude = sObject["stop_y"].orNull<String>()?.toDoubleOrNullAdvanced()
			}
		} ?: listOf()

		// Each location entry is attached to every stop whose shortBusStopID equals its Stop_ID.
		// Entries with an empty Stop_ID are ignored.
		jObject["location"].orNull<JsonArray>()
			?.forEach { element ->

				val aObject = element.asJsonObject
				val stopId = aObject["Stop_ID"].orNull<String>()

				if (String.isEmpty(stopId)) return@forEach

				val arrivalInfo = BusStop.ArrivalInfo().apply {
					busNumber = aObject["Bus_NO"].orNull()

					lowBus = (aObject["Low_TYPE"].orNull<String>()?.toIntOrNullAdvanced() ?: 0) > 0
				}

				list.filter { s ->
					s.shortBusStopID == stopId
				}.forEach { s ->
					s.arrivalInfos.add(
						arrivalInfo
					)
				}
			}

		return Result(BusStops(list.toMutableList()))
	}

	override fun loadArrivalInfosOf(route: Route) = loadBusStopsOf(route)

	override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
		val routeID = route.routeID ?: return Result(RouteException())

		// This calls the same endpoint as loadBusStopsOf but reads only its time array.
		val urlStr = "https://bis.jinju.go.kr/MainBusRouteListAjax.do?brt_id=$routeID"

		val response = HTTPRequestUtility.getInstance()
			.requestSync(urlStr, "GET", null, null, null, "utf-8", true)
			.toJsonObjectResponse()

		response.exception?.let { return Result(it) }
		val jObject = response.value!!

		val timeArray = jObject["time"].orNull<JsonArray>()

		// A missing or empty time array yields a Result with a null value instead of an error.
		if ((timeArray?.size() ?: 0) == 0) return Result(null)

		val firstTime = timeArray?.firstOrNull()?.asJsonObject

		return Result(mutableListOf<InfoElement>().apply<MutableList<InfoElement>> {
			// Only the first time entry is used. Its first and last departure times are converted
			// to milliseconds, and the interval is added as a CountElement only when it parses as
			// a number.
			TimeElement(
				firstTime?.get("brt_first_time")?.orNull<String>()?.toMillisecondsOrNull(),
				firstTime?.get("brt_last_time")?.orNull<String>()?.toMillisecondsOrNull()
			).let(::add)

			firstTime?.get("brt_interval_time")?.orNull<String>()
				?.toIntOrNullAdvanced()?.let(::CountElement)?.let(::add)
		})
	}
}
