/*
 * Searches a local SQLite database of routes and bus stops by keyword, optionally limited to given
 * areas, and returns one page of model objects through a callback. Each public search fills its
 * query's placeholders with sqlBinded and passes it to search. search runs the query on a new
 * thread, turns every row into a column map with rows, and fills a fresh FromMap instance from
 * each map. Results and errors both arrive through completion, and every search shares the one
 * connection opened at construction.
 */
package net.velrotor.kotlin.koreabus

import java.io.File
import java.sql.DriverManager
import java.sql.ResultSet
import kotlin.reflect.full.createInstance
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.utility.SubSQL
import net.velrotor.kotlin.utility.separatedKorean
import net.velrotor.kotlin.utility.sqlBinded

internal class DatabaseManager(sqliteDBFile: File) {
    /**
     * Opened once when the manager is built, and reused by every search thread.
     */
    private val connection = DriverManager.getConnection("jdbc:sqlite:" + sqliteDBFile.absolutePath)
            ?: throw Exception("sqlite database connection is not created.")

    /**
     * @param [keyword] Matched against the separated Korean form of route names.
     * @param [areas] The result will have items included in only the given areas.
     * @param [limit] Pair([offset: Int], [count: Int])
     */
    fun searchRoutes(
            keyword: String = "",
            areas: Array<Area> = arrayOf(),
            limit: Pair<Int, Int> = Pair(0, 100),
            completion: (result: Array<Route>, error: Exception?) -> Unit
    ) {
        // Converted so the keyword compares in the same form as the separatedName column.
        val name = keyword.separatedKorean

        // A name equal to the keyword sorts first, one starting with it next, and one that only
        // contains it last, with each group in name order. SQLite reads LIMIT a, b as skip a and
        // return b, so Pair(20, 10) yields the 21st to 30th match. WHERE true lets the area
        // fragment, whether empty or starting with AND, follow unchanged.
        search<RouteFromMap>("""
            SELECT R.* FROM (
                SELECT
                    *,
                    (CASE separatedName WHEN :keyword THEN true ELSE false END) isEqualToKeyword,
                    (CASE INSTR(separatedName, :keyword) WHEN 1 THEN true ELSE false END) isStartsWithKeyword
                FROM
                    route
                WHERE true
                    :areaSQL
                    AND separatedName LIKE '%' || :keyword || '%'
            ) R
            ORDER BY isEqualToKeyword DESC, isStartsWithKeyword DESC, separatedName ASC
            LIMIT :limitOffset, :limitCount    """.trimIndent(), mapOf(
                "keyword" to name,
                "areaSQL" to if (areas.isEmpty()) {
                    SubSQL("")
                } else {
                    // Area codes are joined into a comma list, so codes 1 and 3 give AND areaCode
                    // IN (1, 3).
                    SubSQL("AND areaCode IN (${areas.map { it.code }.joinToString(", ")})")
                },
                "limitOffset" to limit.first,
                "limitCount" to limit.second
        )) { routes, error ->
            completion(routes.map<RouteFromMap, Route> { it }.toTypedArray(), error)
        }
    }

    /**
     * @param [keyword] Matched against the separated Korean form of bus stop names and the short bus stop ID.
     * @param [areas] The result will have items included in only the given areas.
     * @param [limit] Pair([offset: Int], [count: Int])
     */
    fun searchBusStops(
            keyword: String = "",
            areas: Array<Area> = arrayOf(),
            limit: Pair<Int, Int> = Pair(0, 100),
            completion: (result: Array<BusStop>, error: Exception?) -> Unit
    ) {
        val name = keyword.separatedKorean

        // Each flag is 1 or 0, so the sums rank a row that matches on both name and short ID (2)
        // above a single match (1). A match on the ID only ties with a match on the name only, and
        // the tie falls back to name order.
        search<BusStopFromMap>("""
            SELECT R.* FROM (
                SELECT
                    *,
                    (CASE separatedName WHEN :keyword THEN true ELSE false END) isNameEqualToKeyword,
                    (CASE INSTR(separatedName, :keyword) WHEN 1 THEN true ELSE false END) isNameStartsWithKeyword,
                    (CASE shortBusStopID WHEN :keyword THEN true ELSE false END) isShortBusStopIDEqualToKeyword,
                    (CASE INSTR(shortBusStopID, :keyword) WHEN 1 THEN true ELSE false END) isShortBusStopIDStartsWithKeyword
                FROM
                    busStop
                WHERE true
                    :areaSQL
                    AND (
                        (separatedName LIKE '%' || :keyword || '%') OR
                        (shortBusStopID LIKE '%' || :keyword || '%')
                    )
            ) R
            ORDER BY
                (isNameEqualToKeyword + isShortBusStopIDEqualToKeyword) DESC,
                (isNameStartsWithKeyword + isShortBusStopIDStartsWithKeyword) DESC,
                separatedName ASC
            LIMIT :limitOffset, :limitCount""".trimIndent(), mapOf(
                "keyword" to name,
                "areaSQL" to if (areas.isEmpty()) {
                    SubSQL("")
                } else {
                    SubSQL("AND areaCode IN (${areas.map { it.code }.joinToString(", ")})")
                },
                "limitOffset" to limit.first,
                "limitCount" to limit.second
        )) { busStops, error ->
            completion(busStops.map<BusStopFromMap, BusStop> { it }.toTypedArray(), error)
        }
    }

    /** Runs the bound query on a background thread and builds a [T] from each row. */
    private inline fun <reified T: FromMap> search(
            sql: String,
            bindings: Map<String, Any>,
            crossinline completion: (result: Array<T>, error: Exception?) -> Unit
    ) {
        // Binding runs on the caller's thread, outside the try, so a binding failure is thrown to
        // the caller and never reaches completion.
        val boundSQL = sql.sqlBinded(bindings)

        // Each call starts its own thread named after this class, so results from several calls
        // may arrive in any order.
        Thread(Runnable {
            val result = try {
                connection.prepareStatement(boundSQL).use { statement ->
                    statement.executeQuery()!!.use { resultSet ->
                        resultSet.rows().map {
                            // T needs a constructor that can be called with no arguments;
                            // otherwise createInstance throws and the error goes to completion.
                            val value = T::class.createInstance()
                            value.setPropertiesFrom(it)
                            value
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure reports an empty array, and the early return keeps completion to a
                // single call.
                completion(emptyArray<T>(), e)
                return@Runnable
            }
            // Completion runs on the worker thread, not on the caller's.
            completion(result.toTypedArray(), null)
        }, this::class.simpleName).start()
    }
}

/** Reads the remaining rows into maps keyed by column name; null values are left out. */
private fun ResultSet.rows(): Array<Map<String, Any>> {
    val rows = mutableListOf<Map<String, Any>>()
    val columnCount = metaData.columnCount
    // Names are read once before the loop; JDBC columns start at 1, hence i - 1 below.
    val columnNames = (1..columnCount).map { metaData.getColumnName(it) }

    while (next()) {
        val row = mutableMapOf<String, Any>()
        (1..columnCount).forEach { i ->
            val columnName = columnNames[i - 1]
            // A null skips only this column, so the key is left out rather than mapped to null.
            val value = getObject(i) ?: return@forEach
            // If a column name repeats, the map keeps the last value.
            row[columnName] = value
        }

        rows.add(row)
    }

    return rows.toTypedArray()
}
