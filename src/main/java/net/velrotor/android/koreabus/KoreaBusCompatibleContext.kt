/*
 * Implements the core KoreaBusContext on Android. Logging, string lookup and database reloads are
 * forwarded to application singletons. The child lists of routes and bus stops are served from a
 * file cache. Each list is first read as a JSON array stored under the item's cache identifier in
 * the app cache directory. If that yields nothing, the list is requested through the item itself
 * and handed to cacheIfValid. Temporary values are cleared on every returned item, whether it came
 * from the cache or a fresh request.
 */
package net.velrotor.android.koreabus

import com.google.gson.JsonParseException
import com.google.gson.JsonParser

import java.io.File

import net.velrotor.android.koreabus.manager.DatabaseManager
import net.velrotor.android.koreabus.utility.log
import net.velrotor.koreabusappcore.KoreaBusContext
import net.velrotor.koreabusappcore.model.BaseInfo
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.utility.isEmpty

class KoreaBusCompatibleContext : KoreaBusContext {

	override fun e(e: Throwable, item: BaseInfo) {
		log.e(e, item)
	}

	override fun getString(resId: Int): String {
		return KoreaBusApplication.context.getString(resId)
	}

	/**
	 * Yields null when no DatabaseManager instance exists.
	 */
	override fun reloadFromDatabase(baseInfo: BaseInfo): BaseInfo? {
		return DatabaseManager.instance?.reloadFromDatabase(baseInfo)
	}

	override fun loadCachedBusStops(route: Route): List<BusStop> {
		// Starting empty makes a null identifier fall through to a fresh request.
		var cache = emptyArray<BusStop>()
		route.childrenCacheIdentifier?.let { identifier ->
			cache = loadCache<BusStop>(identifier) ?: emptyArray()
		}
		// An empty cached array counts as a miss, so a route with no stops is requested again on
		// every call.
		if( cache.isEmpty() ) {
			cache = route.requestBusStopList(this).toTypedArray()
			KoreaBusApplication.cacheIfValid(route.childrenCacheIdentifier, cache)
		}

		// onEach returns the same array, which is then copied into a mutable list.
		return cache.onEach {
			it.clearTemporaryValues()
		}.toMutableList()
	}

	override fun loadCachedRoutes(busStop: BusStop): List<Route> {
		var cache = emptyArray<Route>()
		busStop.childrenCacheIdentifier?.let { identifier ->
			cache = loadCache<Route>(identifier) ?: emptyArray()
		}
		if( cache.isEmpty() ) {
			// A null route list becomes empty here, so the cache step still gets an array.
			cache = busStop.requestRouteList(this).orEmpty().toTypedArray()
			KoreaBusApplication.cacheIfValid(busStop.childrenCacheIdentifier, cache)
		}

		return cache.onEach {
			it.clearTemporaryValues()
		}.toMutableList()
	}

	// Reads a cached JSON array of items from the cache directory, or null if there is no usable cache file
	private inline fun <reified T : BaseInfo> loadCache(identifier: String): Array<T>? {
		// An empty identifier is logged and treated as having no cache.
		if( String.isEmpty(identifier) ) {
			log.w("cache identifier is empty. ignored.")
			return null
		}
		val file = File(KoreaBusApplication.context.cacheDir, identifier)
		// cached data older than three days is ignored
		if( !file.exists() || System.currentTimeMillis() - file.lastModified() > 259200000L ) {
			return null
		}
		val text = file.readText()
		// An empty file, unparsable text and a non-array value all give an empty array, which
		// callers treat as a miss.
		val items: List<T> = if( text.isEmpty() ) {
			emptyList()
		} else {
			val element = try { JsonParser.parseString(text) } catch( e: JsonParseException ) { null }
			if( element == null || !element.isJsonArray ) {
				emptyList()
			} else {
				// Elements that itemFrom turns into null or into a type other than T are dropped.
				element.asJsonArray.mapNotNull { item ->
					item.asJsonObject?.let { KoreaBusApplication.itemFrom(it) } as? T
				}
			}
		}
		return items.toTypedArray()
	}
}
