package net.velrotor.android.incheonBus.data;

/**
 * Told by the loaders of a stop's routes and arrivals how the loading went; may be called on a
 * background thread.
 */
public interface BusStopViewListener {

	void onRefresh();

	void onLoadComplete();

	void onLoadFailed();
}
