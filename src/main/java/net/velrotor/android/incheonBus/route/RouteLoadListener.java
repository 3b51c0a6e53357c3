package net.velrotor.android.incheonBus.route;

/**
 * The route screen's name for data.RouteLoadListener.
 */
public interface RouteLoadListener extends net.velrotor.android.incheonBus.data.RouteLoadListener {
}
