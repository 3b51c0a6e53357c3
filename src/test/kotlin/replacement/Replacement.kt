package replacement

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import net.velrotor.koreabusappcore.KoreaBusContext
import net.velrotor.koreabusappcore.model.BaseInfo
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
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

/** The app's side for the legacy models' requests: [word] for every string, no caches. */
internal fun testContext(word: String) = object : KoreaBusContext {
    override fun getString(resId: Int) = word
    override fun loadCachedRoutes(busStop: BusStop) = emptyList<Route>()
    override fun loadCachedBusStops(route: Route) = emptyList<BusStop>()
    override fun reloadFromDatabase(baseInfo: BaseInfo) = baseInfo
    override fun e(e: Throwable, item: BaseInfo) = throw AssertionError(e)
}
