package net.velrotor.koreabusappcore.model

/**
 * A stop on the map servers of Chilgok and Gumi (ModelUtility's MoMap requests), which place stops
 * and buses by their waypoint order on the route.
 */
abstract class BusStopMoMap : BusStop() {
    var waypointOrd: Int = 0
}
