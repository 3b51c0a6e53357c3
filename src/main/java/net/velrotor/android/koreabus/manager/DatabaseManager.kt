/*
 * Opens a SQLite database file read-only as a lazily created singleton and turns rows of its route
 * and bus_stop tables into Route and BusStop objects. Keyword searches and the map-bounds query
 * write SQL with named placeholders, fill them through sqlBinded, run the text with no bind
 * arguments, and pass the cursor to itemsFrom, which picks a builder per row from a constant
 * infotype column. reloadFromDatabase resolves an item without a positive _id through a cascade of
 * single-row lookups ordered by consonant. checkTestQuery probes the opened file and records the
 * installed database version on success, or drops the singleton when a query throws.
 */
package net.velrotor.android.koreabus.manager

import android.annotation.SuppressLint
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.google.android.gms.maps.model.LatLngBounds

import java.io.File

import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.utility.log
import net.velrotor.koreabusappcore.model.BaseInfo
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.utility.SubSQL
import net.velrotor.kotlin.utility.isEmpty
import net.velrotor.kotlin.utility.isNotEmpty
import net.velrotor.kotlin.utility.noWhitespaces
import net.velrotor.kotlin.utility.separatedKorean
import net.velrotor.kotlin.utility.sqlBinded

/**
 * Built only through the companion's instance getter; construction throws when no database file is
 * found, and the getter turns that into a null instance.
 */
class DatabaseManager private constructor() {

    /**
     * Pairs a loaded item with the rank that search computes from the match flag columns.
     */
    class SearchResultItem(
        private val sortPriority: Int,
        val item: BaseInfo
    ): Comparable<SearchResultItem> {
        /**
         * Subtracting this from other sorts higher priorities first, so an item ranked 9900 comes
         * before one ranked 900.
         */
        override fun compareTo(other: SearchResultItem): Int = other.sortPriority - this.sortPriority
    }

    /**
     * Owned by this instance and closed only through closeDatabase.
     */
    private val db: SQLiteDatabase
    private val dbFile: File

    init {
        // The run block throws when clearDatabaseDirectory yields null, so init fails and no
        // instance exists without a file.
        dbFile = DatabaseFileManager.clearDatabaseDirectory() ?: run {
            throw Exception("database file is not found.")
        }
        // Opened read-only, so none of the queries here can change the file.
        db = SQLiteDatabase.openDatabase(dbFile.canonicalPath, null, SQLiteDatabase.OPEN_READONLY)
    }

    /**
     * The isOpen check lets checkTestQuery and removeInstance both close without a second close on
     * an already closed database.
     */
    private fun closeDatabase() {
        if (this.db.isOpen) {
            this.db.close()
        }
    }

    /**
     * Probes the database by searching area code 1 for the keyword "1" in both tables, ten rows
     * each.
     */
    fun checkTestQuery(): Boolean = try {
        val routes = searchRoutes("1", listOf(1), limit = (0 to 10))
        val busStops = searchBusStops("1", listOf(1), limit = (0 to 10))
        // Both searches must return rows; an empty result gives false but, unlike a thrown error,
        // keeps the database open.
        val isSuccess = routes.isNotEmpty() && busStops.isNotEmpty()
        if (isSuccess) {
            val key = Configuration.Key.INSTALLED_DATABASE_VERSION
            val editor = KoreaBusApplication.instance
                .getSharedPreferences(KoreaBusApplication.applicationID, 0).edit()
            // Records the application's versionCode as the installed database version, then tells
            // Configuration listeners that this key changed.
            editor.putLong(key.string, KoreaBusApplication.versionCode)
            editor.apply()
            Configuration.notifyConfigurationChanged(key)
        }
        isSuccess
    } catch (t: Throwable) {
        // Clearing the singleton after closing makes the next instance access open the file again.
        closeDatabase(); removeInstance()
        false
    }

