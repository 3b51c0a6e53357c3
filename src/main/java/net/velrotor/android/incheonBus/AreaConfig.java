/*
 * Holds the AppConstants icon, stop-class and route-class arrays under upper-case names, sharing
 * the same array objects rather than copies.
 */
package net.velrotor.android.incheonBus;

/**
 * Other names of the AppConstants tables.
 */
public class AreaConfig {

	public static final int[] AREA_ICONS = AppConstants.areaIcons;

	public static final Class<?>[] STOP_CLASSES = AppConstants.busStopClasses;

	public static final Class<?>[] ROUTE_CLASSES = AppConstants.busRouteClasses;
}
