package net.velrotor.kotlin.koreabus

import java.io.File
import java.sql.DriverManager
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.velrotor.kotlin.utility.noWhitespaces
import net.velrotor.kotlin.utility.separatedKorean

/**
 * Makes the app database src/main/res/raw/db.zip (one bus.<version>.db) from the SQL text in
 * src/main/db: the schema, then the inserts, then each searchable name in the search form.
 * Arguments: the source folder, the zip to write and the version (README).
 */
fun main(args: Array<String>) {
    val (source, zip, version) = args
    val database = File.createTempFile("bus.$version.", ".db").apply { delete() }
    DriverManager.getConnection("jdbc:sqlite:" + database.absolutePath).use { connection ->
        connection.createStatement().use { statement ->
            File(source).listFiles { file -> file.name.endsWith(".sql") }!!
                .sortedBy { it.name != "schema.sql" }
                .flatMap { it.readText().split(";\n") }
                .filter { sql -> sql.lines().any { it.isNotBlank() && !it.startsWith("--") } }
                .forEach { statement.executeUpdate(it) }
        }
        for ((table, name) in listOf("route" to "routeNo", "bus_stop" to "bstopnm")) {
            val names = connection.createStatement().use { statement ->
                statement.executeQuery("SELECT _id, $name FROM $table").use { rows ->
                    generateSequence { if (rows.next()) rows.getLong(1) to (rows.getString(2) ?: "") else null }.toList()
                }
            }
            connection.prepareStatement("UPDATE $table SET consonant = ? WHERE _id = ?").use { update ->
                names.forEach { (id, text) ->
                    update.setString(1, text.separatedKorean.noWhitespaces)
                    update.setLong(2, id)
                    update.executeUpdate()
                }
            }
        }
    }
    ZipOutputStream(File(zip).outputStream()).use { output ->
        output.putNextEntry(ZipEntry("bus.$version.db"))
        database.inputStream().use { it.copyTo(output) }
        output.closeEntry()
    }
    database.delete()
}
