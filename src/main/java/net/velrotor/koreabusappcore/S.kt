package net.velrotor.koreabusappcore

/**
 * The string resource ids the core models hand to KoreaBusContext.getString; the app sets them
 * from its R at start-up.
 */
object S {
    @JvmField var MSG_DEFAULT_NO_ROUTE_INFO = 0
    @JvmField var MSG_DEFAULT_BUS_STOP_BUS_ARRIVED = 0
    @JvmField var MSG_DEFAULT_BUS_STOP_BUS_ARRIVE_SOON = 0
    @JvmField var MSG_DEFAULT_BUS_STOP_LOW_BUS_ARRIVED = 0
    @JvmField var MSG_DEFAULT_BUS_STOP_LOW_BUS_ARRIVE_SOON = 0
    @JvmField var TEXT_INFO_TYPE_BUS_STOP = 0
    @JvmField var TEXT_INFO_TYPE_ROUTE = 0
    @JvmField var TEXT_INFO_TYPE_ARRIVAL = 0
}
