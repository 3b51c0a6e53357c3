/*
 * Runs an HTTP request on a background AsyncTask and passes the typed result to a callback on the
 * main thread. The request is POST when parameters or a body are given, and GET otherwise. The
 * response string is then converted to the reified type T: a String, a Gson JsonObject or
 * JsonArray, a DOM Document or a Jsoup Document. A null response or a conversion that yields null
 * is retried up to retryCount more times, with a pause between tries. An unsupported type, or an
 * exception thrown while parsing, returns at once.
 */
package net.velrotor.android.koreabus.utility

import android.os.AsyncTask
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.velrotor.kotlin.utility.HTMLException
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.HTTPRequestUtility.Response
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.UnsupportedTypeException
import net.velrotor.kotlin.utility.XMLException
import net.velrotor.kotlin.utility.asXMLDocument
import net.velrotor.kotlin.utility.toJsonObjectOrNull
import org.jsoup.Jsoup
import org.w3c.dom.Document

/**
 * Inline with a reified T so the body can compare T::class.java at run time; completion is
 * crossinline because it is called from inside the AsyncTask object.
 */
inline fun <reified T> String.requestAsURLAsync(
    parameters: Map<String, Any>? = null,
    body: String? = null,
    headers: Map<String, String>? = null,
    charset: String = "utf-8",
    retryCount: Int = 0,
    retryTimeMilliseconds: Int = 10000,
    crossinline completion: (HTTPRequestUtility.Response<T>) -> Unit
) {
    object : AsyncTask<Any?, Any?, Response<T>>() {
        override fun doInBackground(vararg params: Any?): Response<T>? {
            val method = if (parameters != null || body != null) "POST" else "GET"
            var retryCountValue = retryCount
            var exception: Exception? = null
            // Each pass makes one request, so with retryCount 2 the request is tried at most three
            // times.
            while (true) {
                val response = HTTPRequestUtility.getInstance().requestSync(this@requestAsURLAsync, method, parameters, body, headers, charset, false)
                val value = response.value
                exception = response.exception
                // A null value with no exception still counts as a failure, so the last recorded
                // exception is reported if retries run out.
                if (exception == null && value == null) {
                    exception = ResponseStringIsNullException()
                }
                if (value != null) {
                    // A parse failure falls through to the retry logic below
                    try {
                        when {
                            T::class.java == String::class.java -> {
                                return Response(value as T, null)
                            }
                            T::class.java == JsonObject::class.java -> {
                                val jsonObject = value.toJsonObjectOrNull()
                                if (jsonObject != null) return Response(jsonObject as T, null)
                                exception = JSONException()
                            }
                            T::class.java == JsonArray::class.java -> {
                                val jsonArray = JsonParser.parseString(value)?.asJsonArray
                                if (jsonArray != null) return Response(jsonArray as T, null)
                                exception = JSONException()
                            }
                            T::class.java == Document::class.java -> {
                                val xmlDocument = value.asXMLDocument()
                                if (xmlDocument != null) return Response(xmlDocument as T, null)
                                exception = XMLException()
                            }
                            T::class.java == org.jsoup.nodes.Document::class.java -> {
                                val htmlDocument = Jsoup.parse(value)
                                if (htmlDocument != null) return Response(htmlDocument as T, null)
                                exception = HTMLException()
                            }
                            else -> {
                                return Response(null, UnsupportedTypeException())
                            }
                        }
                    } catch (e: Exception) { return Response(null, e) }
                }
                // The post-decrement tests the old value, so retryCount 0 breaks after the first
                // attempt without sleeping.
                if (retryCountValue-- == 0) break
                Thread.sleep(retryTimeMilliseconds.toLong())
            }
            // UnknownHTTPException is the fallback if no exception was recorded.
            return Response(null, exception ?: UnknownHTTPException())
        }

        /**
         * onPostExecute runs on the main thread, so completion may update views.
         */
        override fun onPostExecute(result: Response<T>) {
            completion(result)
        }
    }.execute()
}
