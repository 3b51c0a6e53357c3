/*
 * Holds app-wide state and helpers for the bus app: a singleton Application exposed through its
 * companion, helpers that build Intents for route and bus stop items, post arrival notifications
 * and pin launcher shortcuts, and JSON and file-cache round trips for those items. itemFrom turns
 * JSON into BaseInfo subclasses, picking the class from which keys are present, and
 * loadCacheIfValid feeds cached text back through itemsFrom. onCreate wires shared services in a
 * fixed order, creating notification channels before any arrival notification can read them.
 * Loading sets are kept per context id, handed out through newContextId and createLoadingStore and
 * interrupted together; the sets map and the id counter are only touched while locked on the
 * application instance.
 */
package net.velrotor.android.koreabus

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.graphics.Color
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.util.Locale

import kotlin.reflect.KClass
import kotlin.system.exitProcess

import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.activity.ArrivalInfosWidgetProvider
import net.velrotor.android.koreabus.activity.showConfirmDialog
import net.velrotor.android.koreabus.manager.AreaImageManager
import net.velrotor.android.koreabus.manager.Configuration
import net.velrotor.android.koreabus.manager.DatabaseFileManager
import net.velrotor.android.koreabus.manager.DatabaseManager
import net.velrotor.android.koreabus.utility.Loading
import net.velrotor.android.koreabus.utility.asResIdToColor
import net.velrotor.android.koreabus.utility.log
import net.velrotor.android.koreabus.utility.putItemExtra
import net.velrotor.android.koreabus.utility.putReferrerItemExtra
import net.velrotor.koreabusappcore.KoreaBusContext
import net.velrotor.koreabusappcore.S
import net.velrotor.koreabusappcore.V2C
import net.velrotor.koreabusappcore.model.BaseInfo
import net.velrotor.koreabusappcore.model.BusStop
import net.velrotor.koreabusappcore.model.BusStopRouteArrival
import net.velrotor.koreabusappcore.model.Route
import net.velrotor.kotlin.koreabus.dataprovider.DataProvider
import net.velrotor.kotlin.koreabus.model.Area
import net.velrotor.kotlin.koreabus.model.DataObject
import net.velrotor.kotlin.utility.isEmpty

class KoreaBusApplication: Application() {

	companion object {
		const val tag = "KoreaBusAndroid"

		var firebaseAnalytics: FirebaseAnalytics? = null

		/**
		 * Set in init and again in onCreate, cleared in onTerminate; instance uses !!, so reading
		 * it before construction or after onTerminate throws NullPointerException.
		 */
		var privateInstance: KoreaBusApplication? = null
		val instance: KoreaBusApplication
			get() = privateInstance!!

		val context: Context
			get() = instance.applicationContext

		/**
		 * Used as the package name for version lookups and the settings page URI, and as the
		 * shared preferences file name.
		 */
		val applicationID: String
			get() = "net.example.android.incheonBus"

		val versionCode: Long
			@Suppress("DEPRECATION")
			get() {
				// API 28 (P) and later expose longVersionCode; older releases only have the Int
				// versionCode, which is widened to Long.
				return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					instance.packageManager.getPackageInfo(applicationID, 0).longVersionCode
				} else {
					instance.packageManager.getPackageInfo(applicationID, 0).versionCode.toLong()
				}
			}

		val compatibleContext: KoreaBusContext
			get() = KoreaBusCompatibleContext()

		fun startActivity(
				action: Action,
				extra: Bundle? = null,
				item: BaseInfo? = null,
				context: Context? = null
		) {
			val context = context ?: this.context

			// Uses the explicit activity class when the Action has one, otherwise an implicit
			// intent on the Action's string.
			val intent = action.clazz?.let { Intent(context, it) } ?: Intent(action.string)
			extra?.let { intent.putExtras(it) }
			item?.let { intent.putItemExtra(it) }

			// Without a caller context the application context is used, and starting an activity
			// from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; a passed activity context
			// gets no flag, so the screen joins that activity's task.
			if (context == this.context) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			}

