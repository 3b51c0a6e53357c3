/*
 * Shows history and bookmarks as two pages of a ViewPager and keeps both lists in step with
 * BookmarkManager. One observer is registered in onCreate for the history, bookmark and
 * selected-filter keys, and removed in onDestroy. Each change refills the affected page and then
 * refreshes the empty-list placeholders through updateState. onViewCreated builds a fresh
 * PagerAdapter, wires each list's menu once its own view exists, makes the filter fragment's view
 * the bookmark list header, and restores the last tab. Popup menus send delete, rename, reorder
 * and arrival actions to BookmarkManager, KoreaBusApplication or the adapter.
 */
package net.velrotor.android.koreabus.activity

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import kotlin.math.max

import net.velrotor.android.incheonBus.R
import net.velrotor.android.incheonBus.databinding.FragmentHistoryBookmarkBinding
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.manager.BookmarkFilterType
import net.velrotor.android.koreabus.manager.BookmarkManager
import net.velrotor.android.koreabus.manager.Configuration
import net.velrotor.android.koreabus.model.MenuItem
import net.velrotor.android.koreabus.model.showPopupMenu
import net.velrotor.koreabusappcore.model.BaseInfo
import net.velrotor.koreabusappcore.model.BusStopRouteArrival

class HistoryBookmarkFragment : SuperFragment() {
    private var _binding: FragmentHistoryBookmarkBinding? = null

    /**
     * Throws if read outside the span from onCreateView to onDestroyView, because _binding is null
     * there.
     */
    private val binding get() = _binding!!

    /**
     * Created once per fragment instance, so it outlives view recreation; its view becomes the
     * bookmark list header.
     */
    private val bookmarkFilterFragment = BookmarkFilterFragment()

    /**
     * Serves all three keys registered in onCreate. It reads pagerAdapter, so a change that
     * arrives before onViewCreated has assigned it would throw.
     */
    private val historyBookmarkObserver = object : Configuration.Observer {
        override fun configurationChanged(key: Configuration.Key) {
            when (key) {
                Configuration.Key.HISTORY -> {
                    pagerAdapter.historyFragment.replaceItemsTo(BookmarkManager.itemsFor(Configuration.Key.HISTORY).map { it.viewModel })
                }

                Configuration.Key.BOOKMARK,
                Configuration.Key.SELECTED_BOOKMARK_FILTER_TYPE -> {
                    // Clears temporary values on every bookmark item, including items the new
                    // filter hides, before the filtered list is rebuilt.
                    BookmarkManager.itemsFor(Configuration.Key.BOOKMARK).forEach { it.clearTemporaryValues() }

                    val type = BookmarkFilterType.selectedType
                    pagerAdapter.bookmarkFragment.replaceItemsTo(BookmarkManager.filteredItemsBy(type).map { it.viewModel })
                }

                else -> {}
            }

            // Runs for every key, including those that fall into the empty else branch.
            updateState()
        }
    }

    /**
     * Assigned in onViewCreated. The observer, menus and lifecycle callbacks all read it, so they
     * need that call to have run.
     */
    lateinit var pagerAdapter: PagerAdapter

    /**
     * The history menu offers only Delete.
     */
    private val historyItemMenuClickListener = { item: ItemViewModel, button: View ->
        val historyItem = item.raw
        showPopupMenu(button.context, button, listOf(MenuItem.DELETE)) {
            when (it) {
                MenuItem.DELETE.id -> BookmarkManager.delete(Configuration.Key.HISTORY, historyItem)
            }

            // Returns true for any id, so every click counts as handled.
            true
        }
    }

