@file:JvmName("InfoElementKt")

package net.velrotor.kotlin.koreabus.model

/**
 * 다음 처리를 수행함.
 * 1. 유효한 InfoElement 만 남기고 정렬
 * 2. 비슷한 엘리먼트가 있으면 중복 의심 경고
 * 3. 첫 SectionElement 정보 보강
 *   1. 기점/종점이 지정된 TimeElement들을 Section의 첫/마지막 정류장 시간에 추가 후 결과 목록에서 삭제
 *   2. 추가된 TimeElement 의 기점/종점 지정 초기화
 */
fun List<InfoElement>.fix() : List<InfoElement> {
    val new = this.filter { it.isValid() }.sorted().toMutableList()
    // This scans the unfiltered receiver, so invalid elements are checked too. Each similar pair
    // is logged twice, once in each order.
    for (element1 in this) {
        for (element2 in this) {
            if (element1 === element2) continue
            if (element1.isSimilarTo(element2)) {
                DataObject.log.w("InfoElement duplication is suspected. elemnt1=$element1, element2=$element2")
            }
        }
    }
    // SectionElement 정보 보강
    val firstSection = new.filterIsInstance<SectionElement>().firstOrNull()
    // Only the first SectionElement after sorting is enriched. Without one, TimeElements keep
    // their from value and stay in the list.
    firstSection?.let { section ->
        section.firstBusStopTimeElements.addAll(new.filterIsInstance<TimeElement>().filter { it.from == From.startingPoint })
        section.lastBusStopTimeElements.addAll(new.filterIsInstance<TimeElement>().filter { it.from == From.endingPoint })
        // This must run before from is cleared below. Otherwise the moved TimeElements would no
        // longer match and would stay in the result.
        new.removeAll { it is TimeElement && it.from != null }
        section.firstBusStopTimeElements.forEach {
            it.from = null
        }
        section.lastBusStopTimeElements.forEach {
            it.from = null
        }
    }
    return new
}
