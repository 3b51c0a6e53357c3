package net.velrotor.android.incheonBus.model;

/**
 * The bus stop screen's name for data.BusStopViewListener.
 */
public interface BusStopViewListener extends net.velrotor.android.incheonBus.data.BusStopViewListener {
}
