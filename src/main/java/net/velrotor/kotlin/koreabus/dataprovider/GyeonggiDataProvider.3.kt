package net.velrotor.kotlin.koreabus.dataprovider

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.CompanyElement
import net.velrotor.kotlin.koreabus.model.DayCondition
import net.velrotor.kotlin.koreabus.model.From
import net.velrotor.kotlin.koreabus.model.GarageElement
import net.velrotor.kotlin.koreabus.model.InfoElement
import net.velrotor.kotlin.koreabus.model.IntervalElement
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.model.SectionElement
import net.velrotor.kotlin.koreabus.model.TimeElement
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import net.velrotor.kotlin.utility.toMillisecondsOrNull

class GyeonggiDataProvider : DataProvider {
	override fun loadInfoOf(route: Route): Result<List<InfoElement>> {
		// Without a route ID the result is a failure, and no request is sent.
		val routeID = route.routeID ?: return Result(RouteException())

		val params = mapOf("cmd" to "searchRouteJson", "routeId" to routeID)
		val response = HTTPRequestUtility.instance.requestSync(
			"https://www.gbis.go.kr/gbis2014/schBusAPI.action", "POST", params, null, null, "utf-8", true)

		val responseString = response.value
		var exception: Exception? = response.exception
		// A response with neither an exception nor a body still counts as a failure.
		if (exception == null && responseString == null) exception = ResponseStringIsNullException()

		var json: JsonObject? = null
		if (responseString != null) {
			try {
				json = responseString.toJsonObjectOrNull()
				if (json == null) exception = JSONException()
			} catch (e: Exception) {
				exception = e
			}
		}
		// The request's own exception takes precedence; otherwise an unparseable body gives
		// JSONException, and the fallback covers any case left without one.
		if (json == null) return Result(exception ?: UnknownHTTPException())

		val result = json["result"]?.tryOrNull { it.asJsonObject }
		val gg = result?.get("gg")?.tryOrNull { it.asJsonObject }
		// Missing or non-object "result", "gg" or "route" all give the koreabus JSONException
		// rather than the utility one.
		val rawRoute = gg?.get("route")?.tryOrNull { it.asJsonObject } ?: return Result(net.velrotor.kotlin.koreabus.JSONException())

		val info = mutableListOf<InfoElement>()

		val stStaNm = rawRoute["stStaNm"]?.tryOrNull { it.asString }
		val edStaNm = rawRoute["edStaNm"]?.tryOrNull { it.asString }
		// Every element is always added, even when its fields are null, so the list order stays
		// fixed: section, four times, two intervals, company, garage.
		info.add(SectionElement(stStaNm, edStaNm))

		val upFirstTime = rawRoute["upFirstTime"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		val upLastTime = rawRoute["upLastTime"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		// "up" fields run from the starting point, "down" from the ending point; the unsuffixed
		// fields are weekday and the "2" fields weekend.
		info.add(TimeElement(upFirstTime, upLastTime, from = From.startingPoint, daysOfWeek = DayCondition.weekday))

		val upFirstTime2 = rawRoute["upFirstTime2"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		val upLastTime2 = rawRoute["upLastTime2"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		info.add(TimeElement(upFirstTime2, upLastTime2,	from = From.startingPoint, daysOfWeek = DayCondition.weekend))

		val downFirstTime = rawRoute["downFirstTime"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		val downLastTime = rawRoute["downLastTime"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		info.add(TimeElement(downFirstTime, downLastTime, from = From.endingPoint, daysOfWeek = DayCondition.weekday))

		val downFirstTime2 = rawRoute["downFirstTime2"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		val downLastTime2 = rawRoute["downLastTime2"]?.tryOrNull { it.asString }?.toMillisecondsOrNull()
		info.add(TimeElement(downFirstTime2, downLastTime2, from = From.endingPoint, daysOfWeek = DayCondition.weekend))

		// Intervals are given in minutes
		val peekAlloc = rawRoute["peekAlloc"]?.tryOrNull { it.asString }?.toIntOrNull()?.times(60000L)
		// For example, "15" becomes 15 × 60000 = 900000 ms; a missing or non-integer value gives
		// null.
		val npeekAlloc = rawRoute["npeekAlloc"]?.tryOrNull { it.asString }?.toIntOrNull()?.times(60000L)
		info.add(IntervalElement(peekAvg = peekAlloc, nonPeekAvg = npeekAlloc, daysOfWeek = DayCondition.weekday))

		val peekAlloc2 = rawRoute["peekAlloc2"]?.tryOrNull { it.asString }?.toIntOrNull()?.times(60000L)
		val npeekAlloc2 = rawRoute["npeekAlloc2"]?.tryOrNull { it.asString }?.toIntOrNull()?.times(60000L)
		info.add(IntervalElement(peekAvg = peekAlloc2, nonPeekAvg = npeekAlloc2, daysOfWeek = DayCondition.weekend))

		val companyNm = rawRoute["companyNm"]?.tryOrNull { it.asString }
		val companyTel = rawRoute["companyTel"]?.tryOrNull { it.asString }
		info.add(CompanyElement(company = companyNm, tel = companyTel))

		val garageNm = rawRoute["garageNm"]?.tryOrNull { it.asString }
		val garageTel = rawRoute["garageTel"]?.tryOrNull { it.asString }
		info.add(GarageElement(garage = garageNm, tel = garageTel))

		return Result(info)
	}

	// Converts the element, giving null when the conversion fails
	private inline fun <T> JsonElement.tryOrNull(convert: (JsonElement) -> T): T? =
		try {
			convert(this)
		} catch (e: Exception) {
			null
		}

	override fun isBusStopsArrivalInfosAvailable(): Boolean = true

	override fun isBusStopsContainsArrivalInfos(): Boolean = true

	override fun isRoutesContainsArrivalInfos(): Boolean = true

	companion object {
		/**
		 * False for null input, a type code outside 11, 12, 14 and 16, or a route in the listed
		 * IDs.
		 */
		fun isGyeonggiRemainingSeatCountAvailable(routeID: String?, typeCode: String?): Boolean {
			return when {
				(routeID == null) || (typeCode == null) -> false
				typeCode !in arrayOf("11", "12", "14", "16") -> false
				routeID in "165000215,216000044,200000228,200000229,218000005,219000025,233000129,100100389,100100390,100100391,100100392,100100397,100100398,100100400,100100402,100100406,100100559,100100560,100100577,100100607".split(",") -> false
				else -> true
			}
		}

		fun isGyeonggiDensityAvailable(typeCode: String?, region: String?): Boolean {
			// A null region gives an empty list, so only the type code decides.
			val regions = region?.split(",")?.map { it.trim() } ?: emptyList()
			// One Seoul or Incheon entry among the comma-separated regions is enough to return
			// false.
			if (regions.any { it in arrayOf("서울", "인천", "서울시", "인천시") }) return false

			return when (typeCode) {
				in arrayOf<String?>("13", "15", "21", "22", "23") -> true
				else -> false
			}
		}
	}
}
