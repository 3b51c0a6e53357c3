/*
 * Extends the base logger so warnings also go to Firebase Analytics and errors to Crashlytics.
 * Errors about a bus stop or route are first turned into a one-line key: value summary, which
 * every error path passes to the method taking an exception and an optional text.
 */
package net.velrotor.android.koreabus.utility

import android.os.Bundle

import com.google.firebase.crashlytics.FirebaseCrashlytics

import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.koreabusappcore.model.BaseInfo
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.utility.LogUtility

class FirebaseLogUtility : LogUtility() {
    override fun w(message: String) {
        super.w(message)

        // Analytics is optional here; when it is null only the base logger sees the warning.
        KoreaBusApplication.firebaseAnalytics?.run {
            logEvent("warning", Bundle().apply {
                putString("message", message)
            })
        }
    }

    /**
     * The cast picks the String overload, since both two-argument overloads accept a bare null.
     */
    override fun e(exception: Throwable) = e(exception, null as String?)

    fun e(exception: Throwable, item: BaseInfo? = null) = when (item) {
        is BusStop -> e(exception, mutableListOf<Pair<String, Any?>>().run {
            add("type" to item::class.java.simpleName)
            add("area" to item.area.tag)
            add("busStopID" to item.bstopId)
            add("shortBusStopID" to item.shortBstopId)
            add("name" to item.bstopNm)
            joinToString(", ") { "${it.first}: ${it.second}" }
        })

        is Route -> e(exception, mutableListOf<Pair<String, Any?>>().run {
            add("type" to item::class.java.simpleName)
            add("area" to item.area.tag)
            add("routeID" to item.routeId)
            add("name" to item.routeNo)
            joinToString(", ") { "${it.first}: ${it.second}" }
        })

        else -> e(exception, null as String?)
    }

    fun e(exception: Throwable, info: String? = null) {
        super.e(exception)

        FirebaseCrashlytics.getInstance().recordException(exception)
        // The extra text is logged only when present.
        info?.let { FirebaseCrashlytics.getInstance().log(it) }
    }
}
