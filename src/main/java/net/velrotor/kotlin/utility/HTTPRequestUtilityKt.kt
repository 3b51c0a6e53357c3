/*
 * Turns HTTP replies into typed values chosen by the reified type parameter: String, Gson
 * JsonObject or JsonArray, a DOM Document or a Jsoup Document. requestAsURL sends through the
 * HTTPRequestUtility singleton's requestSync, converts the body, and sleeps and retries when the
 * body is missing or a parser returns null. parseResponse does the same conversion once, with no
 * retry, for a body already fetched. Conversion failures come back inside the Response rather than
 * being thrown.
 */
@file:JvmName("HTTPRequestUtilityKt")

package net.velrotor.kotlin.utility

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.jsoup.Jsoup
import org.w3c.dom.Document

/**
 * The retry sleep can be interrupted, which is the only exception declared here.
 */
@Throws(InterruptedException::class)
inline fun <reified T : Any> String.requestAsURL(
    method: String? = null,
    parameters: Map<String, Any?>? = null,
    body: String? = null,
    headers: Map<String, String>? = null,
    charset: String = "utf-8",
    ignoreSSLException: Boolean = false,
    retryCount: Int = 0,
    retryTimeMilliseconds: Int = 10_000
): HTTPRequestUtility.Response<T> {
    // Without an explicit method, a call with neither parameters nor body is a GET; either one
    // makes it a POST.
    val requestMethod = method ?: if (parameters == null && body == null) "GET" else "POST"

    // Counts retries left, so retryCount 2 allows three attempts in all.
    var emptyRemaining = retryCount

    while (true) {
        val response = HTTPRequestUtility.getInstance().requestSync(
            address = this,
            method = requestMethod,
            parameters = parameters,
            body = body,
            headers = headers,
            charset = charset,
            ignoreSSLException = ignoreSSLException
        )

        val string = response.value
        // Keeps the transport exception if there is one, else flags a missing body; a later parse
        // failure in this attempt replaces it.
        var error: Exception? = response.exception ?: if (string == null) ResponseStringIsNullException() else null

        if (string != null) {
            try {
                // a parse failure falls through to the retry below
                when {
                    // Comparing Java classes lets the reified T choose the conversion, and the
                    // cast to T holds because the branch matched T.
                    T::class.java == String::class.java -> {
                        return HTTPRequestUtility.Response(string as T, null)
                    }
                    T::class.java == JsonObject::class.java -> {
                        string.toJsonObjectOrNull()?.let {
                            return HTTPRequestUtility.Response(it as T, null)
                        }
                        error = JSONException()
                    }
                    T::class.java == JsonArray::class.java -> {
                        JsonParser.parseString(string)?.asJsonArray?.let {
                            return HTTPRequestUtility.Response(it as T, null)
                        }
                        error = JSONException()
                    }
                    T::class.java == Document::class.java -> {
                        string.asXMLDocument()?.let {
                            return HTTPRequestUtility.Response(it as T, null)
                        }
                        error = XMLException()
                    }
                    T::class.java == org.jsoup.nodes.Document::class.java -> {
                        Jsoup.parse(string)?.let {
                            return HTTPRequestUtility.Response(it as T, null)
                        }
                        error = HTMLException()
                    }
                    else -> return HTTPRequestUtility.Response(null, UnsupportedTypeException())
                }

            } catch (exc: Exception) {
                // A conversion that throws ends the call at once, leaving any remaining retries
                // unused; only a null parser result reaches the retry.
                return HTTPRequestUtility.Response(null, exc)
            }
        }

        // Once retries are used up the last recorded error is returned, with UnknownHTTPException
        // when none was recorded; otherwise each retry waits retryTimeMilliseconds, 10 seconds by
        // default.
        if (emptyRemaining == 0) {
            return HTTPRequestUtility.Response(null, error ?: UnknownHTTPException())
        } else {
            emptyRemaining--
            Thread.sleep(retryTimeMilliseconds.toLong())
        }
    }
}

/**
 * Parses a reply body as [T]; with no body the given [exception] is kept (UnknownHTTPException when
 * there is none), and a body that does not parse gives the parser's exception.
 */
inline fun <reified T : Any> String?.parseResponse(exception: Exception?): HTTPRequestUtility.Response<T> {
    // Only the exception is passed, so the value keeps its default.
    val string = this ?: return HTTPRequestUtility.Response(exception = exception ?: UnknownHTTPException())
    return try {
        val value: Any? = when (T::class.java) {
            String::class.java -> string
            JsonObject::class.java -> string.toJsonObjectOrNull()
            // Gson's parseString throws on malformed text and asJsonArray throws when the root is
            // not an array; both end in the catch below.
            JsonArray::class.java -> JsonParser.parseString(string).asJsonArray
            Document::class.java -> string.asXMLDocument() ?: return HTTPRequestUtility.Response(exception = XMLException())
            org.jsoup.nodes.Document::class.java -> Jsoup.parse(string)
            else -> return HTTPRequestUtility.Response(exception = UnsupportedTypeException())
        }
        HTTPRequestUtility.Response(value as T)
    } catch (exc: Exception) {
        HTTPRequestUtility.Response(exception = exc)
    }
}