    /**
     * Matches the keyword, after separatedKorean and noWhitespaces, against consonant and
     * shortBstopID anywhere in the text, and sorts by flag weights, then consonant. An equal value
     * also starts with the keyword, since INSTR returns 1, so an exact name scores 9000 + 5000 =
     * 14000, while an exact short ID scores 900 + 500 = 1400 and ranks below any name prefix
     * (5000). limit is offset to count; the default 0 to 100 gives the first 100 rows. An empty
     * areaCodes list adds no area clause.
     */
    fun searchBusStops(keyword: String = "", areaCodes: List<Int> = listOf(), limit: Pair<Int, Int> = 0 to 100): Array<SearchResultItem> =
        search("""
        SELECT
            ${BaseInfo.Type.BUS_STOP.code} infotype,
            R.*
        FROM (
            SELECT
                *,
                (CASE consonant WHEN :keyword THEN true ELSE false END) isNameEqualToKeyword,
                (CASE INSTR(consonant, :keyword) WHEN 1 THEN true ELSE false END) isNameStartsWithKeyword,
                (CASE shortBstopID WHEN :keyword THEN true ELSE false END) isShortBusStopIDEqualToKeyword,
                (CASE INSTR(shortBstopID, :keyword) WHEN 1 THEN true ELSE false END) isShortBusStopIDStartsWithKeyword
            FROM
                bus_stop
            WHERE true
                :areaSQL
                AND (
                    (consonant LIKE '%' || :keyword || '%') OR
                    (shortBstopID LIKE '%' || :keyword || '%')
                )
        ) R
        ORDER BY
            ((isNameEqualToKeyword * 9000)
            + (isShortBusStopIDEqualToKeyword * 900)
            + (isNameStartsWithKeyword * 5000)
            + (isShortBusStopIDStartsWithKeyword * 500)) DESC,
            consonant ASC
        LIMIT
            :limitOffset, :limitCount
        """.trimIndent(),
        mapOf(
            "keyword" to keyword.separatedKorean.noWhitespaces,
            "areaSQL" to (if(areaCodes.isEmpty()) SubSQL("") else SubSQL("AND area IN (${areaCodes.joinToString(", ")})")),
            "limitOffset" to limit.first,
            "limitCount" to limit.second
        )
    )

    /**
     * Same scheme for routes, on the consonant column only: an exact name ranks 9000 + 900 = 9900,
     * a prefix 900, any other substring 0, with ties ordered by consonant.
     */
    fun searchRoutes(keyword: String = "", areaCodes: List<Int> = listOf(), limit: Pair<Int, Int> = 0 to 100): Array<SearchResultItem>
        = search("""
        SELECT
            ${BaseInfo.Type.ROUTE.code} infotype,
            R.*
        FROM (
            SELECT
                *,
                (CASE consonant WHEN :keyword THEN true ELSE false END) isNameEqualToKeyword,
                (CASE INSTR(consonant, :keyword) WHEN 1 THEN true ELSE false END) isNameStartsWithKeyword
            FROM
                route
            WHERE true
                :areaSQL
                AND consonant LIKE '%' || :keyword || '%'
        ) R
        ORDER BY
            ((isNameEqualToKeyword * 9000) + (isNameStartsWithKeyword * 900)) DESC,
            consonant ASC
        LIMIT
            :limitOffset, :limitCount    
        """.trimIndent(),
        mapOf(
            "keyword" to keyword.separatedKorean.noWhitespaces,
            "areaSQL" to (if(areaCodes.isEmpty()) SubSQL("") else SubSQL("AND area IN (${areaCodes.joinToString(", ")})")),
            "limitOffset" to limit.first,
            "limitCount" to limit.second
        )
    )

    /**
     * Runs a query and wraps each row in a SearchResultItem. The priority is recomputed in Kotlin
     * with its own weights: name equal 9000, name prefix 900, and for bus stops only, short ID
     * equal 8000 and prefix 800. A stop whose short ID equals the keyword thus gets 8000 + 800 =
     * 8800. The array keeps the SQL row order; the priority is there for callers that sort.
     */
    private fun search(sql: String, bindings: Map<String, Any>): Array<SearchResultItem> {
        // boolean literals are written as 1 / 0 for SQLite
        val bindedSQL = sql.sqlBinded(bindings)
            .replace("true", "1")
            .replace("false", "0")

        // No bind arguments, because every value is already written into the SQL text.
        val cursor: Cursor = db.rawQuery(bindedSQL, arrayOf())
        val items = ArrayList<SearchResultItem>()

        // The handler runs for each row while the cursor still sits on it and after the item's
        // fields are set, so the flag columns can be read here; the array that itemsFrom returns
        // is discarded in favour of this list.
        itemsFrom(cursor) { cursor, item ->
            items.add(
                SearchResultItem(
                    (cursor.getInt(cursor.getColumnIndexOrThrow("isNameEqualToKeyword")) * 9000) +
                    (cursor.getInt(cursor.getColumnIndexOrThrow("isNameStartsWithKeyword")) * 900) + if(item is BusStop) {
                        (cursor.getInt(cursor.getColumnIndexOrThrow("isShortBusStopIDEqualToKeyword")) * 8000) +
                        (cursor.getInt(cursor.getColumnIndexOrThrow("isShortBusStopIDStartsWithKeyword")) * 800)
                    } else 0,
                    item
                )
            )
        }

        cursor.close()
        return items.toTypedArray()
    }

