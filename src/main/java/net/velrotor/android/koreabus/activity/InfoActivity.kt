/*
 * Base screen that shows one item, either a bus stop, a route or an arrival entry, above a list
 * that subclasses fill. onCreate inflates the layout, wires the refresh, bookmark and shortcut
 * buttons and calls prepare. prepare decodes the item, and an optional referrer item, from JSON
 * intent extras and tries to reload both from the database in a Loading task; its then block keeps
 * the reloaded copies, records history and adds the title. After that, onPrepared and then
 * loadData run in a later posted message. onResume refreshes once the last arrival load is at
 * least 60 seconds old.
 */
package net.velrotor.android.koreabus.activity

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.Space
import androidx.annotation.MainThread
import net.velrotor.android.incheonBus.databinding.ActivityInfoBinding
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.manager.BookmarkManager
import net.velrotor.android.koreabus.manager.DatabaseManager
import net.velrotor.android.koreabus.utility.Loading
import net.velrotor.android.koreabus.utility.asResIdToDimensionPixelSize
import net.velrotor.android.koreabus.utility.childFragmentByTag
import net.velrotor.android.koreabus.utility.log
import net.velrotor.koreabusappcore.model.BaseInfo

abstract class InfoActivity<T : BaseInfo, R : BaseInfo> : SuperActivity() {

    private lateinit var binding: ActivityInfoBinding

    lateinit var itemListFragment: ItemListFragment

    protected lateinit var item: T
    /**
     * Optional second item passed by the screen that opened this one; it stays null when no
     * referrer extra is given.
     */
    protected var referrerItem: R? = null

    /**
     * Set by loadArrivalInfos and read by refreshIfExpired; 0 means arrivals have not been loaded
     * yet.
     */
    private var lastArrivalInfosLoadTime = 0L

    /**
     * While true, refresh does nothing. It starts true, so a refresh during preparation is
     * ignored.
     */
    var isLoading: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityInfoBinding.inflate(layoutInflater).apply {
            setContentViewForAds(this)
        }

        itemListFragment = childFragmentByTag("itemListFragment") as ItemListFragment
        itemListFragment.isTypeIconVisible = false
        itemListFragment.isAreaIconVisible = false

        binding.refreshButton.setOnClickListener { refresh() }
        binding.bookmarkButton.setOnClickListener { showDialogToAddToBookmark(item) }
        binding.shortcutButton.setOnClickListener { showDialogToInstallShortcut() }

