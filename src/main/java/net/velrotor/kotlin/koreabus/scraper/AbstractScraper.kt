/*
 * Base for scrapers that collect errors in exceptions and hand each result item to resultWriter,
 * which each instance can replace.
 */
package net.velrotor.kotlin.koreabus.scraper

import net.velrotor.kotlin.koreabus.RouteException
import net.velrotor.kotlin.koreabus.model.DataObject

abstract class AbstractScraper {

    /** 스크래퍼의 결과를 내보내는 인터페이스입니다. */
    interface ResultOutput {
        fun exportFromScraper(item: DataObject)
    }

    val exceptions: MutableList<Exception> = mutableListOf()

    var resultWriter: ResultWriter = DefaultResultWriter()

    interface ResultWriter {
        fun write(item: DataObject)
    }

    /** 기본적으로 [ResultOutput]의 `exportFromScraper` 메서드를 호출합니다. */
    class DefaultResultWriter : ResultWriter {
        override fun write(item: DataObject) {
            resultOutput!!.exportFromScraper(item)
        }
    }

    @Throws(InterruptedException::class, RouteException::class)
    abstract fun scrap()

    companion object {
        // Shared by every scraper instance. DefaultResultWriter throws if this is still null when
        // an item is written.
        var resultOutput: ResultOutput? = null
    }
}