    /**
     * Any bookmark gets Rename, Delete and Reorder. For an arrival, three entries are inserted at
     * 0, 1 and 2, giving bus stop info, route info, notification, rename, delete, reorder.
     */
    private val bookmarkItemMenuClickListener = { item: ItemViewModel, button: View ->
        val bookmarkItem = item.raw
        val menuItems = mutableListOf(MenuItem.RENAME, MenuItem.DELETE, MenuItem.REORDER)
        var busStop: BaseInfo? = null
        var route: BaseInfo? = null
        // Arrival items additionally offer navigation and notification entries
        val arrival = (bookmarkItem as? BusStopRouteArrival)?.apply {
            menuItems.add(0, MenuItem.START_BUS_STOP_INFO_ACTIVITY)
            menuItems.add(1, MenuItem.START_ROUTE_INFO_ACTIVITY)
            menuItems.add(2, MenuItem.ADD_ARRIVAL_INFO_TO_NOTIFICATION_BAR)
            busStop = this.busStop
            route = this.route
        }
        showPopupMenu(button.context, button, menuItems) { id ->
            when (id) {
                MenuItem.START_BUS_STOP_INFO_ACTIVITY.id -> {
                    // The !! operators rely on busStop and route having been copied from an
                    // arrival, which is the only case that offers this entry. Without an activity
                    // the handler returns false, meaning unhandled.
                    activity?.let { KoreaBusApplication.startActivityFor(busStop!!, route!!, it) } ?: return@showPopupMenu false
                }

                MenuItem.START_ROUTE_INFO_ACTIVITY.id -> {
                    // Same call as the bus stop entry, with the arguments in route, bus stop
                    // order.
                    activity?.let { KoreaBusApplication.startActivityFor(route!!, busStop!!, it) } ?: return@showPopupMenu false
                }

                MenuItem.ADD_ARRIVAL_INFO_TO_NOTIFICATION_BAR.id -> {
                    // activity is passed even when null; arrival is non-null because only arrivals
                    // get this entry.
                    KoreaBusApplication.addArrivalInfoToNotificationBar(activity, arrival!!)
                }

                MenuItem.RENAME.id -> {
                    pagerAdapter.showDialogToRenameBookmark(bookmarkItem)
                }

                MenuItem.DELETE.id -> {
                    BookmarkManager.delete(Configuration.Key.BOOKMARK, bookmarkItem)
                }

                MenuItem.REORDER.id -> {
                    // Indices from the reorder are moved together with the selected filter type,
                    // so they count positions in the filtered list.
                    pagerAdapter.bookmarkFragment.beginReorder { fromIndex, toIndex ->
                        BookmarkManager.move(Configuration.Key.BOOKMARK, fromIndex, toIndex, BookmarkFilterType.selectedType)
                    }
                }
            }

            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered here rather than with the view, so list data keeps updating while the view is
        // destroyed and recreated.
        Configuration.addObserver(Configuration.Key.HISTORY, historyBookmarkObserver)
        Configuration.addObserver(Configuration.Key.BOOKMARK, historyBookmarkObserver)
        Configuration.addObserver(Configuration.Key.SELECTED_BOOKMARK_FILTER_TYPE, historyBookmarkObserver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentHistoryBookmarkBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pagerAdapter = PagerAdapter(childFragmentManager)

        binding.viewPager.adapter = pagerAdapter
        // The adapter also listens for page changes, to save the tab index and end reordering.
        binding.viewPager.addOnPageChangeListener(pagerAdapter)
        binding.tabLayout.setupWithViewPager(binding.viewPager)

        // When the view is recreated, the instance may already be added; adding it again under the
        // same tag is skipped.
        if (!bookmarkFilterFragment.isAdded) {
            childFragmentManager.beginTransaction().add(bookmarkFilterFragment, "bookmarkFilterFragment").commit()
        }

        // Child list views can be created after this one, so wiring waits for each list's own
        // view-created callback.
        pagerAdapter.let { adapter ->
            adapter.historyFragment.onViewCreatedListener = {
                adapter.historyFragment.onItemMenuClickListener = historyItemMenuClickListener

                updateState()
            }

            adapter.bookmarkFragment.onViewCreatedListener = {
                adapter.bookmarkFragment.addHeaderView(checkNotNull(bookmarkFilterFragment.view) { "bookmarkFilterFragment view is not created." })
                adapter.bookmarkFragment.onItemMenuClickListener = bookmarkItemMenuClickListener

                updateState()
            }
        }

        setInitialTabIndex()
    }

    override fun onResume() {
        super.onResume()

        // Starts the deferred retry loop that re-sets the adapter until the bookmark page has a
        // view.
        resetPagerAdapterIfRequired()

        // Clears temporary values on every shown bookmark and redraws, so the list resumes without
        // them.
        pagerAdapter.bookmarkFragment.items.forEach { it.raw.clearTemporaryValues() }
        pagerAdapter.bookmarkFragment.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()

        // Leaving the screen always ends any reorder in progress.
        pagerAdapter.endReorder()
    }

    override fun onDestroy() {
        super.onDestroy()

        Configuration.removeObserver(observer = historyBookmarkObserver)
    }

    // Keeps re-setting the adapter until the bookmark page has a view
    private fun resetPagerAdapterIfRequired() {
        // Posting defers the check until the current layout pass has run. Reassigning the same
        // adapter makes the ViewPager rebuild its pages, and the check re-posts until the bookmark
        // page has a view. While hidden it stops: a hidden ViewPager makes its pages at its first layout.
        Handler().post {
            if (pagerAdapter.bookmarkFragment.view == null && isVisible) {
                binding.viewPager.adapter = pagerAdapter
                resetPagerAdapterIfRequired()
            }
        }
    }

    private fun setInitialTabIndex() {
        // Picks the first page that has items. Empty history with bookmarks gives 1; both empty
        // gives 0.
        val defaultTabIndex = pagerAdapter.fragments.withIndex().find { it.value.items.isNotEmpty() }.run { this?.index ?: 0 }

        val savedIndex = Configuration.Key.SELECTED_MAIN_TAB_INDEX.run {
            val defaults = KoreaBusApplication.context.getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE)
            // Reads the same preference that onPageSelected writes, defaulting to 0.
            defaults.getInt(string, 0)
        }
        // The saved index wins only if that page exists and has items. A saved 1 with no bookmarks
        // falls back to the default; a saved 5 yields null from getOrNull and also falls back.
        val index = if (pagerAdapter.fragments.getOrNull(savedIndex)?.items.isNullOrEmpty()) defaultTabIndex else savedIndex

        binding.viewPager.currentItem = index
    }

    fun setBookmarkSelected() {
        // indexOfFirst returns -1 if the page is absent, which max clamps to 0; with the current
        // array it yields 1.
        binding.viewPager.currentItem = max(0, pagerAdapter.fragments.indexOfFirst { it == pagerAdapter.bookmarkFragment })

        updateState()
    }

    /**
     * Sets placeholders only on pages whose view exists. With ALL, the bookmark page shows the
     * plain empty preset; any other filter uses the filtered preset, with the filter's title set
     * as its argument.
     */
    override fun updateState() {
        with(pagerAdapter.historyFragment) {
            if (isViewCreated) {
                placeholderPreset = PlaceholderFragment.Preset.NO_HISTORY
            }
        }.let {
            with(pagerAdapter.bookmarkFragment) {
                if (isViewCreated) {
                    with(BookmarkFilterType.selectedType) {
                        when (this) {
                            BookmarkFilterType.ALL -> PlaceholderFragment.Preset.NO_BOOKMARK_ITEM
                            else -> PlaceholderFragment.Preset.NO_FILTERED_BOOKMARK_ITEM.also { it.argument = title }
                        }
                    }.let { placeholderPreset = it }
                }
            }
        }
    }

    class PagerAdapter(
        fragmentManager: FragmentManager
    ) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT), ViewPager.OnPageChangeListener {
        val historyFragment = ItemListFragment(KoreaBusApplication.context.getString(R.string.history))
        val bookmarkFragment = ItemListFragment(KoreaBusApplication.context.getString(R.string.bookmark))

        /**
         * Array order fixes the positions (history 0, bookmark 1) that the saved tab index and
         * setBookmarkSelected rely on.
         */
        var fragments = arrayOf(historyFragment, bookmarkFragment)

        init {
            // A new adapter starts with current data, because both lists are filled as it is
            // built.
            historyFragment.replaceItemsTo(BookmarkManager.itemsFor(Configuration.Key.HISTORY).map { it.viewModel })
            bookmarkFragment.replaceItemsTo(BookmarkManager.filteredItemsBy(BookmarkFilterType.selectedType).map { it.viewModel })
        }

        override fun getCount() = fragments.size

        override fun getItem(position: Int) = fragments[position]

        override fun getPageTitle(position: Int) = fragments[position].title

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageScrollStateChanged(state: Int) {}

        override fun onPageSelected(position: Int) {
            // Saves the new position, then notifies observers of the tab-index key.
            Configuration.Key.SELECTED_MAIN_TAB_INDEX.run {
                val editor = KoreaBusApplication.instance.getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE).edit()
                editor.putInt(string, position)
                editor.apply()
                Configuration.notifyConfigurationChanged(this)
            }

            // Leaving the bookmark page clears its items' temporary values; arriving on it redraws
            // the list.
            if (fragments[position] != bookmarkFragment) {
                bookmarkFragment.items.forEach { it.raw.clearTemporaryValues() }
            } else {
                bookmarkFragment.notifyDataSetChanged()
            }

            // Any page change ends reordering.
            endReorder()
        }

        fun showDialogToRenameBookmark(item: BaseInfo) {
            // Nothing is shown when the bookmark page has no activity.
            bookmarkFragment.activity?.let {
                val title = it.getString(R.string.rename)
                val message = it.getString(R.string.input_name_to_bookmark)
                val hint = item.title
                val defaultText = item.bookmarkName

                it.showSingleEditTextAlert(title, message, hint, defaultText) {
                    // Empty input falls back to the item's title. Clearing the field stores the
                    // title as bookmarkName; "Home" is stored as typed.
                    with(it.toString()) { if (isEmpty()) item.title else this }.also {
                        item.bookmarkName = it

                        BookmarkManager.renameBookmark(item)
                    }
                }
            }
        }

        /**
         * Shared by onPause and onPageSelected.
         */
        fun endReorder() {
            bookmarkFragment.endReorder()
        }
    }
}
