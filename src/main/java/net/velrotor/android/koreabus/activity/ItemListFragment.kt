/*
 * Shows a list of ItemViewModel rows in a DragSortListView, with nested loading and placeholder
 * child fragments layered over it. Items handed in before the view and adapter exist are held in
 * deferredItems, and setAdapter moves them into the Adapter once onViewCreated runs. Each adapter
 * change calls updateState through a posted callback; updateState toggles the loading page, shows
 * the placeholder only when not loading and the list is empty, and pushes the placeholder below
 * any header views. beginReorder and endReorder switch drag mode on and off, and itemClickAction
 * decides what a row tap does.
 */
package net.velrotor.android.koreabus.activity

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import com.mobeta.android.dslv.DragSortListView

import net.velrotor.android.incheonBus.databinding.FragmentItemListBinding
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.manager.ArrivalInfoLoading
import net.velrotor.android.koreabus.utility.childFragmentByTag
import net.velrotor.android.koreabus.utility.isVisible
import net.velrotor.android.koreabus.utility.setVisible
import net.velrotor.android.koreabus.utility.setTopMargin
import net.velrotor.koreabusappcore.model.BaseInfo

class ItemListFragment(
    var title: String? = null,
) : SuperFragment() {
    /**
     * Null outside the view lifecycle, so binding and listView are nullable and binding-based
     * calls made before onCreateView or after onDestroyView do nothing.
     */
    private var _binding: FragmentItemListBinding? = null
    private val binding get() = _binding
    private val listView get() = binding?.listView
    /**
     * Both are assigned in onViewCreated; reading loadingMessageText or placeholderPreset before
     * then throws UninitializedPropertyAccessException.
     */
    private lateinit var loadingFragment: LoadingFragment
    private lateinit var placeholderFragment: PlaceholderFragment

    /**
     * Items supplied while no adapter exists; setAdapter consumes them and resets this to null.
     */
    private var deferredItems: List<ItemViewModel>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentItemListBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listView?.setDragEnabled(false)
        listView?.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                // Fires on every scroll state change (touch scroll, fling and idle), not only when
                // the list settles.
                onListDragListener?.invoke()
            }

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}
        })
        binding?.endReorderButton?.setOnClickListener { endReorder() }

        // look up the nested "Loading Fragment" & "Placeholder Fragment"
        loadingFragment = childFragmentByTag("loadingFragment") as LoadingFragment
        placeholderFragment = childFragmentByTag("placeholderFragment") as PlaceholderFragment
        loadingFragment.setVisible(false)
        placeholderFragment.setVisible(false)

        // create and set adapter
        setAdapter()
    }

    private var adapter: ItemListFragment.Adapter? = null
    private fun setAdapter() {
        // Without a context no adapter is created, and items stay in deferredItems.
        val context = this.context ?: return
        val adapter = ItemListFragment.Adapter(context).apply {
            isTypeIconVisible = this@ItemListFragment.isTypeIconVisible
            isAreaIconVisible = this@ItemListFragment.isAreaIconVisible
            onDataSetChangedListener = { updateState() }
            onItemMenuClickListener = this@ItemListFragment.onItemMenuClickListener
            // Moves deferred items into the adapter, then clears them so the items getter reads
            // the adapter from now on.
            addAll(this@ItemListFragment.deferredItems ?: emptyList())
            this@ItemListFragment.deferredItems = null
        }
        listView?.apply {
            this.adapter = adapter
            setOnItemClickListener(itemClickListener)
            setOnItemLongClickListener { parent, view, position, id ->
                val dragListView = parent as DragSortListView
                val itemView = view as ItemView
                // The list position counts header views, so they are subtracted to get the adapter
                // index.
                val viewModel = this@ItemListFragment.adapter?.getItem(position - dragListView.headerViewsCount).also {
                    it ?: return@setOnItemLongClickListener true
                }
                // A long press opens the same menu as the row's more button, anchored to that
                // button.
                onItemMenuClickListener?.also {
                    it(viewModel!!, itemView.binding.moreMenuButton!!)
                }
                true
            }
        }
        // The field is set only after the list is wired, so the updateState call below already
        // sees the new adapter.
        this.adapter = adapter
        updateState()
    }

    // header views added to the list; their height offsets the placeholder
    private val headerViews = mutableSetOf<View>()
    /**
     * Prefers the adapter's contents and falls back to the deferred list while no adapter exists.
     */
    val items: List<ItemViewModel> get() =
        adapter?.items ?: this.deferredItems ?: emptyList()
    /**
     * With no adapter this reports empty even when deferredItems holds items.
     */
    fun isEmpty(): Boolean = adapter?.isEmpty() ?: true
    fun isNotEmpty(): Boolean = !isEmpty()

    /**
     * clear() returns Unit, so the also block sees null only when no adapter exists; the list is
     * then stored as deferred, replacing any earlier one.
     */
    fun replaceItemsTo(newValue: List<ItemViewModel>) {
        adapter?.clear().also { adapter -> adapter ?: run {
            deferredItems = newValue
            return
        }}
        adapter!!.addAll(newValue)
        updateState()
    }

    /**
     * Only existing items equal to an incoming one are updated: their temporary values are
     * cleared, then the new data is merged in. Incoming items with no match are dropped, so old
     * [A, B] merged with [B', C] stays [A, B].
     */
    fun mergeItemsWith(newValue: List<ItemViewModel>) {
        if (newValue.isEmpty()) return
        val items = adapter?.items?.toMutableList()
            ?: (this.deferredItems?.toMutableList()
                ?: mutableListOf())
        for (newItem in newValue) {
            for (oldItem in items.filter { it == newItem }) {
                oldItem.raw.clearTemporaryValues()
                oldItem.raw.merge(newItem.raw)
            }
        }
        replaceItemsTo(items)
    }

    /**
     * Temporary values are cleared first for every existing item found in newValue, then matches
     * are merged and unmatched items are appended. Example: old [A, B] with new [B', C] gives [A,
     * B merged with B', C].
     */
    fun mergeOrAddItemsWith(newValue: List<ItemViewModel>) {
        if (newValue.isEmpty()) return
        val items = adapter?.items?.toMutableList()
            ?: (this.deferredItems?.toMutableList()
                ?: mutableListOf())
        items.forEach { item ->
            if (newValue.contains(item)) { item.raw.clearTemporaryValues() }
        }
        for (newItem in newValue) {
            val matchedItems = items.filter { it == newItem }
            if (matchedItems.isEmpty()) { items.add(newItem); continue }
            for (oldItem in matchedItems) { oldItem.raw.merge(newItem.raw) }
        }
        replaceItemsTo(items)
    }

    fun clearItems() {
        adapter?.clear()
        this.deferredItems = null
        updateState()
    }

    /**
     * The stored value is ignored; each read recomputes the sum of the headers' measuredHeight,
     * which is 0 until they have been measured.
     */
    private var headerViewsHeight = 0
        get() {
            field = 0
            headerViews.forEach { field += it.measuredHeight }
            return field
        }

    /**
     * Added as non-selectable headers; the set is kept so their heights can offset the
     * placeholder.
     */
    fun addHeaderView(view: View) {
        this.listView?.addHeaderView(view, null, false)
        this.headerViews.add(view)
        // run updateState() on a later main-loop pass so the header view can be measured
        Handler(Looper.getMainLooper()).post { updateState() }
    }

    fun removeHeaderView(view: View) {
        this.listView?.removeHeaderView(view)
        this.headerViews.remove(view)
        updateState()
    }

    /**
     * Resource id 0 is never inflated, because getView builds ItemView rows itself.
     */
    class Adapter(context: Context) : ArrayAdapter<ItemViewModel>(context, 0) {
        /**
         * Coalesces notifications: while a posted callback is pending, further calls schedule
         * none, so clear() plus addAll() in one pass yield a single listener call.
         */
        private var isCallDataSetChangedBlockRequired = false

        var onDataSetChangedListener: ((Adapter) -> Unit)? = null
        /**
         * Each of these setters rebinds the visible rows so the new value takes effect at once.
         */
        var onItemMenuClickListener: ((ItemViewModel, View) -> Unit)? = null
            set(value) { field = value; notifyDataSetChanged() }
        var isTypeIconVisible: Boolean = true
            set(value) { field = value; notifyDataSetChanged() }
        var isAreaIconVisible: Boolean = true
            set(value) { field = value; notifyDataSetChanged() }

        /**
         * Returns a copy of the current contents, so callers can mutate it without touching the
         * adapter.
         */
        val items get(): List<ItemViewModel> =
            (0 until count).mapNotNull { position -> getItem(position) }

        override fun notifyDataSetChanged() {
            super.notifyDataSetChanged()
            onDataSetChangedListener
                ?.takeIf { !isCallDataSetChangedBlockRequired }
                ?.also { listener ->
                    isCallDataSetChangedBlockRequired = true
                    // The no-argument Handler uses the calling thread's looper, so this must run
                    // on a looper thread; the listener runs after the current batch of changes.
                    Handler().post { listener(this); isCallDataSetChangedBlockRequired = false }
                }
        }

        override fun getView(position: Int, newView: View?, parent: ViewGroup): View {
            // Recycles the convert view only when it is already an ItemView.
            val itemView = newView as? ItemView ?: ItemView(context)
            itemView.item = getItem(position)
            itemView.isTypeIconVisible = isTypeIconVisible
            itemView.isAreaIconVisible = isAreaIconVisible
            itemView.onItemMenuClickListener = onItemMenuClickListener
            // Rows follow the list's drag state, which is why the reorder methods notify the
            // adapter to rebind.
            itemView.isDragEnabled = (parent as? DragSortListView)?.isDragEnabled ?: false
            itemView.layoutParams = AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT,
            )
            return itemView
        }
    }

    var loading = false
        set(value) {
            field = value
            // Every assignment refreshes the loading and placeholder pages.
            updateState()
        }

    var loadingMessageText: CharSequence
        get() = loadingFragment.messageText
        set(value) { loadingFragment.messageText = value }
    var placeholderPreset: PlaceholderFragment.Preset?
        get() = placeholderFragment.preset
        set(value) { placeholderFragment.preset = value }

    /**
     * Loading visibility changes immediately, while the placeholder is decided on a later pass,
     * after pending adapter changes and layout, so isEmpty and header heights are current.
     */
    override fun updateState() {
        if (!isViewCreated) return
        val listView = this.listView ?: return

        // hide end reorderButton if isDragEnabled is false
        binding?.endReorderButton?.isVisible = listView.isDragEnabled

        // show loading page if loading is enabled, otherwise show placeholder page if contents are empty
        loadingFragment.setVisible(this.loading)
        Handler().post {
            val placeholderVisible = !this.loading && isEmpty()
            placeholderFragment.setVisible(placeholderVisible)
            // always place placeholder to under header views if exists
            placeholderFragment.view?.setTopMargin(this.headerViewsHeight)
        }
    }

    /**
     * Rebinds rows and re-evaluates the loading and placeholder state.
     */
    fun notifyDataSetChanged() {
        adapter?.notifyDataSetChanged()
        updateState()
    }

    /**
     * With no comparator, rows use ItemViewModel's own compareTo ordering.
     */
    fun sort(comparator: Comparator<ItemViewModel>? = null) {
        adapter?.sort { o1, o2 ->
            comparator?.compare(o1, o2) ?: o1.compareTo(o2)
        }
    }

    /**
     * Only drop is forwarded; nothing here moves adapter items, so onReordered alone sees the from
     * and to positions.
     */
    fun beginReorder(onReordered: ((from: Int, to: Int) -> Unit)?) {
        listView?.also {
            it.setDragEnabled(true)
            it.setDragSortListener(object : DragSortListView.DragSortListener {
                override fun drop(from: Int, to: Int) { onReordered?.invoke(from, to) }
                override fun drag(from: Int, to: Int) = Unit
                override fun remove(position: Int) = Unit
            })
            notifyDataSetChanged()
            updateState()
        }
    }

    fun endReorder() {
        listView?.also {
            it.setDragEnabled(false)
            // Removing the listener means no further drops reach the earlier onReordered.
            it.setDragSortListener(null)
            adapter?.notifyDataSetChanged()
            updateState()
        }
    }

    var isTypeIconVisible: Boolean = true
        set(value) { field = value; adapter?.isTypeIconVisible = value }
    var isAreaIconVisible: Boolean = true
        set(value) { field = value; adapter?.isAreaIconVisible = value }
    var referrerItem: BaseInfo? = null

    enum class ItemClickAction {
        START_ACTIVITY_OR_REFRESH_ARRIVAL_INFO, REFRESH_ARRIVAL_INFO, CUSTOM
    }
    var itemClickAction = ItemClickAction.START_ACTIVITY_OR_REFRESH_ARRIVAL_INFO
    private val itemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // A negative index means a header was tapped, which is ignored.
            val position = position - (parent as ListView).headerViewsCount
            if (position < 0) return
            val adapter = this@ItemListFragment.adapter
            val item = adapter?.getItem(position) ?: return

            // The completion callback notifies the adapter only if the item is still listed, since
            // the list may have been replaced while loading.
            fun forceRefreshArrivalInfo() = ArrivalInfoLoading.loadArrivalInfo(loadingStore, item, {
                if (this@ItemListFragment.adapter?.items?.contains(item) == true) {
                    this@ItemListFragment.adapter?.notifyDataSetChanged()
                }
            })

            when (itemClickAction) {
                ItemClickAction.START_ACTIVITY_OR_REFRESH_ARRIVAL_INFO -> {
                    KoreaBusApplication.startActivityFor(item.raw, referrerItem, this@ItemListFragment.context)
                        .also { start -> if (!start) {
                            forceRefreshArrivalInfo()
                        }}
                }
                ItemClickAction.REFRESH_ARRIVAL_INFO -> forceRefreshArrivalInfo()
                ItemClickAction.CUSTOM -> onItemClickListener?.invoke(item)
            }
        }
    }

    var onListDragListener: (() -> Unit)? = null

    /**
     * Setting a listener switches taps to CUSTOM, and clearing it restores the default action;
     * assigning itemClickAction afterwards overrides this.
     */
    var onItemClickListener: ((ItemViewModel) -> Unit)? = null
        set(value) {
            field = value
            itemClickAction = if (value != null) ItemClickAction.CUSTOM else ItemClickAction.START_ACTIVITY_OR_REFRESH_ARRIVAL_INFO
        }

    var onItemMenuClickListener: ((ItemViewModel, View) -> Unit)? = null
        set(value) {
            field = value
            adapter?.onItemMenuClickListener = value
        }

    //region scroll with listView
    fun scrollToTop() {
        listView?.setSelection(0)
    }

    fun scrollToHighlightedIfNotVisible() {
        val listView = this.listView ?: return
        // Converts the adapter index into a list position by adding headerViewsCount; with no
        // highlighted item the list scrolls to the top.
        val highlightIndex = items.indexOfFirst(ItemViewModel::isHighlighted).takeIf { it >= 0 }
            ?.plus(listView.headerViewsCount)
            ?: return listView.smoothScrollToPosition(0)
        // First and last visible positions include header rows, matching the offset index.
        if (highlightIndex in listView.firstVisiblePosition..listView.lastVisiblePosition) return
        listView.smoothScrollToPosition(highlightIndex)
    }

    fun smoothScrollTo(item: BaseInfo, offset: Int = 0) {
        val items = adapter?.items ?: return
        // Matches by equality of the raw BaseInfo and scrolls over 300 ms, with the list position
        // offset by header count.
        val index = items.indexOfFirst { it.raw == item }.takeIf { it >= 0 } ?: return
        listView?.smoothScrollToPositionFromTop(index + (listView?.headerViewsCount ?: 0), offset, 300)
    }
    //endregion
}
