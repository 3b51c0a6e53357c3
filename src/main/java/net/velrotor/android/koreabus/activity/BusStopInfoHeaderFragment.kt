package net.velrotor.android.koreabus.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.utility.childFragmentByTag

/**
 * The header of the bus stop screen: a map of the stop.
 */
class BusStopInfoHeaderFragment : SuperFragment() {
    /**
     * Declared in the layout, so it exists once the view is created.
     */
    val mapFragment: MapFragment
        get() = childFragmentByTag("mapFragment") as MapFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_bus_stop_info_header, container, false)
    }

    override fun updateState() {}
}
