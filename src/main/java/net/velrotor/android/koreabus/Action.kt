/*
 * Enum pairing each startable screen with its activity class. string derives an intent action name
 * from the constant's own name.
 */
package net.velrotor.android.koreabus

import net.velrotor.android.koreabus.activity.AreaSelectActivity
import net.velrotor.android.koreabus.activity.ArrivalInfoActivity
import net.velrotor.android.koreabus.activity.BusStopInfoActivity
import net.velrotor.android.koreabus.activity.MapActivity
import net.velrotor.android.koreabus.activity.RouteInfoActivity
import net.velrotor.android.koreabus.activity.SearchActivity
import net.velrotor.android.koreabus.activity.TestActivity

/**
 * The screens that can be started. string is the intent action the manifest registers for clazz.
 */
enum class Action(val clazz: Class<*>?) {
	SEARCH(SearchActivity::class.java),
	MAP(MapActivity::class.java),
	AREA_SELECT(AreaSelectActivity::class.java),
	ROUTE_INFO(RouteInfoActivity::class.java),
	BUS_STOP_INFO(BusStopInfoActivity::class.java),
	ARRIVAL_INFO(ArrivalInfoActivity::class.java),
	Test(TestActivity::class.java);

	/**
	 * ROUTE_INFO yields net.example.android.incheonBus.action.ROUTE_INFO; renaming a constant
	 * changes its action, and Test keeps its mixed case.
	 */
	val string: String
		get() = "net.example.android.incheonBus.action.$name"
}
