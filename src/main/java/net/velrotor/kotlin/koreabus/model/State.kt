/*
 * Lists the regions, each with a short label, a full official name and a level; ALL uses level 0
 * and the rest share 1, 10, 100 or 1000, so a level does not identify one region.
 */
package net.velrotor.kotlin.koreabus.model

enum class State(val shortName: String, val fullName: String, val level: Int) {
	ALL("전체 지역", "전체 지역", 0),
	SEOUL("서울", "서울특별시", 1),
	GYEONGGI("경기", "경기도", 10),
	INCHEON("인천", "인천광역시", 100),
	DAEJEON("대전", "대전광역시", 100),
	BUSAN("부산", "부산광역시", 100),
	ULSAN("울산", "울산광역시", 100),
	GWANGJU("광주", "광주광역시", 100),
	DAEGU("대구", "대구광역시", 100),
	SEJONG("세종", "세종특별자치시", 100),
	GYEONGNAM("경남", "경상남도", 1000),
	GYEONGBUK("경북", "경상북도", 1000),
	JEONNAM("전남", "전라남도", 1000),
	JEONBUK("전북", "전라북도", 1000),
	JEJU("제주", "제주특별자치도", 1000),
	CHUNGNAM("충남", "충청남도", 1000),
	CHUNGBUK("충북", "충청북도", 1000),
	GANGWON("강원", "강원도", 1000)
}
