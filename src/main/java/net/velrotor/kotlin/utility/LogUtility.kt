/*
 * Writes timestamped, level-tagged messages both to standard output and to a writer that appends
 * to the given file or, without one, also targets standard output. Every line passes through the
 * private println, which writes both destinations and flushes after each line. The public methods
 * are open so subclasses can replace them.
 */
package net.velrotor.kotlin.utility

import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

open class LogUtility(private val file: File? = null, timeZone: TimeZone = TimeZone.getTimeZone("Asia/Seoul")) {
    private var dateFormatter: SimpleDateFormat
    private var writer: PrintWriter

    init {
        // The locale's default pattern is kept; only the time zone, Asia/Seoul unless given, is
        // set.
        dateFormatter = SimpleDateFormat()
        dateFormatter.timeZone = timeZone
        writer = if(file != null) PrintWriter(FileWriter(file, true)) else PrintWriter(System.out)
    }

    open fun i(message: String) {
        printDate()
        println("info:")
        println(message)
    }

    open fun d(message: String) {
        printDate()
        println("debug:")
        println(message)
    }

    open fun w(message: String) {
        printDate()
        println("warning:")
        println(message)
    }

    open fun e(message: String) {
        printDate()
        println("error:")
        println(message)
    }

    /**
     * Unlike the message forms, the stack trace goes only to the writer and carries no date; the
     * dashed separators still reach both outputs.
     */
    open fun e(exception: Throwable) {
        println("----------")
        exception.printStackTrace(writer)
        println("----------")
    }

    /**
     * Writes the message with no date or level line.
     */
    fun log(message: String) {
        println(message)
    }

    private fun printDate() {
        val date = dateFormatter.format(Date())

        println(date)
    }

    private fun println(message: String) {
        System.out.println(message)
        writer.println(message)

        flush()
    }

    private fun flush() {
        writer.flush()
    }
}
