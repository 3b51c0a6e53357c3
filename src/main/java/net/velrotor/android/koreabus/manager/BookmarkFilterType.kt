/*
 * Defines the bookmark filter kinds, with codes that mirror BaseInfo.Type codes and 0 for ALL, and
 * keeps the chosen filter in the app's shared preferences. The selectedType setter stores the code
 * and then notifies Configuration listeners. Its getter maps the stored code back to a type.
 * strings and selectedIndex both follow the order of types, so a picker built from strings can be
 * positioned with selectedIndex.
 */
package net.velrotor.android.koreabus.manager

import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.koreabusappcore.model.BaseInfo

enum class BookmarkFilterType(val code: Int) {
    ALL(0),
    BUS_STOP(BaseInfo.Type.BUS_STOP.code),
    ROUTE(BaseInfo.Type.ROUTE.code),
    ARRIVAL_INFO(BaseInfo.Type.ARRIVAL_INFO.code);

    companion object {
        val types = arrayOf(ALL, BUS_STOP, ROUTE, ARRIVAL_INFO)

        val strings: Array<String>
            get() = types.map { it.title }.toTypedArray()

        var selectedType: BookmarkFilterType
            get() {
                val key = Configuration.Key.SELECTED_BOOKMARK_FILTER_TYPE
                val preferences = KoreaBusApplication.context
                    .getSharedPreferences(KoreaBusApplication.applicationID, 0)
                val selectedCode = preferences.getInt(key.string, ALL.code)
                // A missing or unrecognised stored code falls back to ALL instead of failing.
                return types.firstOrNull { it.code == selectedCode } ?: ALL
            }
            set(type) {
                val key = Configuration.Key.SELECTED_BOOKMARK_FILTER_TYPE
                val editor = KoreaBusApplication.instance
                    .getSharedPreferences(KoreaBusApplication.applicationID, 0).edit()
                editor.putInt(key.string, type.code)
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so listeners notified next already read the new code.
                editor.apply()
                Configuration.notifyConfigurationChanged(key)
            }

        val selectedIndex: Int
            get() {
                val selectedType = selectedType
                // Because types is scanned in order, ALL yields index 0.
                return types.indexOfFirst { it.code == selectedType.code }
            }
    }

    val title: String
        get() {
            val context = KoreaBusApplication.context
            return when (this) {
                ALL -> context.getString(R.string.filter_all)
                BUS_STOP -> context.getString(R.string.filter_bus_stop)
                ROUTE -> context.getString(R.string.filter_route)
                ARRIVAL_INFO -> context.getString(R.string.filter_arrival_info)
            }
        }
}
