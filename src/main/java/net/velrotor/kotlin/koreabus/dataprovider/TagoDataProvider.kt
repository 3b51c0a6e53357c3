/*
 * Implements the DataProvider contract for one area by POSTing a station or route ID to the
 * tsbis.kr JSON endpoints and turning each array element into Route, BusStop or InfoElement
 * models. Every loader takes the same path: return a failed Result if the needed ID is null, call
 * requestJsonArray, pass on its exception, otherwise walk the array. Each field is read in its own
 * try/catch, so a missing or mistyped field becomes null instead of failing the whole load. The
 * constructor's area is the only shared state and is set on every Route and BusStop built here.
 */
package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import net.velrotor.kotlin.koreabus.BusStopException
import net.velrotor.kotlin.koreabus.NotSupportedException
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.CountElement
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.From
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.koreabus.model.fix
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.parseToMilliseconds
import net.velrotor.kotlin.utility.toMillisecondsOrNull

/**
 * The area is copied onto each model this provider creates, so results can be told apart from
 * other providers' data.
 */
class TagoDataProvider(val area: Area) : DataProvider {
	/**
	 * Per-stop arrivals are fetched through loadArrivalInfosOf(busStop), so this provider reports
	 * them as available.
	 */
	override fun isBusStopsArrivalInfosAvailable(): Boolean {
		return true
	}

	/**
	 * loadRoutesOf never fills arrivalInfos, so callers must make a separate arrival request.
	 */
	override fun isBusStopsContainsArrivalInfos(): Boolean {
		return false
	}

	/**
	 * Route-based loaders return stops and vehicles, and arrival data comes only from the
	 * dedicated calls.
	 */
	override fun isRoutesContainsArrivalInfos(): Boolean {
		return false
	}

	/* POST request whose response string is parsed into a json array */
	private fun requestJsonArray(url: String, parameters: Map<String, String>): HTTPRequestUtility.Response<JsonArray> {
		val response = HTTPRequestUtility.getInstance().requestSync(
				url,
				"POST",
				parameters,
				null,
				null,
				"utf-8",
				true
		)
		val value = response.value
		var exception: Exception? = response.exception
		// A response with neither a value nor an exception still gets a concrete error, so the
		// failure result always carries a cause.
		if (exception == null && value == null) {
			exception = ResponseStringIsNullException()
		}
		// If the body parses to an array, it is returned even when the request also reported an
		// exception.
		if (value != null) {
			try {
				// Malformed JSON, or JSON that is not an array, throws here and is returned
				// through the catch below as the failure cause.
				val jsonArray = JsonParser.parseString(value)?.asJsonArray
				if (jsonArray != null) {
					return HTTPRequestUtility.Response(jsonArray)
				}
				exception = JSONException()
			} catch (e: Exception) {
				return HTTPRequestUtility.Response<JsonArray>(null, e)
			}
		}
		// The result holds either a non-null value or a non-null exception, never neither, which
		// is what lets the loaders use value!! after checking exception.
		return HTTPRequestUtility.Response<JsonArray>(null, exception ?: UnknownHTTPException())
	}

	override fun loadRoutesOf(busStop: BusStop): Result<Routes> {
		/* Prepare request */
		val busStopID = busStop.busStopID ?: return Result(BusStopException())
		/* Request */
		val response = requestJsonArray(
				"https://www.tsbis.kr/station/getStationPassRoute.do",
				mapOf("station_id" to busStopID)
		)
		val exception = response.exception
		if (exception != null) {
			return Result(exception)
		}
		// Safe because requestJsonArray supplies a value whenever exception is null.
		val jsonArray = response.value!!
		/* Parsing */
		val routes = Routes()
		jsonArray.forEach {
			val json = it.asJsonObject
			// Gson returns null for an absent key, and calling asString on it throws, which is
			// caught and turned into null; elements without a route_id are skipped entirely.
			val routeID = try {
				json.get("route_id").asString
			} catch (e: Exception) {
				null
			} ?: return@forEach
			val route = Route()
			route.area = area
			route.routeID = routeID
			route.name = try {
				json.get("route_nm").asString
			} catch (e: Exception) {
				null
			}
			route.type = try {
				json.get("route_ty_nm").asString
			} catch (e: Exception) {
				null
			}
			route.firstBusStopName = try {
				json.get("st_sta_knm").asString
			} catch (e: Exception) {
				null
			}
			route.lastBusStopName = try {
				json.get("ed_sta_knm").asString
			} catch (e: Exception) {
				null
			}
			route.direction = try {
				json.get("route_ex").asString
			} catch (e: Exception) {
				null
			}
			routes.add(route)
		}
		return Result(routes)
	}