			context.startActivity(intent)
		}

		fun startActivityFor(
				item: BaseInfo,
				referrerItem: BaseInfo? = null,
				context: Context? = null
		): Boolean {
			// Returns false without starting anything when the item is neither a Route nor a
			// BusStop.
			val intent = activityIntentFor(item, referrerItem) ?: return false
			val context = context ?: this.context

			if (context == this.context) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			}

			context.startActivity(intent)
			return true
		}

		fun startActivityForApplicationSettings(context: Context? = null) {
			val context = context ?: KoreaBusApplication.context
			val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
			intent.data = Uri.fromParts("package", applicationID, null)
			context.startActivity(intent)
		}

		private fun activityIntentFor(item: BaseInfo, referrerItem: BaseInfo? = null): Intent? {
			val action = activityActionFor(item) ?: return null
			val intent = action.clazz?.let { Intent(instance, it) } ?: Intent(action.string)
			// Unlike startActivity, the action string is set even on an explicit intent, and the
			// item plus the optional referrer travel as extras.
			intent.action = action.string
			intent.putItemExtra(item)
			referrerItem?.let {
				intent.putReferrerItemExtra(it)
			}
			return intent
		}

		/**
		 * Route is tested before BusStop; any other BaseInfo yields null, which callers treat as
		 * "no screen".
		 */
		fun activityActionFor(item: BaseInfo) = when (item) {
			is Route -> Action.ROUTE_INFO
			is BusStop -> Action.BUS_STOP_INFO
			else -> null
		}

		fun addArrivalInfoToNotificationBar(activity: Activity? = null, arrival: BusStopRouteArrival) {
			val notificationManager = instance.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

			// When the user has switched the arrival channel off, nothing is posted; with an
			// activity a dialog offers the app settings page, without one the call returns
			// silently.
			if (notificationManager.getNotificationChannel(NotificationChannelID.ARRIVAL_INFO.name).importance == NotificationManager.IMPORTANCE_NONE) {
				activity?.showConfirmDialog(
						title = activity.getString(R.string.notification_channel_disabled),
						message = activity.getString(R.string.notification_channel_disabled_info),
						positiveButtonText = activity.getString(R.string.app_info),
						positiveHandler = {
							startActivityForApplicationSettings(activity)
						}
				)
				return
			}

			val arrivalJsonString = Gson().toJson(arrival)
			// Takes the stored last id plus one (the first call gives 1, since the default is 0)
			// and saves it, so each arrival gets its own notification instead of replacing the
			// previous one.
			val notificationID = KoreaBusApplication.context.getSharedPreferences(applicationID, Context.MODE_PRIVATE).let { it.getInt(Configuration.Key.LAST_ARRIVAL_INFO_NOTIFICATION_ID.string, 0) } + 1

			instance.getSharedPreferences(applicationID, Context.MODE_PRIVATE).edit()
					.putInt(Configuration.Key.LAST_ARRIVAL_INFO_NOTIFICATION_ID.string, notificationID)
					.apply()
			Configuration.notifyConfigurationChanged(Configuration.Key.LAST_ARRIVAL_INFO_NOTIFICATION_ID)

			// Tapping opens ARRIVAL_INFO with the arrival as JSON and the notification id, so the
			// handler can re-request that arrival and find this notification.
			val intent = Intent(Action.ARRIVAL_INFO.string)
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
			intent.putExtra(ExtraKey.ITEM_JSON_STRING.name, arrivalJsonString)
			intent.putExtra(ExtraKey.NOTIFICATION_ID.name, notificationID)

			// The notification id doubles as the request code; with a shared code,
			// FLAG_UPDATE_CURRENT would overwrite the extras of an earlier notification's intent.
			val pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

			NotificationCompat.Builder(instance, NotificationChannelID.ARRIVAL_INFO.name)
					.setColor(R.color.positive.asResIdToColor())
					.setSmallIcon(R.drawable.icon_simple)
					.setLargeIcon(AreaImageManager.bitmapForIcon(arrival.area))
					.setContentTitle(arrival.title)
					.setContentText(instance.getString(R.string.click_to_request_arrival_info))
					.setContentIntent(pendingIntent)
					.setAutoCancel(false)
					.build().apply {
						@Suppress("DEPRECATION")
						tickerText = instance.getString(R.string.click_to_request_arrival_info)
						// Assigning flags replaces the built flags with FLAG_ONGOING_EVENT alone,
						// which makes the notification persistent.
						flags = Notification.FLAG_ONGOING_EVENT
					}.also {
						notificationManager.notify(notificationID, it)
					}

			Toast.makeText(instance, R.string.arrival_info_added_to_notification_bar, Toast.LENGTH_SHORT).show()
		}

		fun installShortcut(item: BaseInfo, shortcutName: String) {
			// An empty shortcutName falls back to the item's title.
			val title = shortcutName.ifEmpty { item.title }
			item.clearTemporaryValues()

			// activityIntentFor gives null for items other than Route and BusStop; here that case
			// throws instead of returning.
			fun getShortcutIntent() = activityIntentFor(item) ?: throw IllegalStateException("")

			val shortcutIntent = getShortcutIntent()

			context.getSystemService(ShortcutManager::class.java).let {
				if (it.isRequestPinShortcutSupported) {
					// The ID combines class, area and _id, so pinning the same item again maps to
					// the same shortcut. The prefix keeps it apart from the dynamic (history)
					// shortcut of the item.
					val shortcutInfo = ShortcutInfo.Builder(context, "pinned_${item::class.java.name}_${item.area}_${item._id}")
							.setShortLabel(title)
							.setLongLabel(title)
							.setIcon(Icon.createWithBitmap(AreaImageManager.bitmapForIcon(item.area)))
							.setIntent(shortcutIntent)
							.build()

					// The launcher asks the user to confirm; the null callback means no result is
					// reported back.
					it.requestPinShortcut(shortcutInfo, null)
					return
				}
			}

			// Fallback for launchers without pinned shortcut support
			Intent("com.android.launcher.action.INSTALL_SHORTCUT").also {
				it.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
				it.putExtra(Intent.EXTRA_SHORTCUT_NAME, title)
				// The fallback icon comes from the item's area resource rather than a generated
				// bitmap.
				it.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, item.area.iconResId))

				context.sendBroadcast(it)
			}
		}

		inline fun <reified T: BaseInfo> itemsFrom(jsonString: String): List<T> {
			// Empty text or a top level that is not an array yields an empty list; elements that
			// parse to null or to another BaseInfo subtype than T are dropped by the reified as?
			// T.
			jsonString.ifEmpty { return listOf() }

			val element = JsonParser.parseString(jsonString) ?: return listOf()
			if (element.isJsonArray) {
				return element.asJsonArray.mapNotNull {
					it.asJsonObject?.let { jsonObject -> itemFrom(jsonObject) } as? T
				}
			}

			return listOf()
		}

		fun itemFrom(jsonString: String): BaseInfo? = JsonParser.parseString(jsonString).asJsonObject?.let { itemFrom(it) }

		fun itemFrom(jsonObject: JsonObject): BaseInfo? {
			try {
				// Gives null for a missing member and for one that is not an object, instead of
				// throwing.
				fun JsonObject.getAsJsonObjectOrNull(memberName: String) = try {
					get(memberName)?.asJsonObject
				}
				catch (exception: Exception) {
					null
				}

				val busStopJson = jsonObject.getAsJsonObjectOrNull("busStop")
				val routeJson = jsonObject.getAsJsonObjectOrNull("route")
				// An object with both "busStop" and "route" members is read as an arrival, each
				// half parsed recursively; if either half fails the result is null rather than
				// falling through to plain class detection.
				if (busStopJson != null && routeJson != null) {
					val busStop = itemFrom(busStopJson) as? BusStop
					val route = itemFrom(routeJson) as? Route

					if (busStop != null && route != null) {
						return BusStopRouteArrival(busStop, route)
					}
					return null
				}

				// Gson fills the concrete class, then onCreateFromJson receives the raw object for
				// anything Gson's field mapping does not cover.
				return itemClassFrom(jsonObject)?.let {
					Gson().fromJson(jsonObject, it.java).apply { this.onCreateFromJson(jsonObject) }
				}
			}
			catch (throwable: Throwable) {
				// Any throwable, including the "no class" exception from itemClassFrom, is logged
				// and turned into a null result.
				log.e(throwable)
			}

			return null
		}

		private fun itemClassFrom(jsonObject: JsonObject): KClass<out BaseInfo>? {

			fun JsonObject.intForMemberName(memberName: String) = try {
				get(memberName)?.asInt
			}
			catch (exception: Exception) {
				null
			}

			fun JsonObject.stringForMemberName(memberName: String) = try {
				get(memberName)?.asString
			}
			catch (exception: Exception) {
				null
			}

			// The area comes from "area", or from "areaCode" when "area" is missing, not an int,
			// or 0; e.g. {"area": 0, "areaCode": 3} uses 3. A resulting code of 0 or less makes
			// the object unclassifiable.
			val area = (jsonObject.intForMemberName("area").let { if (it == null || it == 0) jsonObject.intForMemberName("areaCode") else it }).let { Area.from(it) }
			if (area.code <= 0) {
				return null
			}
			val routeId = jsonObject.stringForMemberName("routeId")
			val routeNo = jsonObject.stringForMemberName("routeNo")
			val busStopId = jsonObject.stringForMemberName("bstopId")
			val shortBusStopId = jsonObject.stringForMemberName("shortBstopId")
			val busStopName = jsonObject.stringForMemberName("bstopNm")

			// Route keys win: an object holding both routeId and bstopId becomes a Route. The
			// class is taken from an instance made for the area, so Gson builds that area's
			// concrete subclass.
			return if (routeId != null || routeNo != null) {
				Route.createInstance(area)::class
			}
			else if (busStopId != null || shortBusStopId != null || busStopName != null) {
				BusStop.createInstance(area)::class
			}
			else {
				throw IllegalStateException("no class for this map.")
			}
		}

		/**
		 * Skips a null or empty identifier and empty collections; Strings are written as they are,
		 * anything else as Gson JSON, in a file named by the identifier under the cache directory.
		 */
		fun cacheIfValid(cacheIdentifier: String?, data: Any) {
			if (String.isEmpty(cacheIdentifier)) {
				log.w("cache identifier is empty. ignored.")
				return
			}
			val cacheIdentifier = cacheIdentifier!!

			if (data is Collection<*> && data.isEmpty()) {
				log.w("cache data is empty. ignored.")
				return
			}

			// The cache directory is created if it is missing, so File creation below does not
			// fail on a missing parent.
			context.cacheDir.let {
				if (!it.exists()) {
					it.mkdirs()
				}
			}
			File(context.cacheDir, cacheIdentifier).also {
				if (it.exists()) {
					it.delete()
				}
				it.createNewFile()

				if (data is String) {
					it.writeText(data)
				}
				else {
					val jsonString = Gson().toJson(data)
					it.writeText(jsonString)
				}
			}
		}

		inline fun <reified T> loadCacheIfValid(identifier: String?): T? {
			if (String.isEmpty(identifier)) {
				log.w("cache identifier is empty. ignored.")
				return null
			}

			val cacheFile = File(context.cacheDir, identifier!!)
			if (!cacheFile.exists()) {
				return null
			}

			// Files last written more than 72 hours ago (3,600,000 ms × 72 = 259,200,000 ms) count
			// as expired and give null; the file itself is left in place.
			val isExpired = (System.currentTimeMillis() - cacheFile.lastModified()) > 3_600_000 * 72

			if (isExpired)
				return null

			val dataAsText = cacheFile.readText()

			// Only String, Array<BusStop> and Array<Route> can be returned; any other T throws
			// IllegalStateException.
			return when (T::class) {
				String::class -> dataAsText as T
				Array<BusStop>::class -> itemsFrom<BusStop>(dataAsText).toTypedArray() as T
				Array<Route>::class -> itemsFrom<Route>(dataAsText).toTypedArray() as T
				else -> throw IllegalStateException("cached data is can not be return as ${T::class}")
			}
		}
	}

	//region Instance Maangement
	private val loadings: MutableMap<Int, MutableSet<Loading>> = mutableMapOf()

	/**
	 * Replaces any set already stored for the id without interrupting it; the caller adds Loadings
	 * to the returned live set.
	 */
	fun createLoadingStore(contextId: Int): MutableSet<Loading> = synchronized(this) {
		mutableSetOf<Loading>().also { loadings[contextId] = it }
	}

	/**
	 * Interrupts every loading of one context and drops its entry, so a later createLoadingStore
	 * for the id starts empty.
	 */
	fun interruptAllLoadings(contextId: Int) {
		synchronized(this) {
			loadings[contextId]?.forEach {
				it.interrupt()
			}

			loadings.remove(contextId)
		}
	}

	/**
	 * Interrupts loadings of every context but keeps the keys, leaving emptied sets behind.
	 */
	private fun interruptAllLoadings() = synchronized(this) {
		loadings.keys.forEach {
			loadings[it]?.forEach { loading ->
				loading.interrupt()
			}
			loadings[it]?.clear()
		}
	}

	@Suppress("PropertyName")
	private var currentContextId = 0

	/**
	 * Pre-increment from 0 means ids start at 1 and are never reused within the process.
	 */
	fun newContextId(): Int {
		synchronized(this) {
			return ++currentContextId
		}
	}
	//endregion

	//region Life Cycle

	init {
		// Set at construction so companion accessors already work for code that runs before
		// onCreate.
		privateInstance = this
	}

	override fun onCreate() {
		super.onCreate()

		// Firebase must be initialized before FirebaseAnalytics.getInstance below.
		FirebaseApp.initializeApp(this)

		setStaticStringKeys()

		privateInstance = this
		firebaseAnalytics = FirebaseAnalytics.getInstance(this)

		DataObject.log = log

		setDefaultUncaughtExceptionHandler()

		// Forces Korean locale defaults for all later formatting in the process.
		Locale.setDefault(Locale.KOREA)
		setContextForDataProvider()

		ArrivalInfosWidgetProvider.reloadItems()

		// Channels must exist before addArrivalInfoToNotificationBar reads the arrival channel's
		// importance.
		createNotificationChannels()

		Configuration.checkCacheExpired()
		DatabaseFileManager.checkDatabase()
		Configuration.loadConfigurationURL()
	}

	/**
	 * Android only calls onTerminate in emulated process environments, so this cleanup does not
	 * run on real devices.
	 */
	override fun onTerminate() {
		super.onTerminate()
		interruptAllLoadings()

		DatabaseManager.removeInstance()
		privateInstance = null
	}

	private fun setStaticStringKeys() {
		// Stores string resource ids into S's fields.
		S.MSG_DEFAULT_NO_ROUTE_INFO = R.string.no_route_arrival_info
		S.MSG_DEFAULT_BUS_STOP_BUS_ARRIVED = R.string.msg_default_bus_stop_bus_arrived
		S.MSG_DEFAULT_BUS_STOP_BUS_ARRIVE_SOON = R.string.msg_default_bus_stop_bus_arrive_soon
		S.MSG_DEFAULT_BUS_STOP_LOW_BUS_ARRIVED = R.string.msg_default_bus_stop_low_bus_arrived
		S.MSG_DEFAULT_BUS_STOP_LOW_BUS_ARRIVE_SOON = R.string.msg_default_bus_stop_low_bus_arrive_soon
		S.TEXT_INFO_TYPE_BUS_STOP = R.string.bus_stop
		S.TEXT_INFO_TYPE_ROUTE = R.string.route
		S.TEXT_INFO_TYPE_ARRIVAL = R.string.arrival_info
	}

	private fun setDefaultUncaughtExceptionHandler() {
		// On a corrupt or unopenable database, the file is deleted and the process exits so the
		// next start recreates it. Other exceptions are logged and then passed to the previous
		// default handler.
		val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
		Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
			when (exception) {
				is SQLiteDatabaseCorruptException, is SQLiteCantOpenDatabaseException -> {
					// The database file is deleted before exiting, so the next start does not meet
					// the same corrupt file.
					DatabaseFileManager.deleteDatabase()

					Handler(Looper.getMainLooper()).post {
						Toast.makeText(KoreaBusApplication.context, R.string.database_reset_required, Toast.LENGTH_LONG).show()
					}

					exitProcess(-1)
				}
				else -> {
					log.e(exception)
					// Handing over to the previous handler keeps the platform's normal crash
					// handling for all other exceptions.
					previousHandler?.uncaughtException(thread, exception)
				}
			}
		}
	}

	private fun setContextForDataProvider() {
		// Items of the koreabus.model types pass through V2C.v1 into DatabaseManager, and the
		// appcore object it returns goes back through V2C.v2; a missing database instance, no
		// match or any other item type ends in IllegalStateException.
		DataProvider.context = object : DataProvider.Context {
			override fun reloadFromDatabase(item: DataObject): DataObject {
				when (item) {
					is net.velrotor.kotlin.koreabus.model.BusStop -> {
						val busStop = DatabaseManager.instance?.reloadFromDatabase(V2C.v1(item)) as BusStop?
						if (busStop != null) {
							return V2C.v2(busStop)
						}
					}
					is net.velrotor.kotlin.koreabus.model.Route -> {
						val route = DatabaseManager.instance?.reloadFromDatabase(V2C.v1(item)) as Route?
						if (route != null) {
							return V2C.v2(route)
						}
					}
				}

				throw IllegalStateException("can't reload from databse item($item)")
			}

			// Returns null when nothing is cached; compatibleContext builds a new
			// KoreaBusCompatibleContext on each access.
			override fun loadCachedRoutesOf(busStop: net.velrotor.kotlin.koreabus.model.BusStop) = compatibleContext.loadCachedRoutes(V2C.v1(busStop))?.map { V2C.v2(it) }
			override fun loadCachedBusStopsOf(route: net.velrotor.kotlin.koreabus.model.Route) = compatibleContext.loadCachedBusStops(V2C.v1(route))?.map { V2C.v2(it) }
		}
	}

	private fun createNotificationChannels() {
		(getSystemService(NOTIFICATION_SERVICE) as NotificationManager).apply {
			// Channel ids are the enum names, the same strings used when posting and checking
			// importance; creating an existing channel again keeps the user's importance setting.
			createNotificationChannel(NotificationChannel(
					NotificationChannelID.DATABASE_INDEXING.name,
					getString(R.string.notification_channel_name_db_indexing),
					NotificationManager.IMPORTANCE_DEFAULT).apply {
				description = getString(R.string.notification_channel_description_db_indexing)
			})

			createNotificationChannel(NotificationChannel(
					NotificationChannelID.ARRIVAL_INFO.name,
					getString(R.string.notification_channel_name_arrival),
					NotificationManager.IMPORTANCE_DEFAULT
			).apply {
				lightColor = Color.BLUE
				description = getString(R.string.notification_channel_description_arrival)
			})
		}
	}
	//endregion

	//region Definitions
	enum class ExtraKey {
		/**
		 * Entry names are used as Intent extra keys, so renaming one breaks intents and pending
		 * notifications already created.
		 */
		NOTIFICATION_ID,
		ITEM_JSON_STRING,
		REFERRER_ITEM_JSON_STRING,
		AREA_CODE,
		SEARCH_FILTER_TYPE,
		KEYWORD,
		SHOW_LIST
	}

	/**
	 * Entry names double as channel ids; renaming one creates a new channel and leaves the old one
	 * with its user settings.
	 */
	enum class NotificationChannelID {
		DATABASE_INDEXING,
		ARRIVAL_INFO
	}
	//endregion
}
