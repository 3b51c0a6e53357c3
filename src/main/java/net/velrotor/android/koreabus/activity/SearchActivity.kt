/*
 * Implements a search screen that looks up bus stops and routes as the user types, then shows the
 * merged results in itemListFragment. Each keyword change is combined with the filter type and
 * area codes into a Parameter, and a timer runs the search after a short delay. The field
 * searching holds the Parameter last accepted; the delayed task and the completion callback check
 * it so that outdated work is dropped. Values passed in the intent override the configured area
 * and filter type for this screen only. A change to the filter type, or to the selected areas on
 * return to the screen, re-runs the current keyword.
 */
package net.velrotor.android.koreabus.activity

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.velrotor.android.incheonBus.R
import net.velrotor.android.incheonBus.databinding.ActivitySearchBinding
import net.velrotor.android.koreabus.Action
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.manager.Configuration
import net.velrotor.android.koreabus.manager.DatabaseManager
import net.velrotor.android.koreabus.manager.SearchFilterType
import net.velrotor.android.koreabus.utility.Loading
import net.velrotor.android.koreabus.utility.childFragmentByTag
import net.velrotor.android.koreabus.utility.isVisible

class SearchActivity : SuperActivity() {

    private lateinit var binding: ActivitySearchBinding
    /**
     * Parameter of the current non-empty search, or null when the keyword is empty; it drives
     * duplicate skipping, stale-result checks and the choice of placeholder.
     */
    private var searching: Parameter? = null
    private var instantSelectedAreaCode: Int? = null
    private var instantFilterType: SearchFilterType? = null
    private var instantKeyword: String? = null
    /**
     * Snapshot compared in onResume, so a change made on the area select screen is noticed when
     * the user comes back.
     */
    private var lastKnownSelectedAreaCodes = Configuration.selectedAreaCodes
    private var searchTimer: Timer? = null

    lateinit var itemListFragment: ItemListFragment
    lateinit var selectedAreasFragment: SelectedAreasFragment

