package net.velrotor.kotlin.koreabus.scraper

import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.DataObject
import net.velrotor.kotlin.utility.asCommandArguments

/**
 * The scrapers' start (README): runs the scrapers of the areas named (`-area INCHEON`, or the names
 * alone) and prints each route and stop they find as an insert statement for the app database;
 * what failed goes to standard error.
 */
fun main(args: Array<String>) {
    AbstractScraper.resultOutput = object : AbstractScraper.ResultOutput {
        override fun exportFromScraper(item: DataObject) {
            println(DataObject.sqlForInsertToLegacyDB(item))
        }
    }
    for ((_, name) in args.asCommandArguments()) {
        val area = Area.valueOf(name!!.uppercase())
        val scraper = scraperOf(area)
        scraper.scrap()
        scraper.exceptions.forEach { System.err.println("$area: $it") }
    }
}

/** The scraper of [area]: its own, or TAGO's for an area without one. */
fun scraperOf(area: Area): AbstractScraper = try {
    Class.forName("net.velrotor.kotlin.koreabus.scraper." + area.tag.replaceFirstChar { it.uppercase() } + "Scraper")
        .getDeclaredConstructor().newInstance() as AbstractScraper
} catch (exc: ClassNotFoundException) {
    TagoScraper(area)
}