	/**
	 * Each array element becomes one Route carrying at most one arrival, the vehicle the endpoint
	 * lists for that route at this stop.
	 */
	override fun loadArrivalInfosOf(busStop: BusStop): Result<Routes> {
		/* Prepare request */
		val busStopID = busStop.busStopID ?: return Result(BusStopException())
		/* Request */
		val response = requestJsonArray(
				"https://www.tsbis.kr/station/getVehArriveList.do",
				mapOf("station_id" to busStopID)
		)
		val exception = response.exception
		if (exception != null) {
			return Result(exception)
		}
		val jsonArray = response.value!!
		/* Routes object to return */
		val routes = Routes()
		/* parse json */
		jsonArray.forEach {
			val json = it.asJsonObject
			val routeID = try {
				json.get("route_id").asString
			} catch (e: Exception) {
				null
			} ?: return@forEach
			val route = Route()
			route.area = area
			route.routeID = routeID
			route.name = try {
				json.get("route_nm").asString
			} catch (e: Exception) {
				null
			}
			route.firstBusStopName = try {
				json.get("st_sta_knm").asString
			} catch (e: Exception) {
				null
			}
			route.lastBusStopName = try {
				json.get("ed_sta_knm").asString
			} catch (e: Exception) {
				null
			}
			route.direction = try {
				json.get("route_ex").asString
			} catch (e: Exception) {
				null
			}
			/* Process arrival */
			val arrivalInfo = Route.ArrivalInfo()
			arrivalInfo.direction = try {
				json.get("destination").asString
			} catch (e: Exception) {
				null
			}
			arrivalInfo.estimatedBusStopCount = try {
				json.get("remain_sta_cnt").asInt
			} catch (e: Exception) {
				null
			}
			// arr_info is a text duration converted to whole seconds by integer division, so 90000
			// ms gives 90 and 1999 ms gives 1.
			val estimatedSeconds = try {
				json.get("arr_info").asString
			} catch (e: Exception) {
				null
			}?.let {
				/* Extract milliseconds and convert into seconds */
				it.parseToMilliseconds()?.toInt()?.div(1000)
			}
			// If the duration cannot be parsed, the ArrivalInfo keeps its default estimate instead
			// of being set to null.
			if (estimatedSeconds != null) {
				arrivalInfo.estimatedSeconds = estimatedSeconds
			}
			val currentBusStopName = try {
				json.get("cur_station_nm").asString
			} catch (e: Exception) {
				null
			}
			// The current stop is known only by name, so this BusStop has no ID and cannot be used
			// for an ID-based request.
			if (currentBusStopName != null) {
				val currentBusStop = BusStop()
				currentBusStop.area = area
				currentBusStop.name = currentBusStopName
				arrivalInfo.currentBusStop = currentBusStop
			}
			/* Only add arrivals with a positive estimated time */
			val arrivalSeconds = arrivalInfo.estimatedSeconds
			// The arrival is attached only if its estimate is above zero and isValid passes, but
			// the route is still added below, so a route with no upcoming bus appears with an
			// empty arrival list.
			if (arrivalSeconds != null && arrivalSeconds > 0 && arrivalInfo.isValid()) {
				route.arrivalInfos.add(arrivalInfo)
			}
			routes.add(route)
		}
		return Result(routes)
	}

	/**
	 * Per-route arrivals at a single stop have no endpoint here, so the call fails through Result
	 * instead of throwing.
	 */
	override fun loadArrivalInfosOf(busStop: BusStop, route: Route): Result<List<Route.ArrivalInfo>> {
		return Result(NotSupportedException())
	}

