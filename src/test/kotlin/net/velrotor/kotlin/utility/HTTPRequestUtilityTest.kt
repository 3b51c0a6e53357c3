/*
 * Runs requestSync against a local JDK HttpServer. Its /echo context replies in euc-kr with the
 * request's method, raw query, content type, decoded body and X-Test header, joined by "|". The
 * server starts when each test instance is built and is stopped after each test. The cases show
 * where parameters go for GET and POST and that null parameters are dropped. They also show that
 * failures come back in the result's exception and are not thrown.
 */
package net.velrotor.kotlin.utility

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HTTPRequestUtilityTest {
    /** Echoes the method, query, content type, body and X-Test header, in euc-kr. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/echo") { exchange ->
            val body = String(exchange.requestBody.readBytes(), charset("euc-kr"))
            val reply = listOf(exchange.requestMethod, exchange.requestURI.rawQuery,
                exchange.requestHeaders.getFirst("Content-Type"), body, exchange.requestHeaders.getFirst("X-Test"))
                .joinToString("|").toByteArray(charset("euc-kr"))
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }
    private val address = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    /**
     * Every call sends the X-Test header and uses euc-kr.
     */
    private fun request(path: String, method: String, parameters: Map<String, Any?>?, body: String? = null) =
        HTTPRequestUtility.getInstance().requestSync("$address$path", method, parameters, body,
            mapOf("X-Test" to "bus"), "euc-kr", true)

    @Test
    fun requestSyncSendsParametersAsTheMethodWantsAndDecodesTheReply() {
        // GET adds the parameters to the query already in the path. The null-valued x is dropped,
        // and the body is empty.
        assertEquals("GET|stop=%C1%A4&n=3|null||bus", request("/echo?stop=%C1%A4", "GET", mapOf("n" to 3, "x" to null)).value)
        // POST without a body sends the parameters form-encoded in euc-kr and names that charset
        // in the content type.
        assertEquals("POST|null|application/x-www-form-urlencoded; charset=euc-kr|name=%B9%F6%BD%BA|bus",
            request("/echo", HTTPRequestUtility.HTTPMethodPOST, mapOf("name" to "버스")).value)
        // With a body, the parameters move to the query and the body is sent as given, with no
        // charset in the content type.
        assertEquals("POST|id=7|application/x-www-form-urlencoded|{\"a\":\"정류장\"}|bus",
            request("/echo", "POST", mapOf("id" to 7), "{\"a\":\"정류장\"}").value)
    }

    @Test
    fun requestSyncReportsFailuresInTheResponse() {
        // An unknown path gets a 404 from the server, which becomes a null value and an
        // UnknownHTTPException.
        val notFound = request("/missing", "GET", null)
        assertNull(notFound.value)
        assertTrue(notFound.exception is UnknownHTTPException)
        assertTrue(HTTPRequestUtility.instance.requestSync("no scheme", "GET", null, null, null, "utf-8", false).exception != null)
        // The type argument parses the reply. As a jsoup Document, its text is the echoed line.
        val typed = HTTPRequestUtility.instance.requestSync<org.jsoup.nodes.Document>("$address/echo", "GET", null, null, null, "euc-kr", false)
        assertEquals("GET|null|null||null", typed.value?.text())
    }
}
