/*
 * Runs one HTTP request on a background thread through AsyncTask, parses the reply as a JSON
 * object and retries on failure. doInBackground loops until it gets a parsed object or runs out of
 * retries, sleeping between attempts. The resulting Response then reaches onPostExecute on the
 * main thread, which logs any error and passes a parsed object to
 * Configuration.processConfiguration.
 */
package net.velrotor.android.koreabus.manager

import android.os.AsyncTask

import com.google.gson.JsonObject

import net.velrotor.android.koreabus.utility.log
import net.velrotor.kotlin.utility.HTTPRequestUtility
import net.velrotor.kotlin.utility.JSONException
import net.velrotor.kotlin.utility.ResponseStringIsNullException
import net.velrotor.kotlin.utility.UnknownHTTPException
import net.velrotor.kotlin.utility.toJsonObjectOrNull

class ConfigurationLoadTask(val url: String, val parameters: Map<String, String>?, val body: String?, val headers: Map<String, String>?, val charset: String, val retryCount: Int, val retryTimeMilliseconds: Int) : AsyncTask<Any, Any, HTTPRequestUtility.Response<JsonObject>>() {
    override fun doInBackground(vararg params: Any): HTTPRequestUtility.Response<JsonObject> {
        // Any parameters or body switch the request to POST.
        val method = if (parameters == null && body == null) "GET" else "POST"
        // A local copy that counts down, so the constructor value stays unchanged.
        var retryCount = retryCount
        while (true) {
            val response = HTTPRequestUtility.instance.requestSync(url, method, parameters, body, headers, charset, false)
            val value = response.value
            var exception = response.exception
            if (exception == null && value == null) { // Neither a value nor an exception was returned.
                exception = ResponseStringIsNullException()
            }
            // A reply that is not a JSON object is recorded as JSONException and retried like a
            // failed request.
            if (value != null) {
                try {
                    val json = value.toJsonObjectOrNull()
                    if (json != null) {
                        return HTTPRequestUtility.Response(json)
                    } else {
                        exception = JSONException()
                    }
                } catch (e: Exception) {
                    // An exception thrown while parsing ends the task at once without retrying.
                    return HTTPRequestUtility.Response(null, e)
                }
            }

            // retryCount is the number of extra attempts. Example: 2 allows up to three requests,
            // with two sleeps between them.
            if (retryCount == 0) {
                return HTTPRequestUtility.Response(null, exception ?: UnknownHTTPException())
            }

            --retryCount

            Thread.sleep(retryTimeMilliseconds.toLong())
        }
    }

    /**
     * Runs on the main thread, so processConfiguration and its preference writes happen there.
     */
    override fun onPostExecute(result: HTTPRequestUtility.Response<JsonObject>) {
        val error = result.exception
        if (error != null) {
            log.e(error)
        }

        val value = result.value
        if (value != null) {
            Configuration.processConfiguration(value)
        }
    }
}
