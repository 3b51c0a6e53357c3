package net.velrotor.kotlin.koreabus

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.sql.DriverManager
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.BusStop
import net.velrotor.kotlin.koreabus.model.DataObject
import net.velrotor.kotlin.koreabus.model.Route
import net.velrotor.kotlin.koreabus.scraper.AbstractScraper
import net.velrotor.kotlin.koreabus.scraper.scraperOf
import net.velrotor.kotlin.utility.noWhitespaces
import net.velrotor.kotlin.utility.separatedKorean

/**
 * Makes the app database src/main/res/raw/db.zip (one bus.<version>.db) from src/main/db: the
 * schema, then the stops and routes of areas.json (the data set the replacement servers answer
 * from), each with its searchable name in the search form and a route with the `meta` it carries there.
 * Arguments: the source folder, the zip to write, the version and the areas whose scrapers give meta (README).
 */
fun main(args: Array<String>) {
    val (source, zip, version) = args
    val database = File.createTempFile("bus.$version.", ".db").apply { delete() }
    val areas = JsonParser.parseString(File(source, "areas.json").readText()).asJsonObject["areas"].asJsonObject
    DriverManager.getConnection("jdbc:sqlite:" + database.absolutePath).use { connection ->
        connection.createStatement().use { statement ->
            File(source, "schema.sql").readLines().filterNot { it.startsWith("--") }.joinToString("\n")
                .split(";").filter { it.isNotBlank() }.forEach { statement.executeUpdate(it) }
        }
        val insertRoute = connection.prepareStatement(
            "INSERT INTO route (area, routeId, routeNo, routeType, routeDir, consonant, meta) VALUES (?, ?, ?, ?, ?, ?, ?)")
        val insertStop = connection.prepareStatement(
            "INSERT INTO bus_stop (area, bstopid, shortBstopid, bstopnm, direction, latitude, longitude, consonant) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")
        for ((name, value) in areas.entrySet()) {
            val area = Area.valueOf(name).code
            val stops = value.asJsonObject["stops"].asJsonArray.map { it.asJsonObject }
            fun stopName(id: String) = stops.first { it["id"].asString == id }["name"].asString
            for (stop in stops) {
                insertStop.setInt(1, area)
                insertStop.setString(2, stop["id"].asString)
                insertStop.setString(3, stop["shortId"].asString)
                insertStop.setString(4, stop["name"].asString)
                insertStop.setString(5, stop["direction"]?.takeUnless { it.isJsonNull }?.asString)
                insertStop.setDouble(6, stop["latitude"].asDouble)
                insertStop.setDouble(7, stop["longitude"].asDouble)
                insertStop.setString(8, stop["name"].asString.separatedKorean.noWhitespaces)
                insertStop.executeUpdate()
            }
            for (route in value.asJsonObject["routes"].asJsonArray.map(JsonObject::class.java::cast)) {
                val routeStops = route["stops"].asJsonArray.map { it.asString }
                insertRoute.setInt(1, area)
                insertRoute.setString(2, route["id"].asString)
                insertRoute.setString(3, route["name"].asString)
                insertRoute.setString(4, route["type"].asString)
                insertRoute.setString(5, stopName(routeStops.first()) + " ~ " + stopName(routeStops.last()))
                insertRoute.setString(6, route["name"].asString.separatedKorean.noWhitespaces)
                insertRoute.setString(7, route["meta"]?.toString())
                insertRoute.executeUpdate()
            }
        }
        // The meta that the scrapers of the areas named after the version give their routes and stops (some
        // data providers read route details from it); run through replacement.RunKt, with the servers (README).
        val updateRoute = connection.prepareStatement("UPDATE route SET meta = ? WHERE area = ? AND routeId = ?")
        val updateStop = connection.prepareStatement("UPDATE bus_stop SET meta = ? WHERE area = ? AND bstopid = ?")
        AbstractScraper.resultOutput = object : AbstractScraper.ResultOutput {
            override fun exportFromScraper(item: DataObject) {
                val (update, row) = if (item is Route) updateRoute to Triple(item.meta, item.area, item.routeID)
                    else (item as BusStop).let { updateStop to Triple(it.meta, it.area, it.busStopID) }
                update.setString(1, row.first?.toString())
                update.setInt(2, row.second.code)
                update.setString(3, row.third)
                update.executeUpdate()
            }
        }
        args.drop(3).forEach { area -> scraperOf(Area.valueOf(area)).run { scrap(); exceptions.forEach { System.err.println("$area: $it") } } }
    }
    ZipOutputStream(File(zip).outputStream()).use { output ->
        output.putNextEntry(ZipEntry("bus.$version.db"))
        database.inputStream().use { it.copyTo(output) }
        output.closeEntry()
    }
    database.delete()
}