        prepare()
    }

    override fun onResume() {
        super.onResume()
        refreshIfExpired()
    }

    override fun updateState() {
        // empty
    }

    /**
     * Runs first in prepare, before item has been assigned, so it must not read item.
     */
    @MainThread
    protected abstract fun willPrepare()

    @MainThread
    protected abstract fun onPrepared()

    private fun prepare() {
        willPrepare()

        // A missing item extra is passed to itemFrom as an empty string, and a result that is not
        // a T ends in the exception below.
        val itemJson = intent.getStringExtra("ITEM_JSON_STRING")
        val referrerItemJson = intent.getStringExtra("REFERRER_ITEM_JSON_STRING")

        var reloadedItem: BaseInfo? = null
        var reloadedReferrerItem: BaseInfo? = null

        Loading("PrepareInfoActivity") {
            item = (KoreaBusApplication.itemFrom(itemJson ?: "") as? T)
                ?: throw IllegalStateException("item is not created from json string from intent extra.")
            item.clearTemporaryValues()
            referrerItem = referrerItemJson?.let { KoreaBusApplication.itemFrom(it) } as? R
            referrerItem?.clearTemporaryValues()

            DatabaseManager.instance?.let { database ->
                reloadedItem = database.reloadFromDatabase(item)
                // A failed reload does not stop preparation. The item decoded from the intent is
                // still used, and the alert is posted to the UI thread.
                if (reloadedItem == null && item.isSearchRequiredWhenReloadFailed) {
                    runOnUiThread {
                        showAlertToSearchItemRequired(item)
                    }
                }
                reloadedReferrerItem = referrerItem?.let { database.reloadFromDatabase(it) }
            }
        }.then {
            // A reloaded copy wins over the one decoded from the intent. The intent copy is kept
            // only when reloading gave nothing.
            item = (reloadedItem as? T) ?: item
            log.i("InfoActivity.item = ${item.debugInfo}")

            referrerItem = (reloadedReferrerItem as? R) ?: referrerItem
            // The list receives this screen's own item as its referrer, not referrerItem.
            itemListFragment.referrerItem = item

            BookmarkManager.addToHistory(item)

            addTitleView()

            // Posting lets the title view and the header spacer go in first, so onPrepared always
            // runs before loadData.
            Handler().post {
                onPrepared()
                loadData()
            }
        }.start(loadingStore)
    }

    protected fun addItemListHeaderView(headerView: View, heightPx: Int? = null) {
        // Header views go into the list, so they need AbsListView params. With a null heightPx the
        // view wraps its content.
        headerView.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx ?: ViewGroup.LayoutParams.WRAP_CONTENT)
        itemListFragment.addHeaderView(headerView)
    }

    private fun addTitleView() {
        val itemView = ItemView(this).apply {
            setPaddings(0)
            this.item = this@InfoActivity.item.viewModel
        }
        // Inserted at index 0 with weight 1, so the item view comes first and takes the spare
        // width of titleLayout.
        binding.titleLayout.addView(itemView, 0, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1f))

        // By the time this posted task runs, titleLayout has been measured. With a 120px title and
        // 16px padding, for example, the spacer header is 136px tall.
        Handler().post {
            val embededSpace = Space(this)  // 어쨌든 titleLayout의 높이를 여기 적용해야 한다!
            addItemListHeaderView(embededSpace, binding.titleLayout.measuredHeight + net.velrotor.android.incheonBus.R.dimen.defaultPadding.asResIdToDimensionPixelSize())
        }
    }

    fun showDialogToAddToBookmark(item: BaseInfo) {
        showSingleEditTextAlert(getString(net.velrotor.android.incheonBus.R.string.add_to_bookmark),
            getString(net.velrotor.android.incheonBus.R.string.input_name_to_bookmark),
            item.title, item.title) { name ->
            val bookmarkName = name.toString()
                .let { if (it.isEmpty()) item.title else it }
            BookmarkManager.addToBookmark(item, bookmarkName)
            toast(getString(net.velrotor.android.incheonBus.R.string.added_to_bookmark))
        }
    }

    private fun showDialogToInstallShortcut() {
        showSingleEditTextAlert(getString(net.velrotor.android.incheonBus.R.string.install_shortcut),
            getString(net.velrotor.android.incheonBus.R.string.input_name_to_shortcut),
            item.title, item.title) { name ->
            KoreaBusApplication.installShortcut(item, name.toString())
        }
    }


    @MainThread
    abstract fun loadData()


    @MainThread
    open fun loadArrivalInfos() {
        lastArrivalInfosLoadTime = System.currentTimeMillis()

        itemListFragment.items.forEach {
            it.raw.clearTemporaryValues() // 초기화함으로써 데이터가 안바뀌어도 화면상으로는 다시 로드가 되는 것처럼 보인다
        }
        itemListFragment.notifyDataSetChanged()
    }

    private fun refresh() {
        if (isLoading) return
        // An empty list means the main data never arrived, so everything is reloaded. Otherwise
        // only arrival times are refreshed.
        if (itemListFragment.isEmpty()) loadData()
        else loadArrivalInfos()
    }

    private fun refreshIfExpired() {
        val triggerTimeMillis = 60_000L

        // For example, a resume 45 s after the last load returns early and one after 61 s
        // refreshes. Since the time starts at 0, the first resume always reaches refresh, which is
        // then blocked by isLoading.
        if (System.currentTimeMillis() - lastArrivalInfosLoadTime < triggerTimeMillis) {
            return
        }

        refresh()
    }
}
