/*
 * Keeps two in-memory lists of BaseInfo items, history and bookmarks, in a companion object that
 * loads them once from SharedPreferences as JSON arrays. Each change edits a list in place and
 * then calls saveBookmark, which serializes the list with Gson, raises a Configuration change
 * event and tells BackupManager. On first load, items stored under three legacy keys are appended
 * to the bookmarks, saved, and the legacy keys are deleted. Adding to history also rebuilds up to
 * three launcher shortcuts. Backup writes the bookmarks to a text file on external storage;
 * restore reads that file in either the legacy object layout or the current array layout and
 * replaces the bookmarks.
 */
package net.velrotor.android.koreabus.manager

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Environment
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.iconResId
import net.velrotor.android.koreabus.utility.log
import net.velrotor.koreabusappcore.model.BaseInfo
import java.io.File

class BookmarkManager {

    companion object {
        /**
         * Cap for the history list, enforced only in addToHistory; bookmarks have no limit.
         */
        private const val maxNumberOfHistory = 20

        /**
         * These two mutable lists are the single shared state that every function reads and edits;
         * itemsFor hands out the live list, not a copy.
         */
        private val lists = mapOf(
            Configuration.Key.HISTORY to mutableListOf<BaseInfo>(),
            Configuration.Key.BOOKMARK to mutableListOf<BaseInfo>()
        )

        // legacy
        private val legacyBookmarkKeys = arrayOf(
            Configuration.Key.LEGACY_BOOKMARK_ARRIVAL_INFO,
            Configuration.Key.LEGACY_BOOKMARK_BUS_STOP,
            Configuration.Key.LEGACY_BOOKMARK_ROUTE
        )

        enum class BookmarkBackupResult {
            EMPTY,
            FAILED,
            SUCCEED
        }

        enum class BookmarkRestoreResult {
            FILE_NOT_EXISTS,
            FAILED,
            SUCCEED
        }

        /**
         * Runs on first access of the companion object; any Throwable is logged and swallowed, so
         * a parse error can leave the lists only partly loaded.
         */
        init {
            try {
                load()
                loadFromLegacy().let { legacyItems ->
                    if (legacyItems.isNotEmpty()) {
                        val list = checkNotNull(lists[Configuration.Key.BOOKMARK]) {
                            "list for key(${Configuration.Key.BOOKMARK}) is null."
                        }
                        // Legacy items go after the existing bookmarks, so current entries keep
                        // their order at the front.
                        list.addAll(list.size, legacyItems)
                        // The merged list is persisted before the legacy keys are deleted, so the
                        // migrated items are written under the new key first.
                        saveBookmark(Configuration.Key.BOOKMARK)
                        // 모든 과거 데이터 삭제
                        removeLegacyBookmarks()
                    }
                }
            } catch (e: Throwable) {
                log.e(e)
            }
        }

        /**
         * Throws IllegalStateException for any key other than HISTORY or BOOKMARK.
         */
        fun itemsFor(key: Configuration.Key): List<BaseInfo> = checkNotNull(lists[key]) {
            "bookmark list for [$key] not found."
        }

        /**
         * Always filters the bookmark list; ALL keeps every item, any other type keeps items whose
         * type code equals the filter's code.
         */
        fun filteredItemsBy(filterType: BookmarkFilterType): List<BaseInfo> =
            itemsFor(Configuration.Key.BOOKMARK).filter { item ->
                when (filterType) {
                    BookmarkFilterType.ALL -> true

                    else -> item.type.code == filterType.code
                }
            }


        /**
         * True when either list has an item, so history alone makes this non-empty.
         */
        fun isNotEmpty(): Boolean {
            lists.forEach { (_, list) ->
                if (list.isNotEmpty()) {
                    return true
                }
            }
            return false
        }

        fun isEmpty(): Boolean = isNotEmpty().not()

        /**
         * Replaces each list's contents with what is stored, then sets every loaded item's _id to
         * 0 and clears its temporary values.
         */
        private fun load() {
            lists.forEach { (key, _) ->
                val loadedList = loadFromConfiguration(key)
                lists[key]?.apply {
                    clear()
                    addAll(loadedList)
                    forEach { item ->
                        // _id 값을 0으로 초기화한다.
                        item._id = 0L
                        // 임시 데이터 삭제
                        item.clearTemporaryValues()
                    }
                }
            }
        }

        /**
         * Returns an empty list when the key is absent, the string is empty, or the top level is
         * not a JSON array; items that itemFrom maps to null are dropped. Malformed JSON makes
         * parseString throw, and a non-object array element makes asJsonObject throw.
         */
        private fun loadFromConfiguration(key: Configuration.Key): List<BaseInfo> {
            val keyString = key.string
            KoreaBusApplication.context.getSharedPreferences(
                KoreaBusApplication.applicationID,
                Context.MODE_PRIVATE
            ).let { sharedPreferences ->
                sharedPreferences.getString(keyString, null)?.let { jsonString ->
                    if (jsonString.isEmpty()) {
                        return emptyList()
                    } else {
                        return JsonParser.parseString(jsonString)
                            ?.let { jsonElement ->
                                if (jsonElement.isJsonArray) {
                                    jsonElement.asJsonArray
                                        .mapNotNull { jsonElement -> jsonElement.asJsonObject }
                                        .mapNotNull { jsonObject ->
                                            KoreaBusApplication.itemFrom(jsonObject)
                                        }
                                } else {
                                    emptyList<BaseInfo>()
                                }
                            } ?: emptyList()
                    }
                } ?: run {
                    return emptyList()
                }
            }
        }

        /**
         * Writes with apply(), which commits asynchronously, then sends the change event and
         * backup notification for this key.
         */
        private fun saveBookmark(key: Configuration.Key) {
            val json = Gson().toJson(lists[key])
            val keyString = key.string
            KoreaBusApplication.instance.getSharedPreferences(
                KoreaBusApplication.applicationID,
                Context.MODE_PRIVATE
            ).edit().apply {
                if (json == null) {
                    remove(keyString)
                } else {
                    putString(keyString, json)
                }
            }.apply()
            // 설정이 변경되었을 경우, 이벤트를 보낸다.
            Configuration.notifyConfigurationChanged(key)
            // 데이터가 변경되었음을 백업 매니저에 알려준다.
            BackupManager.dataChanged(KoreaBusApplication.applicationID)
        }

        fun removeAllHistory() {
            lists[Configuration.Key.HISTORY]?.apply {
                clear()
            }
            saveBookmark(Configuration.Key.HISTORY)
        }

        /**
         * A null item is ignored. A clone is stored, not the caller's object, and removing an
         * equal entry before inserting at index 0 moves a repeat visit to the front.
         */
        fun addToHistory(item: BaseInfo?) {
            item ?: run { return }

            (item.clone() as BaseInfo).apply {
                // 임시로 저장되는 값은 쌓이면 안되므로 삭제한다.
                clearTemporaryValues()
            }.let { newItem ->
                lists[Configuration.Key.HISTORY]?.apply {
                    // 이미 포함되어 있으면 삭제한다.
                    remove(newItem)
                    // 맨 앞으로 이 item 을 다시 삽입
                    add(0, newItem)
                    // 이력 갯수 제한
                    if (lastIndex >= maxNumberOfHistory) {
                        removeAt(lastIndex)
                    }
                } ?: throw IllegalStateException("")
                saveBookmark(Configuration.Key.HISTORY)
                // 최신 3개 history 를 반영한다.
                updateDynamicShortcuts()
            }
        }

        /**
         * Does nothing when the launcher does not support pinned shortcuts. Assigning
         * dynamicShortcuts replaces the whole set with shortcuts for the first three history
         * entries.
         */
        private fun updateDynamicShortcuts() {
            val context = KoreaBusApplication.context

            val manager = context.getSystemService(ShortcutManager::class.java)
            if (!manager.isRequestPinShortcutSupported) {
                return
            }
            val history = lists[Configuration.Key.HISTORY] ?: throw IllegalStateException("")

            val shortcuts = mutableListOf<ShortcutInfo>()

            for (i in 0 until 3) {
                history.getOrNull(i)?.let { item ->
                    val jsonString = Gson().toJson(item)
                    // Entries with no activity action are skipped, so fewer than three shortcuts
                    // can be published.
                    KoreaBusApplication.activityActionFor(item)?.let { action ->
                        val intent = action.clazz?.let {
                            // An action with a class gives an explicit intent; otherwise the
                            // intent targets the action string alone.
                            Intent(
                                context,
                                it
                            )
                        } ?: Intent(action.string)
                        intent.action = action.string
                        // The activity receives the item serialized as JSON under this extra key.
                        intent.putExtra("ITEM_JSON_STRING", jsonString)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        val shortLabel = item.title.let {
                            if (it.isEmpty()) "Unknown" else it
                        }
                        // The position i is part of the id, so two entries with the same class,
                        // area and _id still get distinct ids.
                        val id = "${item::class.java.name}_${item.area}_${item._id}_$i"
                        ShortcutInfo.Builder(context, id)
                            .setShortLabel(shortLabel)
                            .setLongLabel(shortLabel)
                            .setIcon(Icon.createWithResource(context, item.area.iconResId))
                            .setIntent(intent)
                            .build()
                            .apply {
                                shortcuts.add(this)
                            }
                    }
                }
            }
            manager.dynamicShortcuts = shortcuts
        }

        /**
         * A null item is ignored. The name is set on the clone, and an equal existing bookmark is
         * removed so the new one appears once, at the front.
         */
        fun addToBookmark(item: BaseInfo?, bookmarkName: String?) {
            (item?.clone() as? BaseInfo)?.apply {
                // 임시로 저장되는 값은 쌓이면 안되므로 삭제한다.
                clearTemporaryValues()
                this.bookmarkName = bookmarkName
            }?.let { newItem ->
                lists[Configuration.Key.BOOKMARK]?.apply {
                    // 이미 포함되어 있으면 삭제한다.
                    remove(newItem)
                    // 맨 앞으로 이 item 을 다시 삽입
                    add(0, newItem)
                } ?: throw IllegalStateException("")
                saveBookmark(Configuration.Key.BOOKMARK)
            }
        }

        /**
         * from and to are positions in the filtered view and are mapped to full-list positions
         * with indexOf. Example: list [A,B,C], filter shows [A,C], move 0 to 1: fromIndex 0,
         * indexToInsert 2; removing A gives [B,C] and inserting at 2 gives [B,C,A]. Positions
         * outside the filtered list throw IndexOutOfBoundsException.
         */
        fun move(key: Configuration.Key, from: Int, to: Int, filterType: BookmarkFilterType) {
            lists[key]?.let {
                val filteredItems = filteredItemsBy(filterType)
                val fromItem = filteredItems[from]
                val toItem = filteredItems[to]
                val fromIndex = it.indexOf(fromItem)
                val indexToInsert = it.indexOf(toItem)
                val fromItemCopy = it.removeAt(fromIndex)
                it.add(indexToInsert, fromItemCopy)
            } ?: throw IllegalStateException("")

            saveBookmark(key)
        }

        /**
         * Removes only the first equal element and saves even when nothing matched.
         */
        fun delete(key: Configuration.Key, item: BaseInfo) {
            lists[key]?.apply {
                remove(item)
            } ?: throw IllegalStateException("")

            saveBookmark(key)
        }

        /**
         * Every stored bookmark equal to item takes item's bookmarkName.
         */
        fun renameBookmark(item: BaseInfo) {
            val key = Configuration.Key.BOOKMARK
            lists[key]?.filter { it == item }?.forEach { it.bookmarkName = item.bookmarkName } ?: throw IllegalStateException("")
            saveBookmark(key)
        }

        // region: legacy

        private fun loadFromLegacy() = mutableListOf<BaseInfo>().apply {
            // Items are concatenated in the order of legacyBookmarkKeys.
            legacyBookmarkKeys.forEach { key ->
                addAll(loadFromConfiguration(key))
            }
        }

        /**
         * Each legacy key is removed in its own edit, with one change event per key.
         */
        private fun removeLegacyBookmarks() {
            legacyBookmarkKeys.forEach { key ->
                val keyString = key.string
                KoreaBusApplication.instance.getSharedPreferences(
                    KoreaBusApplication.applicationID,
                    Context.MODE_PRIVATE
                ).edit().apply {
                    remove(keyString)
                }.apply()
                // 설정이 변경되었을 경우, 이벤트를 보낸다.
                Configuration.notifyConfigurationChanged(key)
            }
        }

        // endregion: legacy

        // region: backup & restore

        fun getBookmarkFile(): File {
            // Backup and restore share this fixed file name at the root of external storage.
            val externalDirectoryPath = Environment.getExternalStorageDirectory().canonicalPath
            val targetFile = File("$externalDirectoryPath${File.separator}bus_app_bookmarks.txt")
            return targetFile
        }

        /**
         * FAILED when the list is missing or the write throws; EMPTY returns before writing, so an
         * existing file is left as it was.
         */
        fun backupBookmarkToFile(): BookmarkBackupResult {
            val list = lists[Configuration.Key.BOOKMARK] ?: return BookmarkBackupResult.FAILED
            if (list.isEmpty()) return BookmarkBackupResult.EMPTY

            val json = Gson().toJson(list)
            val jsonString: String = json

            try {
                val targetFile = getBookmarkFile()
                // writeText replaces any previous file contents.
                targetFile.writeText(jsonString, Charsets.UTF_8)
            } catch (e: Exception) {
                log.e(e)
                return BookmarkBackupResult.FAILED
            }

            return BookmarkBackupResult.SUCCEED
        }

        /**
         * Only one of the two parses can yield items, because the top-level JSON is either an
         * object or an array. The result, legacy items first, replaces the in-memory bookmarks.
         * Malformed JSON makes parseString throw, and nothing here catches it.
         */
        fun restoreBookmarkFromFile(): BookmarkRestoreResult {
            val bookmarkFile = getBookmarkFile()
            if (bookmarkFile.exists().not()) return BookmarkRestoreResult.FILE_NOT_EXISTS
            val jsonString = bookmarkFile.readText()
            if (jsonString.isEmpty()) return BookmarkRestoreResult.FAILED

            val list = mutableListOf<BaseInfo>()
            // restore legacy data
            list.addAll(restoreBookmarkFromFileAsLegacy(jsonString))
            // restore current data
            val currentItems: List<BaseInfo> = if (jsonString.isEmpty()) {
                emptyList()
            } else {
                JsonParser.parseString(jsonString)
                    ?.let { jsonElement ->
                        if (jsonElement.isJsonArray) {
                            jsonElement.asJsonArray
                                .mapNotNull { jsonElement -> jsonElement.asJsonObject }
                                .mapNotNull { jsonObject ->
                                    KoreaBusApplication.itemFrom(jsonObject)
                                }
                        } else {
                            emptyList<BaseInfo>()
                        }
                    } ?: emptyList()
            }
            list.addAll(currentItems)

            // 메모리의 목록을 교체한다.
            val key = Configuration.Key.BOOKMARK
            // The old bookmarks are discarded, not merged with the restored ones.
            lists[key]?.let {
                it.clear()
                it.addAll(list)
            } ?: throw IllegalStateException("")

            // 저장한다.
            saveBookmark(key)

            return BookmarkRestoreResult.SUCCEED
        }

        /**
         * A top-level object yields the objects under the three named arrays, in that order; a
         * named value that is missing or not an array is skipped. Any other top level gives an
         * empty list.
         */
        private fun restoreBookmarkFromFileAsLegacy(jsonString: String): List<BaseInfo> {
            return JsonParser.parseString(jsonString).let { element ->
                when (element.isJsonObject) {
                    true -> {
                        element.asJsonObject
                    }

                    false -> {
                        return emptyList()
                    }
                }
            }?.let { jsonObject ->
                val arrivalArray = arrayOf("busStopRouteArrivalList", "busStopList", "routeList")

                val list = mutableListOf<JsonObject>()
                for (i in arrivalArray.indices) {
                    val arr = arrivalArray[i]
                    val jsonArray: JsonArray? = jsonObject[arr]?.let {
                        try {
                            it.asJsonArray

                        } catch (e: Exception) {
                            null
                        }
                    }
                    jsonArray?.let { nonNullableJsonArray ->
                        nonNullableJsonArray.forEach { jsonElement ->
                            jsonElement.asJsonObject?.let { jsonObject ->
                                list.add(jsonObject)
                            }
                        }
                    }
                }
                list
            }?.mapNotNull { jsonObject ->
                KoreaBusApplication.itemFrom(jsonObject)
            } ?: emptyList()
        }

        // endregion: backup & restore
    }
}
