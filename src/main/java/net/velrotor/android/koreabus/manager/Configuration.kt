/*
 * Keeps the app's settings in one private SharedPreferences file and tells observers when a
 * setting changes. Each write stores the value under the matching Key's string and then calls
 * notifyConfigurationChanged, which delivers the key on the main thread to observers registered
 * for that key. Remote settings come in through loadConfigurationURL: a ConfigurationLoadTask
 * fetches a JSON object and hands it to processConfiguration. That step saves notices, version and
 * ad values, and may clear the cache directory. checkCacheExpired clears caches when the app
 * version code differs from the one stored at the last clear.
 */
package net.velrotor.android.koreabus.manager

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.core.content.edit

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.kotlin.koreabus.model.Area

class Configuration {
    /**
     * The string, not the constant name, is the preference key actually stored, so renaming a
     * constant keeps existing data but changing its string leaves old values unreadable.
     */
    enum class Key(val string: String) {
        LAST_KNOWN_LOCATION_LATITUDE("lastKnownLocationLatitude"),
        LAST_KNOWN_LOCATION_LONGITUDE("lastKnownLocationLongitude"),
        IS_LOCATION_PERMISSION_DETERMINED("pref.key.location.permission.state"),
        IS_LOCATION_PERMISSION_DENIED_WITH_NEVER_ASK_AGAIN("isLocationPermissionDeniedWithNeverAskAgain"),
        IS_EXTERNAL_STORAGE_PERMISSION_DENIED_WITH_NEVER_ASK_AGAIN("isExpernalStoragePermissionDeniedWithNeverAskAgain"),

        AVAILABLE_VERSION_CODE("availableVersionCode"),                                                                 // Internal.
        CONFIRMED_NOTICE_VERSION("confirmedNoticeVersion"),                                                             // Internal.
        CURRENT_NOTICE_VERSION("noticeVersion"),                                                                        // Internal. Fetched from server.
        NOTICE("notice"),                                                                                               // Internal. Fetched from server.
        CACHE_REMOVED_TIME("cacheRemovedTime"),                                                                         // Internal. Time when all caches were last removed.
        AD_SEQUENCE("adSequence"),                                                                                      // Internal.
        CACHE_VERSION_CODE("pref.key.last.cache.version"),                                                              // Internal. App version code stored when caches were removed on version change.

        LAST_ARRIVAL_INFO_NOTIFICATION_ID("pref.key.notification.id"),                                                  // Internal.
        SELECTED_SEARCH_FILTER_TYPE("selectedSearchFilterType"),                                                              // Stored in persistent.
        SELECTED_AREA_CODES("pref.key.selected.area.code"),                                                             // Stored in persistent. 지역선택 기능 지원.
        SELECTED_MAIN_TAB_INDEX("selectedMainTabIndex"),                                                           // Stored in persistent.
        HISTORY("pref.key.history.json.string"),                                                                        // Stored in persistent. 최근 정보 조회 기록.
        BOOKMARK("bookmark"),                                                                                           // Stored in persistent.
        INSTALLED_DATABASE_VERSION("installedDatabaseVersion"),                                                         // Stored in persistent.
        SELECTED_BOOKMARK_FILTER_TYPE("selectedBookmarkFilterType"),                                                          // Stored in persistent.


        // Legacy bookmarks stored as JSON strings in preferences.
        LEGACY_BOOKMARK_BUS_STOP("pref.key.favorite.bus.stop.list.json.string"),
        LEGACY_BOOKMARK_ROUTE("pref.key.favorite.route.list.json.string"),
        LEGACY_BOOKMARK_ARRIVAL_INFO("pref.key.favorite.arrival.list.json.string");
    }

    /**
     * Called on the main thread, and only for the key the observer was registered with.
     */
    interface Observer {
        fun configurationChanged(key: Key)
    }

