package net.velrotor.kotlin.koreabus.dataprovider

import net.velrotor.kotlin.koreabus.model.BusStop

/**
 * Route에 의해 경로를 이동하는 버스 정류장들에 대한 정보를 담는다.
 */
class BusStops(
    val list: MutableList<BusStop> = ArrayList()
): Iterable<BusStop> {

    /**
     * 버스 정류장을 추가한다.
     */
    fun add(busStop: BusStop) {
        list.add(busStop)
    }

    /**
     * 같은 정류장을 하나로 합치고, 그 도착 정보를 병합한다.
     */
    fun fix() {
        val newList = ArrayList<BusStop>()
        // Keeps the first of equal stops in their original order and appends later duplicates'
        // arrival infos to it.
        list.forEach { busStop ->
            val existing = newList.firstOrNull { it == busStop }
            if (existing != null) existing.arrivalInfos.addAll(busStop.arrivalInfos) else newList.add(busStop)
        }
        // Refills the same list object, so holders of list see the merged result.
        list.clear()
        list.addAll(newList)
    }

    override fun iterator(): Iterator<BusStop> {
        return list.iterator()
    }
}
