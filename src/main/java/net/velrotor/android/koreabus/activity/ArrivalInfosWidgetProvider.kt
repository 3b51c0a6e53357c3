/*
 * App widget provider whose state lives entirely in the companion object, so every instance shares
 * it. That state is the bookmarked arrivals as view models, the shown index, and the loading set
 * passed to ArrivalInfoLoading. onUpdate reloads bookmarks and refreshes. Button taps return as
 * explicit broadcasts that onReceive turns into a move or a refresh. Each draw builds one
 * RemoteViews and pushes it to all placed widget ids. A bookmark observer, registered when the
 * companion initialises, reloads the items on every bookmark change.
 */
package net.velrotor.android.koreabus.activity

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.manager.AreaImageManager
import net.velrotor.android.koreabus.manager.ArrivalInfoLoading
import net.velrotor.android.koreabus.manager.BookmarkManager
import net.velrotor.android.koreabus.manager.Configuration
import net.velrotor.android.koreabus.utility.Loading
import net.velrotor.koreabusappcore.model.BusStopRouteArrival

/**
 * The arrivals widget: one bookmarked arrival at a time, with previous, next and refresh buttons.
 * Every widget instance shows the same arrival.
 */
class ArrivalInfosWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val ACTION_PREVIOUS = "net.example.android.incheonBus.action.ARRIVAL_INFOS_WIDGET_PREVIOUS"
        private const val ACTION_NEXT = "net.example.android.incheonBus.action.ARRIVAL_INFOS_WIDGET_NEXT"
        private const val ACTION_REFRESH = "net.example.android.incheonBus.action.ARRIVAL_INFOS_WIDGET_REFRESH"

        /**
         * The same set goes to every loadArrivalInfo call the widget makes.
         */
        private val loadingStore = mutableSetOf<Loading>()

        /**
         * Empty until reloadItems runs; a new process starts with it empty again, which onReceive
         * checks for.
         */
        private var items: List<ItemViewModel> = emptyList()

        /**
         * The shown arrival. Previous and next wrap around at both ends.
         */
        private var index = 0

        init {
            // Bookmarks changed anywhere in the app show in the widget at once.
            Configuration.addObserver(Configuration.Key.BOOKMARK, object : Configuration.Observer {
                override fun configurationChanged(key: Configuration.Key) = reloadItems()
            })
        }

        /**
         * Reads the bookmarked arrivals again and redraws every widget. Arrivals are not requested.
         */
        fun reloadItems() {
            items = BookmarkManager.itemsFor(Configuration.Key.BOOKMARK).filterIsInstance<BusStopRouteArrival>().map { it.viewModel }
            // Keeps index valid when bookmarks shrink: with three items at index 2, removing one
            // resets it to 0, not to the new last item.
            if (index >= items.size) {
                index = 0
            }

            updateWidgets()
        }

        private fun move(offset: Int) {
            if (items.isEmpty()) return

            // mod takes the divisor's sign, so index 0 with offset -1 and three items gives 2,
            // wrapping to the last.
            index = (index + offset).mod(items.size)
            refresh()
        }

        /**
         * Redraws at once, then again when the arrival has loaded.
         */
        private fun refresh() {
            updateWidgets()
            // With no item only the empty-state draw happens; otherwise the callback redraws once
            // the arrival has loaded.
            items.getOrNull(index)?.let { ArrivalInfoLoading.loadArrivalInfo(loadingStore, it, { updateWidgets() }) }
        }

        private fun updateWidgets() {
            val context = KoreaBusApplication.context
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // Ids of every placed instance of this provider; all receive the same views.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, ArrivalInfosWidgetProvider::class.java))
            appWidgetManager.updateAppWidget(appWidgetIds, remoteViews(context))
        }

        private fun remoteViews(context: Context) = RemoteViews(context.packageName, R.layout.view_arrival_infos_widget).apply {
            val item = items.getOrNull(index)
            if (item == null) {
                setTextViewText(R.id.titleTextView, context.getString(R.string.no_bookmark_arrival_info))
                setTextViewText(R.id.subtitleTextView, null)
                setTextViewText(R.id.contentTextView, null)
                // Without a bookmark the app icon replaces the area image.
                setImageViewResource(R.id.imageView, R.drawable.icon)
            } else {
                setTextViewText(R.id.titleTextView, item.title)
                setTextViewText(R.id.subtitleTextView, (item.raw as BusStopRouteArrival).busStop.subtitle)
                setTextViewText(R.id.contentTextView, item.contents.joinToString("\n") { it.text })
                // When no bitmap exists for the area, the layout's own image stays.
                AreaImageManager.bitmapForIcon(item.area)?.let { setImageViewBitmap(R.id.imageView, it) }
            }

            setOnClickPendingIntent(R.id.previousButton, broadcast(context, ACTION_PREVIOUS))
            setOnClickPendingIntent(R.id.nextButton, broadcast(context, ACTION_NEXT))
            setOnClickPendingIntent(R.id.refreshButton, broadcast(context, ACTION_REFRESH))
            // Tapping the arrival text refreshes, the same as the refresh button.
            setOnClickPendingIntent(R.id.contentTextView, broadcast(context, ACTION_REFRESH))
        }

        /**
         * Explicit, so the receiver needs no intent filter for these actions.
         */
        private fun broadcast(context: Context, action: String): PendingIntent {
            val intent = Intent(context, ArrivalInfosWidgetProvider::class.java).setAction(action)
            // All three share request code 0; their actions differ, so the system still keeps
            // three separate PendingIntents.
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // reloadItems already draws once; refresh draws again and then starts the arrival request.
        reloadItems()
        refresh()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // super dispatches the standard widget broadcasts, such as update to onUpdate, before the
        // custom actions below.
        super.onReceive(context, intent)

        // A tap after the process restarted finds items empty, so bookmarks are read first;
        // otherwise move would do nothing and refresh would show the empty state.
        if (items.isEmpty() && intent.action in listOf(ACTION_PREVIOUS, ACTION_NEXT, ACTION_REFRESH)) {
            reloadItems()
        }

        when (intent.action) {
            ACTION_PREVIOUS -> move(-1)
            ACTION_NEXT -> move(1)
            ACTION_REFRESH -> refresh()
        }
    }
}
