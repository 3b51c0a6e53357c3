package replacement

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * The one way the tests start the replacement for the bus information servers: surefire calls this
 * listener before any test runs, so that the proxy and trust properties are in force before
 * anything in the test JVM makes a request (see ReplacementServer).
 */
class ReplacementListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        ReplacementServer.start()
    }
}

/** Runs the scrapers' start for [area], returning what it printed and what it reported failed. */
internal fun scrap(area: String): Pair<String, String> {
    val out = ByteArrayOutputStream()
    val err = ByteArrayOutputStream()
    val (oldOut, oldErr) = System.out to System.err
    System.setOut(PrintStream(out, true, "UTF-8"))
    System.setErr(PrintStream(err, true, "UTF-8"))
    try {
        net.velrotor.kotlin.koreabus.scraper.main(arrayOf(area))
    } finally {
        System.setOut(oldOut)
        System.setErr(oldErr)
    }
    return out.toString("UTF-8") to err.toString("UTF-8")
}
