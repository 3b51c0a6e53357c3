/*
 * Holds fixed lookup tables that turn per-city route-type and congestion codes into Korean display
 * labels, plus a Daejeon function that also inspects the route number. The tables are read-only
 * maps in a companion object, and a code missing from a map yields null on lookup.
 */
package net.velrotor.kotlin.koreabus.model

val secondsOfMinute = 60

class StaticValue
{
	companion object {
		val incheonRouteTypeCodeMap: Map<String, String> = mapOf(
			"1"	to "지선",
			"2"	to "간선",
			"3"	to "좌석",
			"4"	to "광역",
			"5"	to "리무진",
			"6"	to "마을",
			"8"	to "급행간선",
			"9"	to "지선",
			"10"	to "좌석"
		)

		/**
		 * Keys and values are nullable; code 255 maps to null, so a lookup gives null both for it
		 * and for unknown codes.
		 */
		val incheonCongestionTypeCodeMap: Map<String?, String?> = mapOf(
			"1"		to "여유",
			"2"		to "보통",
			"3"		to "혼잡",
			"255"	to null
		)


		/**
		 * Keyed by Int, unlike the other tables, so string codes must be converted before lookup.
		 */
		val seoulRouteTypeCodeMap: Map<Int, String> = mapOf(
			1	to "공항버스",
			2	to "마을버스",
			3	to "간선버스",
			4	to "지선버스",
			5	to "순환버스",
			6	to "광역버스",
			7	to "인천버스",
			8	to "경기버스",
			10	to "관광버스"
		)


		val gyeonggiRouteTypeCodeMap: Map<String, String> = mapOf(
			"0"		to "일반",
			"13"	to "일반",
			"15"	to "일반",
			"22"	to "일반",
			"23"	to "일반",
			"11"	to "직행",
			"14"	to "직행",
			"16"	to "직행",
			"12"	to "좌석",
			"30"	to "마을",
			"43"	to "시외",
			"51"	to "공항",
			"52"	to "공항",
			"53"	to "공항",
			"21"	to "직좌"
		)


		val gyeonggiCongestionCodeMap: Map<String, String> = mapOf(
			"1"	to "여유",
			"2"	to "보통",
			"3"	to "혼잡",
			"4"	to "매우혼잡"
		)

		val ulsanRouteTypeMap: Map<String, String> = mapOf(
			"11"	to "리무진버스",
			"12"	to "좌석버스",
			"13"	to "일반버스",
			"20"	to "마을버스",
			"30"	to "지선버스",
			"40"	to "지선버스"
		)

		/**
		 * Each label is reachable through a letter code and a digit code, e.g. both gp and 1 give
		 * 급행간선; 6 has no letter form.
		 */
		val gwangjuRouteTypeMap: Map<String, String> = mapOf(
			"gp"	to "급행간선",
			"1"		to "급행간선",

			"gan"	to "간선",
			"2"		to "간선",

			"ji"	to "지선",
			"3"		to "지선",

			"ma"	to "마을",
			"4"		to "마을",

			"gong"	to "공항",
			"5"		to "공항",

			"6"		to "화순"
		)


		/**
		 * Three spellings reach one area label: 5, GS and G all give 경산.
		 */
		val daeguRouteTypeMap: Map<String, String> = mapOf(
			"1"		to "급행",
			"2"		to "순환",
			"3"		to "간선",
			"4"		to "지선",
			"5"		to "경산",
			"6"		to "칠곡",
			"7"		to "영천",

			"GS"	to "경산",
			"CG"	to "칠곡",
			"YC"	to "영천",

			"G"		to "경산",
			"C"		to "칠곡",
			"Y"		to "영천",

			"M"		to "군위"
		)



		val pohangRouteTypeMap: Map<String, String> = mapOf(
			"1"	to "지선",
			"3"	to "간선"
		)


		val changwonRouteTypeColorCodeMap: Map<String, String> = mapOf(
			"1"	to "지선",
			"3"	to "지선",
			"2"	to "간선",
			"5"	to "좌석",
			"6"	to "기타",
			"4"	to "김해",
			"8"	to "김해"
		)

		val sejongRouteTypeCodeMap: Map<String, String> = mapOf(
			"12"	to "일반",
			"13"	to "일반",
			"22"	to "일반",
			"23"	to "일반",
			"30"	to "마을",
			"41"	to "일반",
			"42"	to "일반",
			"43"	to "세종",
			"50"	to "대전",
			"51"	to "청주",
			"52"	to "공주",
			"53"	to "일반",
			"60"	to "일반",
			"61"	to "일반",
			"99"	to "일반"
		)


		val asanRouteTypeCodeMap: Map<String, String> = mapOf(
			"101"	to "공영",
			"102"	to "간선",
			"103"	to "순환"
		)


		val gyeongsanRouteTyepCodeMap: Map<String, String> = mapOf(
			"01"	to "경산",
			"02"	to "공동",
			"03"	to "대구"
		)


		//	Routes whose number starts with '6' are Gyeryong routes regardless of the type code.
		fun daejeonRouteType(typeCode: String?, routeCode: String): String? {
			// Example: routeCode 601 gives 계룡 whatever typeCode is; routeCode 102 with typeCode 1
			// gives 급행; an empty routeCode skips the check, and a null or unknown typeCode gives
			// null.
			return if (routeCode.firstOrNull()?.let { it == '6' } == true) "계룡" else mapOf(
				"1" to "급행",
				"2" to "도시",
				"3" to "광역",
				"4" to "외곽",
				"5" to "마을",
				"6" to "첨단",
				"7" to "광역",
				"8" to "광역"
			)[typeCode]
		}
	}
}
