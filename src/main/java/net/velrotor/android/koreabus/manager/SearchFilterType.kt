/*
 * Lists the search filter choices, each with a stored code and a localized title. It reads the
 * saved selection from shared preferences as a type and as its index in types.
 */
package net.velrotor.android.koreabus.manager

import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.koreabusappcore.model.BaseInfo

enum class SearchFilterType(val code: Int) {

    ALL(0),

    /**
     * Reuses BaseInfo.Type codes, so a stored filter code matches an item type code.
     */
    BUS_STOP(BaseInfo.Type.BUS_STOP.code),

    ROUTE(BaseInfo.Type.ROUTE.code),

    ;

    /**
     * Looked up from the application context on every access.
     */
    val title: String
        get() {
            val context = KoreaBusApplication.context
            return when (this) {
                ALL -> context.getString(R.string.search_all_types)
                BUS_STOP -> context.getString(R.string.search_bus_stop_only)
                ROUTE -> context.getString(R.string.search_route_only)
            }
        }

    companion object {

        /**
         * This order sets the indexes used by strings and by getSelectedIndex.
         */
        val types: Array<SearchFilterType> = arrayOf(ALL, BUS_STOP, ROUTE)

        val strings: Array<String>
            get() = types.map { it.title }.toTypedArray()

        fun getSelectedType(): SearchFilterType {
            val typeCode: Int = KoreaBusApplication.context
                .getSharedPreferences(KoreaBusApplication.applicationID, 0)
                .getInt(Configuration.Key.SELECTED_SEARCH_FILTER_TYPE.string, ALL.code)
            // first throws NoSuchElementException if the stored code matches none of the types.
            return types.first { it.code == typeCode }
        }

        fun getSelectedIndex(): Int {
            val selectedType = getSelectedType()
            // Position in types: for example, a saved ROUTE code gives 2.
            return types.indexOfFirst { it.code == selectedType.code }
        }
    }
}
