package net.velrotor.android.koreabus.activity

import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import android.widget.TextView

import net.velrotor.android.incheonBus.R
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.manager.ArrivalInfoLoading
import net.velrotor.koreabusappcore.model.BusStopRouteArrival

/**
 * Opened from an arrival notification. Shows that arrival and requests it at once; refresh requests
 * it again, close finishes and remove also takes the notification out of the bar.
 */
class ArrivalInfoActivity : SuperActivity() {
    private var arrival: ItemViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_arrival_info)

        // The extra is the Gson form of the BusStopRouteArrival the notification was made for.
        val arrival = intent.getStringExtra(KoreaBusApplication.ExtraKey.ITEM_JSON_STRING.name)
            ?.let { KoreaBusApplication.itemFrom(it) } as? BusStopRouteArrival
        if (arrival == null) {
            finish()
            return
        }
        this.arrival = arrival.viewModel

        findViewById<View>(R.id.refreshButton).setOnClickListener { refresh() }
        findViewById<View>(R.id.closeButton).setOnClickListener { finish() }
        // The notification is ongoing (it cannot be swiped away): this removes it.
        findViewById<View>(R.id.removeButton).setOnClickListener {
            getSystemService(NotificationManager::class.java).cancel(intent.getIntExtra(KoreaBusApplication.ExtraKey.NOTIFICATION_ID.name, 0))
            finish()
        }

        refresh()
    }

    override fun updateState() {
        val arrival = arrival ?: return

        findViewById<TextView>(R.id.titleTextView).text = arrival.title
        findViewById<TextView>(R.id.subtitleTextView).text = (arrival.raw as BusStopRouteArrival).busStop.subtitle
        findViewById<TextView>(R.id.contentTextView).text = arrival.contents.joinToString("\n") { it.text }
    }

    private fun refresh() {
        // A refresh while one is running is ignored by loadArrivalInfo.
        ArrivalInfoLoading.loadArrivalInfo(loadingStore, arrival ?: return, { updateState() })
    }
}