    companion object {
        private const val configurationURL = "https://config.example/api/meta_android"
        /**
         * Holds (key, observer) pairs, so one observer can listen to several keys; adding the same
         * pair twice keeps one entry, because Pair compares by value.
         */
        private val observers = mutableSetOf<Pair<Key, Observer>>()

        fun addObserver(key: Key, observer: Observer) {
            observers.add(Pair(key, observer))
        }

        /**
         * With key left null, the observer is removed from every key it was registered for;
         * otherwise only that one pair goes.
         */
        fun removeObserver(key: Key? = null, observer: Observer) {
            observers.removeAll { it.second == observer && (key == null || key == it.first) }
        }

        /**
         * Each field is optional and handled on its own: a present field is saved and its key
         * notified, and an absent or mistyped field is skipped without touching the stored value.
         */
        internal fun processConfiguration(configuration: JsonObject) {
            val cacheExpiredTime = configuration["cacheExpiredTime"]?.getOrNull<Long?>()
            val noticeVersion = configuration["noticeVersion"]?.getOrNull<Int?>()
            val notice = configuration["notice"]?.getOrNull<String?>()
            val availableVersionCode = configuration["availableVersionCode"]?.getOrNull<Int?>()
            val adSequence = configuration["adSequence"]?.getOrNull<String?>()

            if (notice != null) {
                KoreaBusApplication.instance.getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE).edit {
                    putString(Key.NOTICE.string, notice)
                }
                notifyConfigurationChanged(Key.NOTICE)
            }

            if (noticeVersion != null) {
                KoreaBusApplication.instance.getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE).edit {
                    putInt(Key.CURRENT_NOTICE_VERSION.string, noticeVersion)
                }
                notifyConfigurationChanged(Key.CURRENT_NOTICE_VERSION)
            }

