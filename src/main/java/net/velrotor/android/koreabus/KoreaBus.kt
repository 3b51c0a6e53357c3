/*
 * Builds a lookup from each Area with a non-negative code to a drawable resource id, and exposes
 * it through an Area extension property. It also holds the list of source sites. The lookup is
 * filled when this file's top-level values are first initialised. It reads the static fields of
 * the generated drawable class by reflection and keeps those whose names start with the area icon
 * prefix. It then matches each area's tag against them. If any area other than ALL has no matching
 * drawable, initialisation throws, so every new Area with a non-negative code needs an icon
 * resource.
 */
package net.velrotor.android.koreabus

import java.lang.reflect.Modifier

import net.velrotor.android.incheonBus.R
import net.velrotor.kotlin.koreabus.model.Area

val areaIconResIdMap: Map<Area, Int> = run {
	val map = mutableMapOf<Area, Int>()

	// Only static fields are kept because resource ids in the generated class are static int
	// fields.
	R.drawable::class.java.declaredFields.filter {
		Modifier.isStatic(it.modifiers) && it.name.startsWith("area_icon_")
	}.let { iconFields ->
		Area.values().filter { it.code >= 0 }.forEach { area ->
			when {
				// ALL uses the general app icon and needs no per-area drawable.
				area == Area.ALL -> map[area] = R.drawable.icon

				else -> {
					// The resource name is the prefix plus the tag, so a tag of "abc" must match a
					// drawable named area_icon_abc exactly.
					val field = iconFields.firstOrNull { it.name == "area_icon_${area.tag}" }
					if( field == null ) {
						throw IllegalStateException("area icon is not found. area = ${area.tag}")
					} else {
						// The receiver passed to getInt is ignored for a static field.
						map[area] = field.getInt(R.drawable::class.java)
					}
				}
			}
		}
	}

	map
}

/**
 * Areas with a negative code are never put in the map, so reading this for them throws a
 * NullPointerException.
 */
val Area.iconResId get() = areaIconResIdMap[this]!!

/**
 * Each entry is a display name and a URL joined by a single '|', so splitting on '|' separates
 * them even where the URL carries a port.
 */
val sourceWebSites: Array<String> = arrayOf(
	"인천 버스 정보 시스템|http://bus.incheon.go.kr",
	"서울특별시 버스 안내시스템|http://bus.go.kr",
	"경기도 버스 정보 시스템|http://www.gbis.go.kr",
	"대전-청주축 광역버스정보시스템|http://www.dcbis.go.kr",
	"It's Daejeon|http://traffic.daejeon.go.kr",
	"부산시 버스 정보 관리 시스템|http://bus.busan.go.kr",
	"울산 교통 관리 센터|http://its.ulsan.kr",
	"광주광역시 버스운행정보|http://bus.gjcity.net:7001",
	"제주특별자치도 버스정보시스템|http://bus.jeju.go.kr",
	"대구광역시 버스노선안내|http://bus.daegu.go.kr",
	"천안 교통정보 시스템|http://its.cheonan.go.kr",
	"포항시 버스정보시스템|http://www.pohang.go.kr/bis",
	"춘천-홍천축 광역버스정보시스템|http://www.chbis.kr",
	"창원시버스정보시스템|http://bus.changwon.go.kr",
	"원주시 지능형 교통정보 서비스|http://its.wonju.go.kr",
	"김해시 버스정보시스템|http://bus.gimhae.go.kr",
	"진주시 버스정보시스템|http://bis.jinju.go.kr",
	"순천시 버스정보시스템|http://mbis.sc.go.kr",
	"여수시 버스정보시스템|http://mbis.yeosu.go.kr",
	"아산시 버스정보시스템|http://bus.asan.go.kr/index.jsp",
	"광양시 버스정보세스템|http://mbis.gwangyang.go.kr",
	"거제시 버스정보시스템|http://bis.geoje.go.kr",
	"전주시 교통정보센터|http://www.jeonjuits.go.kr",
	"구미시 버스정보시스템|http://bis.gumi.go.kr",
	"군산시 교통정보서비스|http://its.gunsan.go.kr",
	"통영시 버스정보시스템|http://bms.tongyeong.go.kr",
	"밀양시 버스정보시스템|http://bis.miryang.go.kr",
	"목포시 버스정보시스템|http://bis.mokpo.go.kr",
	"경산시 버스정보시스템|http://bis.gbgs.go.kr",
	"담양군 버스정보시스템|http://bis.damyang.go.kr",
	"나주시 버스정보시스템|http://bis.naju.go.kr",
	"세종시 버스정보시스템|http://mbis.sejong.go.kr",
	"충주시 버스정보시스템|http://its.cj100.net/bis",
	"장성군 버스정보시스템|http://bis.jangseong.go.kr",
	"칠곡군 버스정보시스템|http://bus.chilgok.go.kr",
	"화순군 버스운행정보|http://m.bis.hwasun.go.kr",
	"제천시 버스정보센터|https://its.okjc.net",
	"강릉시 버스정보시스템|http://mbis.gangneung.go.kr",
	"경주시 버스정보시스템|http://its.gyeongju.go.kr",
	"김천시 버스정보시스템|http://bus.gimcheon.go.kr/",
	"공주시 버스정보시스템|http://bis.gongju.go.kr/",
	"양산시 버스정보시스템|http://bus.yangsan.go.kr/",
	"신안군 버스정보시스템|http://bis.shinan.go.kr/",
	"영암군 버스정보시스템|http://bis.yeongam.go.kr/",
	"무안군 버스정보시스템|http://bis.mokpo.go.kr/ma/p/main.view/",
	"보성군 버스정보시스템|http://bis.sc.go.kr:8282/",
	"함평군 버스운행정보|http://bis.hampyeong.go.kr",
	"사천 버스정보시스템|http://www.sacheon.go.kr/bus",
	"영천시 버스정보시스템|http://bis.yc.go.kr",
	"안동시 버스정보시스템|https://bus.andong.go.kr",
	"예천군 버스정보시스템|https://bus.ycg.kr",
	"교통안전공단 광역버스정보시스템|http://tago.go.kr:9081/"
)
