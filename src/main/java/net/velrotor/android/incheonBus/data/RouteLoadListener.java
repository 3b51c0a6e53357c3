package net.velrotor.android.incheonBus.data;

/**
 * Told by the loaders of a route which part changed; may be called on a background thread.
 */
public interface RouteLoadListener {

	void updateHeader();

	void updateStopList();

	void updateStatus();
}