	/**
	 * One timetable row can yield a count, two time ranges and an interval, all tagged with the
	 * same DayCondition parsed from oper_week.
	 */
	override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
		/* Prepare request */
		val routeID = route.routeID ?: return Result(RouteException())
		/* Request */
		val response = requestJsonArray(
				"https://www.tsbis.kr/route/getRouteTimetable.do",
				mapOf("route_id" to routeID)
		)
		val exception = response.exception
		if (exception != null) {
			return Result(exception)
		}
		val jsonArray = response.value!!
		/* list */
		val infoElements = ArrayList<InfoElement>()
		/* parse json */
		jsonArray.forEach {
			val json = it.asJsonObject
			val condition = try {
				json.get("oper_week").asString
			} catch (e: Exception) {
				null
			}?.let { DayCondition.parse(it) }
			/* count */
			try {
				json.get("oper_cnt").asString
			} catch (e: Exception) {
				null
			}?.toIntOrNull()?.let {
				infoElements.add(CountElement(it, condition = condition))
			}
			/* first last time */
			/* from starting point */
			val startingPointFirstTime = try {
				json.get("st_first_tm").asString
			} catch (e: Exception) {
				null
			}
			val startingPointLastTime = try {
				json.get("st_last_tm").asString
			} catch (e: Exception) {
				null
			}
			// The time element is added only if at least one time reads as an integer above zero,
			// so "0000" for both is skipped and "0530" is kept. Non-numeric text counts as zero.
			if ((startingPointFirstTime?.toIntOrNull() ?: 0) > 0 ||
					(startingPointLastTime?.toIntOrNull() ?: 0) > 0) {
				// Each side is converted separately, so one bound may be null while the other is
				// set.
				val firstTimeMillisecond = startingPointFirstTime?.toMillisecondsOrNull()
				val lastTimeMillisecond = startingPointLastTime?.toMillisecondsOrNull()
				infoElements.add(
						TimeElement(
								startTime = firstTimeMillisecond,
								endTime = lastTimeMillisecond,
								from = From.startingPoint,
								condition = condition
						)
				)
			}
			/* from ending point */
			val endingPointFirstTime = try {
				json.get("ed_first_tm").asString
			} catch (e: Exception) {
				null
			}
			val endingPointLastTime = try {
				json.get("ed_last_tm").asString
			} catch (e: Exception) {
				null
			}
			// Same rule as for the starting point, applied to the times listed for the ending
			// point.
			if ((endingPointFirstTime?.toIntOrNull() ?: 0) > 0 ||
					(endingPointLastTime?.toIntOrNull() ?: 0) > 0) {
				val firstTimeMillisecond = endingPointFirstTime?.toMillisecondsOrNull()
				val lastTimeMillisecond = endingPointLastTime?.toMillisecondsOrNull()
				infoElements.add(
						TimeElement(
								startTime = firstTimeMillisecond,
								endTime = lastTimeMillisecond,
								from = From.endingPoint,
								condition = condition
						)
				)
			}
			/* Interval */
			val minInterval = try {
				json.get("min_head").asString
			} catch (e: Exception) {
				null
			}?.let { it.parseToMilliseconds() }
			val maxInterval = try {
				json.get("max_head").asString
			} catch (e: Exception) {
				null
			}?.let { it.parseToMilliseconds() }
			// The interval is skipped only when both bounds fail to parse. The return acts as a
			// continue, so elements already added for this row are kept.
			if (minInterval == null && maxInterval == null) {
				return@forEach
			}
			val interval = IntervalElement(
					min = minInterval,
					max = maxInterval,
					condition = condition
			)
			infoElements.add(interval)
		}
		/* Return */
		return Result(infoElements.fix())
	}

	/**
	 * Every element becomes a BusStop, even when all of its fields are null, so the list keeps the
	 * endpoint's length and order.
	 */
	override fun loadBusStopsOf(route: Route): Result<BusStops> {
		/* Prepare request */
		val routeID = route.routeID ?: return Result(RouteException())
		/* Request */
		val response = requestJsonArray(
				"https://www.tsbis.kr/station/getRouteStation.do",
				mapOf("route_id" to routeID)
		)
		val exception = response.exception
		if (exception != null) {
			return Result(exception)
		}
		val jsonArray = response.value!!
		/* Parsing */
		val busStops = BusStops()
		jsonArray.forEach {
			val json = it.asJsonObject
			val busStop = BusStop()
			busStop.area = area
			busStop.busStopID = try {
				json.get("station_id").asString
			} catch (e: Exception) {
				null
			}
			busStop.shortBusStopID = try {
				json.get("mobile_no").asString
			} catch (e: Exception) {
				null
			}
			busStop.name = try {
				json.get("station_knm").asString
			} catch (e: Exception) {
				null
			}
			// coords_y is read as the latitude and coords_x as the longitude.
			busStop.latitude = try {
				json.get("coords_y").asDouble
			} catch (e: Exception) {
				null
			}
			busStop.longitude = try {
				json.get("coords_x").asDouble
			} catch (e: Exception) {
				null
			}
			busStops.add(busStop)
		}
		/* Return result */
		return Result(busStops)
	}

	/**
	 * Each vehicle on the route becomes a BusStop for its next station with one arrival entry, so
	 * two vehicles heading to the same stop give two separate entries.
	 */
	override fun loadArrivalInfosOf(route: Route): Result<BusStops> {
		/* Prepare request */
		val routeID = route.routeID ?: return Result(RouteException())
		/* Request */
		val response = requestJsonArray(
				"https://www.tsbis.kr/veh/getRouteVehList.do",
				mapOf("route_id" to routeID)
		)
		val exception = response.exception
		if (exception != null) {
			return Result(exception)
		}
		val jsonArray = response.value!!
		/* Parsing */
		val busStops = BusStops()
		jsonArray.forEach {
			val json = it.asJsonObject
			val busStop = BusStop()
			busStop.area = area
			busStop.busStopID = try {
				json.get("next_station_id").asString
			} catch (e: Exception) {
				null
			}
			busStop.name = try {
				json.get("next_station_nm").asString
			} catch (e: Exception) {
				null
			}
			val info = BusStop.ArrivalInfo()
			// The state is fixed to willArrive, because each entry describes the vehicle's next
			// stop.
			info.state = BusStop.ArrivalInfo.State.willArrive
			info.busNumber = try {
				json.get("plate_no").asString
			} catch (e: Exception) {
				null
			}
			val lowBus = try {
				json.get("low_yn").asString
			} catch (e: Exception) {
				null
			}
			// Only an exact "Y" sets lowBus. Any other value, or a missing field, leaves the
			// ArrivalInfo default.
			if (lowBus == "Y") {
				info.lowBus = true
			}
			busStop.arrivalInfos.add(info)
			busStops.add(busStop)
		}
		/* Return result */
		return Result(busStops)
	}
}
