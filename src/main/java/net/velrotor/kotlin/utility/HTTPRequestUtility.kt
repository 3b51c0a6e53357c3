/*
 * Sends blocking HTTP requests and turns each outcome into a Response that holds either the
 * decoded text or an exception. The untyped requestSync builds the URL and body, writes the
 * request and reads the reply. The reified overload hands the same arguments to requestAsURL for
 * parsing. One shared instance is reached through getInstance from Java or instance from Kotlin.
 */
package net.velrotor.kotlin.utility

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Blocking HTTP client on HttpURLConnection, so the JVM's proxy settings apply to every request.
 */
class HTTPRequestUtility {
    /**
     * A request's outcome: the value, or the exception that stopped it.
     */
    data class Response<out T>(val value: T? = null, val exception: Exception? = null)

    /**
     * Parameters go to the query string of a GET, and form-encoded into the body of a POST that has no
     * [body]; a null value is left out. The reply is decoded in [charset].
     */
    fun requestSync(
        address: String,
        method: String,
        parameters: Map<String, Any?>?,
        body: String?,
        headers: Map<String, String>?,
        charset: String,
        ignoreSSLException: Boolean
    ): Response<String> {
        /**
         * Any Exception raised on the way, from encoding to reading, ends up in the Response
         * instead of propagating.
         */
        return try {
            // Null values are dropped before encoding: {a=1, b=null} gives "a=1". Keys and values
            // are URL-encoded in charset, so a space becomes +.
            val query = parameters?.filterValues { it != null }?.entries?.joinToString("&") {
                URLEncoder.encode(it.key, charset) + "=" + URLEncoder.encode(it.value.toString(), charset)
            }
            // The query goes in the URL for every method except a POST without a body, where it
            // becomes the body instead; a POST with a body still puts its parameters in the URL.
            val inURL = query != null && (method != HTTPMethodPOST || body != null)
            // Uses & when the address already has a query: "x?p=1" with "a=1" gives "x?p=1&a=1".
            val url = if (inURL) address + (if (address.contains("?")) "&" else "?") + query else address
            val connection = URL(url).openConnection() as HttpURLConnection
            if (ignoreSSLException && connection is HttpsURLConnection) {
                connection.sslSocketFactory = trustingSSLContext.socketFactory
                connection.setHostnameVerifier { _, _ -> true }
            }
            connection.requestMethod = method
            headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            // The payload is the explicit body, or else the query when it did not go into the URL.
            val payload = body ?: query.takeUnless { inURL }
            // Only a POST writes a body; other methods send none even when a body is given.
            if (method == HTTPMethodPOST && payload != null) {
                // The form content type is set only for an encoded query; an explicit body gets
                // only the caller's headers.
                if (body == null) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=$charset")
                }
                connection.doOutput = true
                connection.outputStream.use { it.write(payload.toByteArray(charset(charset))) }
            }
            // Codes of 400 and above are read from errorStream, which can be null, hence the safe
            // call below; such a reply gives an UnknownHTTPException instead of a value.
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            val text = stream?.use { String(it.readBytes(), charset(charset)) }
            if (connection.responseCode < 400) Response(text) else Response(exception = UnknownHTTPException())
        } catch (exc: Exception) {
            Response(exception = exc)
        }
    }

    /**
     * [requestSync], with the reply parsed as [T] (String, JsonObject, JsonArray or a jsoup or DOM
     * Document).
     */
    @JvmName("requestSyncAs")
    inline fun <reified T : Any> requestSync(
        address: String,
        method: String,
        parameters: Map<String, Any?>?,
        body: String?,
        headers: Map<String, String>?,
        charset: String,
        ignoreSSLException: Boolean
    ): Response<T> = address.requestAsURL(method, parameters, body, headers, charset, ignoreSSLException)

    companion object {
        const val HTTPMethodPOST = "POST"

        private val sharedInstance = HTTPRequestUtility()

        @JvmStatic
        fun getInstance(): HTTPRequestUtility = sharedInstance

        val instance: HTTPRequestUtility
            @JvmName("instance") get() = sharedInstance

        private val trustingSSLContext: SSLContext by lazy {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trustAll), null) }
        }
    }
}