    /**
     * Returns stops strictly inside the bounds; a stop lying exactly on an edge is excluded, as is
     * any row with a null or zero coordinate.
     */
    fun loadBusStopsIn(bounds: LatLngBounds): Array<BusStop> {
        val sql = """
            SELECT
                ${BaseInfo.Type.BUS_STOP.code} infotype,
                * 
            FROM bus_stop
            WHERE
                latitude IS NOT NULL AND longitude IS NOT NULL
                AND latitude != 0 AND longitude != 0
                AND latitude < :maxLatitude AND longitude < :maxLongitude
                AND latitude > :minLatitude AND longitude > :minLongitude
        """.trimIndent()
        // Northeast supplies the upper limits and southwest the lower ones.
        val bindedSQL = sql.sqlBinded(
            mapOf(
                "maxLatitude" to bounds.northeast.latitude,
                "maxLongitude" to bounds.northeast.longitude,
                "minLatitude" to bounds.southwest.latitude,
                "minLongitude" to bounds.southwest.longitude,
            )
        )

        val cursor: Cursor = db.rawQuery(bindedSQL, arrayOf())
        val infoList = itemsFrom(cursor)
        cursor.close()
        // Every row carries the bus stop infotype, so createItemFrom has built each item as a
        // BusStop before this cast.
        return infoList.map { it as BusStop }.toTypedArray()
    }

    /**
     * Adds a condition only for each non-null argument: with both given, a row must match both;
     * with neither, any route in the area qualifies. The first row by consonant wins.
     */
    private fun loadRouteBy(routeID: String? = null, routeNo: String? = null, areaCode: Int): Route? {
        val bindings: MutableMap<String, Any> = mutableMapOf("areaCode" to areaCode)
        val conditions = ArrayList<String>()
        if(routeID != null) {
            conditions.add("AND routeID = :routeID")
            bindings["routeID"] = routeID
        }
        if(routeNo != null) {
            conditions.add("AND routeNo = :routeNo")
            bindings["routeNo"] = routeNo
        }
        // The fragments join into one SubSQL placed after the area test; an empty list adds
        // nothing.
        bindings["condition"] = SubSQL(conditions.joinToString(" "))

        val sql: String = "SELECT * FROM route WHERE area = :areaCode :condition ORDER BY consonant ASC LIMIT 0, 1".sqlBinded(bindings)
        val cursor: Cursor = db.rawQuery(sql, arrayOf())
        if(cursor.moveToFirst()) {
            val route = createRouteFrom(cursor)
            cursor.close()
            return route
        } else {
            cursor.close()
            return null
        }
    }

    /**
     * The condition goes into the SQL text as written, with no binding, so callers pass a complete
     * WHERE expression.
     */
    private fun loadRouteBy(condition: String): Route? {
        val sql: String = "SELECT * FROM route WHERE $condition ORDER BY consonant ASC LIMIT 0, 1"
        val cursor: Cursor = db.rawQuery(sql, arrayOf())
        return if(cursor.moveToFirst()) {
            val route = createRouteFrom(cursor)
            cursor.close()
            route
        } else {
            cursor.close()
            null
        }
    }

