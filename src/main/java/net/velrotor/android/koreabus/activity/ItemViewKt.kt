/*
 * Extension properties that wrap a BaseInfo in an ItemViewModel and map each BaseInfo.Type to a
 * drawable resource.
 */
@file:JvmName("ItemViewKt")

package net.velrotor.android.koreabus.activity

import net.velrotor.android.incheonBus.R
import net.velrotor.koreabusappcore.model.BaseInfo

val BaseInfo.viewModel get() = ItemViewModel(this)

val BaseInfo.Type.imageResID: Int get() = when (this) {
    BaseInfo.Type.BUS_STOP -> R.drawable.icon_bus_stop
    BaseInfo.Type.ROUTE -> R.drawable.outline_directions_bus_24
    BaseInfo.Type.ARRIVAL_INFO -> R.drawable.outline_departure_board_24
}