    private val keywordWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // Every edit searches with the whole text; repeated identical input is filtered out by the
        // Parameter equality check in search.
        override fun afterTextChanged(s: Editable?) { s?.let { search(it.toString()) } }
    }

    private val configurationObserver = object : Configuration.Observer {
        override fun configurationChanged(key: Configuration.Key) {
            when (key) {
                Configuration.Key.SELECTED_SEARCH_FILTER_TYPE -> {
                    research()
                }
                else -> {}
            }
        }
    }

    /**
     * Data class equality compares all three fields, so the same keyword with different areas or
     * filter counts as a new search.
     */
    private data class Parameter(
            val keyword: String,
            val filterType: SearchFilterType,
            val areaCodes: List<Int>
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        itemListFragment = childFragmentByTag("itemListFragment") as ItemListFragment
        selectedAreasFragment = childFragmentByTag("selectedAreasFragment") as SelectedAreasFragment
        selectedAreasFragment.isButtonToDeselect = false

        with(binding) {
            editText.addTextChangedListener(keywordWatcher)
            editText.requestFocus()
            areaSelectButton.setOnClickListener {
                KoreaBusApplication.startActivity(Action.AREA_SELECT, context = this@SearchActivity)
            }
            filterTypeButton.setOnClickListener {
                showFilterTypeDialog()
            }
        }

        updateState()
        Configuration.addObserver(Configuration.Key.SELECTED_SEARCH_FILTER_TYPE, configurationObserver)
        /**
         * Runs after the text watcher is attached, so setText here already triggers a search; the
         * posted call runs later and returns early if the Parameter is unchanged.
         */
        processIntent()
    }

    override fun onResume() {
        super.onResume()

        Configuration.selectedAreaCodes.let {
            if (lastKnownSelectedAreaCodes != it) {
                // research rebuilds the Parameter from the stored keyword, so the new
                // Configuration.selectedAreaCodes are used unless an instant area code fixes the
                // list.
                research()
                lastKnownSelectedAreaCodes = it
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        Configuration.removeObserver(observer = configurationObserver)
        // Cancelling the timer discards a pending delayed search so it cannot touch the fragments
        // after destruction.
        searchTimer?.cancel()
    }

    private fun setInstantSelectedAreaCode(value: Int?) {
        instantSelectedAreaCode = value

        // While an area is fixed by the intent, the area selection button is hidden.
        binding.areaSelectButton.isVisible = value == null
        selectedAreasFragment.instantSelectedAreaCode = value
    }

    private fun setInstantFilterType(value: SearchFilterType?) {
        instantFilterType = value
        updateState()
    }

    private fun processIntent() {
        if (intent.hasExtra("AREA_CODE")) {
            val areaCode = intent.getIntExtra("AREA_CODE", 0)
            setInstantSelectedAreaCode(areaCode)
        }
        if (intent.hasExtra("SEARCH_FILTER_TYPE")) {
            val code = intent.getIntExtra("SEARCH_FILTER_TYPE", 0)
            // first throws if no SearchFilterType has the given code.
            val filterType = SearchFilterType.types.first { it.code == code }
            setInstantFilterType(filterType)
        }
        if (intent.hasExtra("KEYWORD")) {
            instantKeyword = intent.getStringExtra("KEYWORD")
            instantKeyword?.let {
                binding.editText.setText(it)
                Handler().post { search(it) }
            }
        }
    }

    private fun showFilterTypeDialog() {
        // The dialog is suppressed when the intent fixed the filter type, because the stored
        // setting would not affect the search here.
        if (instantFilterType != null) {
            return
        }
        AlertDialog.Builder(this).apply {
            setSingleChoiceItems(SearchFilterType.strings, SearchFilterType.getSelectedIndex()) { di, i ->
                val type = SearchFilterType.types[i]
                val key = Configuration.Key.SELECTED_SEARCH_FILTER_TYPE
                KoreaBusApplication.instance
                        .getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE)
                        .edit()
                        .apply { putInt(key.string, type.code) }
                        .apply()
                // Notifying triggers configurationObserver, which re-runs the current keyword with
                // the newly stored type; updateState then refreshes the button title.
                Configuration.notifyConfigurationChanged(key)
                updateState()
                di.dismiss()
            }
            setNeutralButton(android.R.string.cancel, null)
        }.show()
    }

    override fun updateState() {
        binding.filterTypeButton.text = (instantFilterType ?: SearchFilterType.getSelectedType()).title
        if (this.searching == null) itemListFragment.placeholderPreset = PlaceholderFragment.Preset.SEARCH_INFO
        else itemListFragment.placeholderPreset = PlaceholderFragment.Preset.NO_SEARCH_RESULT
    }

    private fun search(keyword: String) {
        val filterType = instantFilterType ?: SearchFilterType.getSelectedType()
        // A single instant area code replaces the whole configured list, e.g. code 5 gives
        // listOf(5).
        val areaCodes = instantSelectedAreaCode?.let { listOf(it) } ?: Configuration.selectedAreaCodes
        search(Parameter(keyword, filterType, areaCodes))
    }

    private fun search(parameter: Parameter, millisecForDelay: Long = 300) {
        // An identical Parameter is ignored; any other one interrupts all three named loadings of
        // the previous search before starting anew.
        if (this.searching == parameter) {
            return
        } else {
            interruptLoading("WaitingForSearchComplete")
            interruptLoading("SearchBusStops")
            interruptLoading("SearchRoutes")
        }

        val keyword = parameter.keyword
        val filterType = parameter.filterType
        val areaCodes = parameter.areaCodes

        // Empty input resets the list at once without waiting for the timer; a still-pending task
        // then returns early because searching is null.
        if (keyword.isEmpty()) {
            itemListFragment.loading = false
            itemListFragment.clearItems()
            this.searching = null
            updateState()
            return
        }

        this.searching = parameter

        itemListFragment.loading = true
        itemListFragment.loadingMessageText = getString(R.string.searching)

        val task = object : TimerTask() {
            override fun run() {
                if (searching != parameter) return // 그 사이에 검색 조건이 바뀌었으면 이전 검색은 건너뛴다
                // The latch count equals the number of sub-searches started below: two for ALL,
                // one for either single type.
                val countDown = when (filterType) {
                    SearchFilterType.ALL -> 2
                    SearchFilterType.BUS_STOP -> 1
                    SearchFilterType.ROUTE -> 1
                }
                val databaseManager = DatabaseManager.instance ?: return
                // Synchronized because the bus stop and route searches may append from different
                // threads.
                val items = java.util.Collections.synchronizedList(ArrayList<DatabaseManager.SearchResultItem>())
                val waitingForSearchComplete = CountDownLatch(countDown)
                // The wait ends when every sub-search has counted down or after five seconds,
                // whichever comes first.
                Loading("WaitingForSearchComplete", { waitingForSearchComplete.await(5, TimeUnit.SECONDS) })
                        .then {
                            // A newer search may have replaced this one while waiting, in which
                            // case its results are discarded.
                            if (searching != parameter) return@then

                            itemListFragment.loading = false
                            itemListFragment.onListDragListener = { hideKeyboard() }
                            // Results from both searches are merged by the natural ordering of
                            // SearchResultItem before being mapped to view models.
                            itemListFragment.replaceItemsTo(items.sorted().map { it.item.viewModel })
                            itemListFragment.scrollToTop()
                            updateState()
                        }
                        .start(loadingStore)
                if (filterType in arrayOf(SearchFilterType.ALL, SearchFilterType.BUS_STOP)) {
                    Loading("SearchBusStops") {
                        items += databaseManager.searchBusStops(keyword, areaCodes)
                        waitingForSearchComplete.countDown()
                    }.start(loadingStore)
                }
                if (filterType in arrayOf(SearchFilterType.ALL, SearchFilterType.ROUTE)) {
                    Loading("SearchRoutes") {
                        items += databaseManager.searchRoutes(keyword, areaCodes)
                        waitingForSearchComplete.countDown()
                    }.start(loadingStore)
                }
            }
        }

        // 타이핑 사이의 간격이 millisecForDelay보다 짧으면 이전 검색이 실행되지 않도록 delay를 먹인다.
        searchTimer?.cancel()
        // Typing "a" then "ab" within 300 ms cancels the first timer, so only the "ab" task runs;
        // the Parameter was already recorded in searching before the delay.
        searchTimer = Timer().apply { schedule(task, millisecForDelay) }
    }

    private fun research() {
        // No-op when nothing is being searched; otherwise the keyword is re-run with the current
        // filter type and areas.
        this.searching?.let { this.search(it.keyword) }
    }
}