    /**
     * Same pattern as loadRouteBy for bus stops: null IDs are left out of the WHERE clause, and
     * the first stop by consonant is returned.
     */
    private fun loadBusStopBy(shortBstopID: String? = null, bstopID: String? = null, areaCode: Int): BusStop? {
        val bindings: MutableMap<String, Any> = mutableMapOf("areaCode" to areaCode)
        val conditions = ArrayList<String>()
        if(shortBstopID != null) {
            conditions.add("AND shortBstopID = :shortBstopID")
            bindings["shortBstopID"] = shortBstopID
        }
        if(bstopID != null) {
            conditions.add("AND bstopID = :bstopID")
            bindings["bstopID"] = bstopID
        }
        bindings["condition"] = SubSQL(conditions.joinToString(" "))

        val sql: String = "SELECT * FROM bus_stop WHERE area = :areaCode :condition ORDER BY consonant ASC LIMIT 0, 1".sqlBinded(bindings)
        val cursor: Cursor = db.rawQuery(sql, arrayOf())
        if(cursor.moveToFirst()) {
            val item = createBusStopFrom(cursor)
            cursor.close()
            return item
        } else {
            cursor.close()
            return null
        }
    }

    /**
     * Used both for an item's conditionForReload and for the name lookup built in
     * reloadFromDatabase.
     */
    private fun loadBusStopBy(condition: String): BusStop? {
        val sql: String = "SELECT * FROM bus_stop WHERE $condition ORDER BY consonant ASC LIMIT 0, 1"
        val cursor: Cursor = db.rawQuery(sql, arrayOf())
        return if(cursor.moveToFirst()) {
            val busStop = createBusStopFrom(cursor)
            cursor.close()
            busStop
        } else {
            cursor.close()
            null
        }
    }