            if (availableVersionCode != null) {
                KoreaBusApplication.instance.getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE).edit {
                    putInt(Key.AVAILABLE_VERSION_CODE.string, availableVersionCode)
                }
                notifyConfigurationChanged(Key.AVAILABLE_VERSION_CODE)
            }

            if (cacheExpiredTime != null) {
                processCacheExpiredTime(cacheExpiredTime)
            }

            if (adSequence != null) {
                KoreaBusApplication.instance.getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE).edit {
                    putString(Key.AD_SEQUENCE.string, adSequence)
                }
                notifyConfigurationChanged(Key.AD_SEQUENCE)
            }
        }

        /**
         * The reified type picks the Gson accessor. A conversion error, such as "abc" read as Int,
         * is caught and gives null, and so does any type not listed.
         */
        private inline fun <reified T> JsonElement.getOrNull() = try {
            when (T::class) {
                JsonObject::class -> this.asJsonObject as T
                JsonArray::class -> this.asJsonArray as T
                String::class -> this.asString as T
                Int::class -> this.asInt as T
                Long::class -> this.asLong as T
                Double::class -> this.asDouble as T
                Float::class -> this.asFloat as T
                Boolean::class -> this.asBoolean as T
                else -> null
            }
        } catch (e: Exception) {
            null
        }

        /**
         * The stored removal time is in milliseconds and the server time in seconds. Example:
         * removed at 1,000,500 ms gives 1000 s, so a cacheExpiredTime of 1001 clears caches once
         * the clock passes 1001 s, while 1000 or less is treated as already handled.
         */
        private fun processCacheExpiredTime(cacheExpiredTime: Long) {
            val lastKnownRemovedTime = valueFor<Long>(Key.CACHE_REMOVED_TIME) ?: 0

            // Check if cache is expired and needed to remove.
            if ((lastKnownRemovedTime / 1000) + 1 <= cacheExpiredTime && cacheExpiredTime < (System.currentTimeMillis() / 1000)) {
                removeAllCache()
            }
        }

        /**
         * Remove all caches exist in [net.velrotor.android.koreabus.KoreaBusApplication.instance]'s cache directory.
         * Use this function with care.
         */
        fun removeAllCache() {
            // With no cache directory nothing is deleted, and the removal time is neither stored
            // nor notified.
            val cacheDir = KoreaBusApplication.instance.cacheDir ?: return
            if (!cacheDir.exists()) {
                return
            }

            // Deletes each entry but keeps the directory itself; the timestamp written next is
            // what processCacheExpiredTime compares against.
            cacheDir.listFiles().forEach { it.deleteRecursively() }
            KoreaBusApplication.instance.getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE).edit {
                putLong(Key.CACHE_REMOVED_TIME.string, System.currentTimeMillis())
            }
            notifyConfigurationChanged(Key.CACHE_REMOVED_TIME)
        }

        /**
         * valueFor returns 0 for a missing Int, so on a first run any nonzero version code
         * triggers a full clear and is then recorded.
         */
        fun checkCacheExpired() {
            val currentVersionCode = KoreaBusApplication.versionCode.toInt()
            val lastKnownVersionCode = valueFor<Int>(Key.CACHE_VERSION_CODE) ?: 0

            // Return if version code is same.
            if (currentVersionCode == lastKnownVersionCode) {
                return
            }

            removeAllCache()
            KoreaBusApplication.instance.getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE).edit {
                putInt(Key.CACHE_VERSION_CODE.string, currentVersionCode)
            }
            notifyConfigurationChanged(Key.CACHE_VERSION_CODE)
        }

        /**
         * Stored as one comma-joined string. Example: setting [3, 0, 5] stores "3,5" and reading
         * it back gives [3, 5], because codes of zero or below are dropped both ways.
         */
        var selectedAreaCodes: List<Int>
            get() {
                val sequence = valueFor<String>(Key.SELECTED_AREA_CODES, "") ?: ""
                if (sequence.isEmpty()) {
                    return emptyList()
                }

                return sequence.split(",").map { it.toInt() }.filter { it > 0 }
            }
            set(value) {
                val sequence = value.filter { it > 0 }.joinToString(",")
                KoreaBusApplication.instance.getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE).edit {
                    putString(Key.SELECTED_AREA_CODES.string, sequence)
                }
                notifyConfigurationChanged(Key.SELECTED_AREA_CODES)
            }

        /**
         * Maps the stored codes to Area values and drops any whose code is not positive.
         */
        fun getSelectedAreas() = Area.fromCodes(selectedAreaCodes).filter { it.code > 0 }

        fun deselectArea(area: Area) {
            // Assigning through the setter saves the shortened list and notifies
            // SELECTED_AREA_CODES observers.
            selectedAreaCodes = selectedAreaCodes.filter { it != area.code }
        }

        /**
         * Only String can come back null when the key is missing; Int, Long, Boolean and Float
         * fall back to the default or to 0, 0L, false or 0f. An unsupported type gives null.
         */
        inline fun <reified T> valueFor(key: Key, defaultValue: T? = null): T? {
            val prefs = KoreaBusApplication.context.getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE)
            return when (T::class) {
                String::class -> prefs.getString(key.string, defaultValue as? String) as T?
                Int::class -> prefs.getInt(key.string, defaultValue as? Int ?: 0) as T?
                Long::class -> prefs.getLong(key.string, defaultValue as? Long ?: 0) as T?
                Boolean::class -> prefs.getBoolean(key.string, defaultValue as? Boolean ?: false) as T?
                Float::class -> prefs.getFloat(key.string, defaultValue as? Float ?: 0f) as T?
                else -> null
            }
        }

        /**
         * A null value removes the key. A value of an unlisted type writes nothing, but observers
         * are still notified.
         */
        inline fun <reified T> setOrRemoveFor(key: Key, value: T?) {
            KoreaBusApplication.instance.getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE).edit {
                if (value == null) {
                    remove(key.string)
                } else {
                    when (T::class) {
                        String::class -> putString(key.string, value as String)
                        Int::class -> putInt(key.string, value as Int)
                        Long::class -> putLong(key.string, value as Long)
                        Boolean::class -> putBoolean(key.string, value as Boolean)
                        Float::class -> putFloat(key.string, value as Float)
                    }
                }
            }
            notifyConfigurationChanged(key)
        }

        /**
         * Posting defers delivery, so observers run on the main thread after the current call
         * returns, even when called from the main thread.
         */
        fun notifyConfigurationChanged(key: Key) {
            Handler(Looper.getMainLooper()).post {
                observers.forEach {
                    if (it.first == key) {
                        it.second.configurationChanged(key)
                    }
                }
            }
        }

        fun loadConfigurationURL() {
            // With a retry count of 0 only one request is made, so the 10-second wait is never
            // reached. Parameters and body are both null, so the task sends GET.
            ConfigurationLoadTask(configurationURL, null, null, null, "utf-8", 0, 10 * 1000).execute()
        }
    }
}