    /**
     * Returns a database copy of a Route or BusStop that lacks a positive _id, or null when no row
     * matches; any other item type throws IllegalStateException. The final as? cast gives null if
     * the loaded object is not a T.
     */
    fun <T : BaseInfo> reloadFromDatabase(item: T): T? {
        // A null _id counts as 0, so only items with a positive id come back unchanged, without a
        // query.
        if((item._id ?: 0L) > 0L) {
            return item
        } else {
            // A null condition becomes "", which selects the lookup cascade below.
            val conditionForReload = item.conditionForReload ?: ""
            return when (item) {
                is Route -> {
                    if (conditionForReload.isEmpty()) {
                        var innerRoute: Route? = null
                        if (String.isNotEmpty(item.routeId)) {
                            innerRoute = loadRouteBy(routeID = item.routeId, areaCode = item.area.code)
                        }
                        // routeNo is tried only when routeId is empty, so a failed lookup by a
                        // non-empty routeId returns null.
                        if (innerRoute == null && String.isEmpty(item.routeId) && String.isNotEmpty(item.routeNo)) {
                            innerRoute = loadRouteBy(routeNo = item.routeNo, areaCode = item.area.code)
                        }
                        innerRoute
                    } else {
                        loadRouteBy(conditionForReload)
                    }
                }
                is BusStop -> {
                    if (conditionForReload.isEmpty()) {
                        val bstopId = item.bstopId
                        val shortBstopId = item.shortBstopId
                        var innerBusStop: BusStop? = null

                        // With both IDs set, the first lookup needs a row matching both; if none
                        // does, bstopId alone and then shortBstopId alone are tried.
                        if(String.isNotEmpty(bstopId) || String.isNotEmpty(shortBstopId)) {
                            innerBusStop = loadBusStopBy(shortBstopId, bstopId, item.area.code)
                        }
                        if(innerBusStop == null && String.isNotEmpty(bstopId)) {
                            innerBusStop = loadBusStopBy(bstopID = bstopId, areaCode = item.area.code)
                        }
                        if(innerBusStop == null && String.isNotEmpty(shortBstopId)) {
                            innerBusStop = loadBusStopBy(shortBstopID = shortBstopId, areaCode = item.area.code)
                        }
                        if(innerBusStop == null && item.isReloadByBstopNm()) {
                            // Single quotes in the name are doubled so it stays one SQL string
                            // literal; a missing name becomes ''.
                            innerBusStop = loadBusStopBy("area = ${item.area.code} AND bstopNm = '${(item.bstopNm ?: "").replace("'", "''")}'")
                        }

                        innerBusStop
                    } else {
                        loadBusStopBy(conditionForReload)
                    }
                }
                else -> throw IllegalStateException("item type is not Route or BusStop")
            } as? T?
        }
    }

    companion object {
        /**
         * Holds the open singleton; null before the first access and after removeInstance.
         */
        @SuppressLint("StaticFieldLeak")
        private var privateInstance: DatabaseManager? = null

        /**
         * Each access retries construction while no instance exists; a failure is logged and null
         * is returned.
         */
        val instance : DatabaseManager?
            get() {
                if(privateInstance == null) {
                    try {
                        privateInstance = DatabaseManager()
                    } catch (e: Exception) {
                        log.e(e)
                    }
                }
                return privateInstance
            }

	/**
	 * Closes the database and clears the reference, so the next instance access opens it again.
	 */
	fun removeInstance() {
            instance?.closeDatabase()
            privateInstance = null
	}

        /**
         * Reads the first column of the first row, giving 0 when the query returns no rows.
         */
        private fun intFrom(db: SQLiteDatabase, sql: String): Int {
            val cursor: Cursor = db.rawQuery(sql, arrayOf())
            val count: Int = if(cursor.moveToFirst()) {
                cursor.getInt(0)
            } else { 0 }
            cursor.close()
            return count
        }

        /**
         * Counts sqlite_master entries of any type with this name, not indexes alone; quotes in
         * the name are doubled.
         */
        fun isIndexExists(db: SQLiteDatabase, name: String): Boolean
                = intFrom(db, "SELECT COUNT(*) FROM sqlite_master WHERE name='${name.replace("'", "''")}'") > 0

        /**
         * Returns rows in cursor order and an empty array for an empty cursor. Each row goes
         * through createItemFrom, and so through the handler.
         */
        private fun itemsFrom(cursor: Cursor, handler: ((Cursor, BaseInfo) -> Unit)? = null): Array<BaseInfo> {
            val items = ArrayList<BaseInfo>()

            if(!cursor.moveToFirst()) {
                return items.toTypedArray()
            }
            do {
                items.add(createItemFrom(cursor, handler))
            } while (cursor.moveToNext())

            return items.toTypedArray()
        }

        /**
         * Works only on queries that select an infotype column, as search and loadBusStopsIn do.
         */
        private fun createItemFrom(cursor: Cursor, handler: ((Cursor, BaseInfo) -> Unit)? = null): BaseInfo {
            if(cursor.isClosed) {
                throw Exception("cursor is closed.")
            }
            // Picks the builder from the infotype code; an unknown code throws.
            return when(cursor.getInt(cursor.getColumnIndexOrThrow("infotype"))) {
                BaseInfo.Type.ROUTE.code -> createRouteFrom(cursor, handler)
                BaseInfo.Type.BUS_STOP.code -> createBusStopFrom(cursor, handler)
                else -> throw Exception("can't create item from this infotype(${cursor.getInt(cursor.getColumnIndexOrThrow("infotype"))})")
            }
        }

        /**
         * Area comes from the area column before the fields are set. Any missing column makes
         * getColumnIndexOrThrow throw IllegalArgumentException.
         */
        private fun createRouteFrom(cursor: Cursor, handler: ((Cursor, BaseInfo) -> Unit)? = null): Route =
                Route.createInstance(Area.from(cursor.getInt(cursor.getColumnIndexOrThrow("area")))).apply {
                    _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                    routeId = cursor.getString(cursor.getColumnIndexOrThrow("routeId"))
                    routeNo = cursor.getString(cursor.getColumnIndexOrThrow("routeNo"))
                    routeType = cursor.getString(cursor.getColumnIndexOrThrow("routeType"))
                    routeDir = cursor.getString(cursor.getColumnIndexOrThrow("routeDir"))
                    meta = cursor.getString(cursor.getColumnIndexOrThrow("meta"))

                    handler?.invoke(cursor, this)
                }

        private fun createBusStopFrom(cursor: Cursor, handler: ((Cursor, BaseInfo) -> Unit)? = null): BusStop =
                BusStop.createInstance(Area.from(cursor.getInt(cursor.getColumnIndexOrThrow("area")))).apply {
                    // getColumnIndex returns -1 for a missing column instead of throwing, unlike
                    // the lookups below it.
                    _id = cursor.getLong(cursor.getColumnIndex("_id"))
                    bstopId = cursor.getString(cursor.getColumnIndexOrThrow("bstopid"))
                    shortBstopId = cursor.getString(cursor.getColumnIndexOrThrow("shortBstopid"))
                    bstopNm = cursor.getString(cursor.getColumnIndexOrThrow("bstopnm"))
                    direction = cursor.getString(cursor.getColumnIndexOrThrow("direction"))
                    latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"))
                    longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"))
                    meta = cursor.getString(cursor.getColumnIndexOrThrow("meta"))

                    handler?.invoke(cursor, this)
                }
    }
}
