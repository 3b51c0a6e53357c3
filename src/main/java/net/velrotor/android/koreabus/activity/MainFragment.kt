/*
 * Runs the app's start screen. It inflates a view binding, looks up two child fragments by tag and
 * shows one of them depending on whether BookmarkManager reports no entries. A single
 * Configuration observer reruns updateState whenever history, bookmark, notice-version or
 * available-version settings change. Buttons open the search or map screens, a notice dialog, a
 * store page, or a popup menu that clears cache or history and backs up or restores bookmarks
 * behind a storage permission dialog. Results are reported as toasts, and only while an activity
 * is still attached.
 */
package net.velrotor.android.koreabus.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog

import net.velrotor.android.incheonBus.R
import net.velrotor.android.incheonBus.databinding.FragmentMainBinding
import net.velrotor.android.incheonBus.databinding.ViewTextScrollBinding
import net.velrotor.android.koreabus.Action
import net.velrotor.android.koreabus.KoreaBusApplication
import net.velrotor.android.koreabus.manager.BookmarkFilterType
import net.velrotor.android.koreabus.manager.BookmarkManager
import net.velrotor.android.koreabus.manager.Configuration
import net.velrotor.android.koreabus.manager.ExternalStorageManager
import net.velrotor.android.koreabus.manager.LocationManager
import net.velrotor.android.koreabus.model.MenuItem
import net.velrotor.android.koreabus.model.showPopupMenu
import net.velrotor.android.koreabus.utility.childFragmentByTag
import net.velrotor.android.koreabus.utility.setVisible

class MainFragment : SuperFragment() {
    /**
     * [onViewCreated] 이후에만 non-null이 됩니다.
     */
    lateinit var historyBookmarkFragment : HistoryBookmarkFragment
    /**
     * [onViewCreated] 이후에만 non-null이 됩니다.
     */
    lateinit var welcomeFragment: WelcomeFragment

    /**
     * Backing field for binding. It is non-null only from onCreateView until onDestroyView clears
     * it, so the view hierarchy can be released while the fragment object lives on.
     */
    private var _binding: FragmentMainBinding?= null
    /**
     * Throws a NullPointerException if read outside that window, for example from a callback that
     * fires after onDestroyView.
     */
    private val binding: FragmentMainBinding
        get() = _binding!!


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root view to the
        // container itself.
        _binding = FragmentMainBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The observer needs the view, so it goes with it; onViewCreated adds it again.
        Configuration.removeObserver(observer = configurationObserver)
        // Cleared only after the observer is removed, so no configuration change can reach
        // updateState while binding is null.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both children must exist under these exact tags once the view is created. The casts
        // throw if a tag maps to a fragment of another type, and updateState uses both fields.
        historyBookmarkFragment = childFragmentByTag("historyBookmarkFragment") as HistoryBookmarkFragment
        welcomeFragment = childFragmentByTag("welcomeFragment") as WelcomeFragment

        // One observer serves all five keys. onDestroyView removes it from every key in a single call.
        Configuration.addObserver(Configuration.Key.HISTORY, configurationObserver)
        Configuration.addObserver(Configuration.Key.BOOKMARK, configurationObserver)
        Configuration.addObserver(Configuration.Key.CONFIRMED_NOTICE_VERSION, configurationObserver)
        Configuration.addObserver(Configuration.Key.CURRENT_NOTICE_VERSION, configurationObserver)
        Configuration.addObserver(Configuration.Key.AVAILABLE_VERSION_CODE, configurationObserver)

        //------------------------------------------------------------인터페이스 리스너------------------------------------------------------------//
        //region
        binding.searchButton.setOnClickListener {
            // context is passed through as is and may be null if the fragment has already been
            // detached.
            KoreaBusApplication.startActivity(Action.SEARCH, context = context)
        }
        binding.mapButton.setOnClickListener {
            KoreaBusApplication.startActivity(Action.MAP, context = context)
        }
        binding.menuButton.setOnClickListener {
            showMenu()
        }
        binding.nearBusStopsButton.setOnClickListener {
            showNearBusStops()
        }
        binding.noticeButton.setOnClickListener {
            showNotice()
        }
        binding.updateButton.setOnClickListener {
            openPlayStore()
        }
        //endregion
    }

    /**
     * Shows exactly one of the two children: welcomeFragment when BookmarkManager.isEmpty() is
     * true, historyBookmarkFragment otherwise. The update and notice buttons are set to GONE on
     * every call.
     */
    override fun updateState() {
        val isEmpty = BookmarkManager.isEmpty()
        welcomeFragment.setVisible(isEmpty)
        historyBookmarkFragment.setVisible(isEmpty.not())
        binding.updateButton.visibility = View.GONE
        binding.noticeButton.visibility = View.GONE
    }

    /**
     * Held in a property so the same instance is passed to addObserver and removeObserver. A fresh
     * object at each call could not be matched for removal.
     */
    private val configurationObserver = object : Configuration.Observer {
        override fun configurationChanged(key: Configuration.Key) {
            // Any key other than the five listed falls into the empty branch and is ignored.
            when (key) {
                Configuration.Key.HISTORY,
                Configuration.Key.BOOKMARK,
                Configuration.Key.CONFIRMED_NOTICE_VERSION,
                Configuration.Key.CURRENT_NOTICE_VERSION,
                Configuration.Key.AVAILABLE_VERSION_CODE-> {
                    updateState()
                }
                else->{}
            }
        }

    }

    private fun showMenu() {
        // Returns without showing the menu when the fragment has no context.
        val context = context ?: return

        val menuItems = mutableListOf(
            MenuItem.NOTICE,
            MenuItem.REMOVE_ALL_CACHE,
            MenuItem.REMOVE_ALL_HISTORY,
            MenuItem.BACKUP_BOOKMARK_TO_FILE,
            MenuItem.RESTORE_BOOKMARK_FROM_FILE,
        )

        // The handler returns true for every id, including an id that matches no branch.
        showPopupMenu(context, binding.menuButton, menuItems) { menuItemId ->
            when (menuItemId) {
                MenuItem.NOTICE.id -> {
                    showNotice()
                }
                MenuItem.REMOVE_ALL_CACHE.id -> {
                    Configuration.removeAllCache()
                    activity?.let { activity ->
                        activity.toast(getString(R.string.all_cache_removed))
                    }
                }
                MenuItem.REMOVE_ALL_HISTORY.id -> {
                    BookmarkManager.removeAllHistory()
                    activity?.let { activity ->
                        activity.toast(getString(R.string.all_history_removed))
                    }
                }
                MenuItem.BACKUP_BOOKMARK_TO_FILE.id -> {
                    // Backup runs only after the permission dialog reports a grant. A refusal ends
                    // the callback with no message.
                    ExternalStorageManager.showPermissionDialog(activity as SuperActivity) { isGranted ->
                        if(!isGranted) return@showPermissionDialog

                        val result = BookmarkManager.backupBookmarkToFile()
                        // Each of the three BookmarkBackupResult values gets its own toast.
                        // SUCCEED names the bookmark file, FAILED shows a generic error and EMPTY
                        // shows the no-bookmark message.
                        when(result){
                            BookmarkManager.Companion.BookmarkBackupResult.SUCCEED ->{
                                activity?.let { activity ->
                                    activity.toast(
                                        getString(
                                            R.string.backup_bookmark_result_format,
                                            BookmarkManager.getBookmarkFile().name
                                        )
                                    )
                                }
                            }
                            BookmarkManager.Companion.BookmarkBackupResult.FAILED ->{
                                activity?.let { activity ->
                                    activity.toast(getString(R.string.error_occurred))
                                }
                            }
                            BookmarkManager.Companion.BookmarkBackupResult.EMPTY->{
                                activity?.let { activity ->
                                    activity.toast(getString(R.string.no_bookmark))
                                }
                            }
                        }
                    }

                }
                MenuItem.RESTORE_BOOKMARK_FROM_FILE.id -> {
                    // Restore asks for confirmation first, naming the bookmark file, and only then
                    // requests storage permission. Declining either step means
                    // restoreBookmarkFromFile is never called.
                    activity?.let { fragmentActivity ->
                        fragmentActivity.showConfirmDialog(
                            title = getString(R.string.restore_bookmark_from_file),
                            message = getString(R.string.restore_bookmark_from_file_info_message, BookmarkManager.getBookmarkFile().name)
                        ) {
                            ExternalStorageManager.showPermissionDialog(this.activity as SuperActivity) { isGranted ->
                                if(!isGranted) return@showPermissionDialog

                                val result = BookmarkManager.restoreBookmarkFromFile()
                                when(result){
                                    BookmarkManager.Companion.BookmarkRestoreResult.SUCCEED ->{
                                        activity?.let { activity ->
                                            activity.toast(
                                                getString(
                                                    R.string.restore_bookmark_result_format,
                                                    BookmarkManager.getBookmarkFile().name
                                                )
                                            )
                                        }
                                        // The shared filter is reset to ALL before
                                        // setBookmarkSelected runs, so the child is switched to
                                        // bookmarks without a previously chosen filter still in
                                        // place.
                                        BookmarkFilterType.selectedType = BookmarkFilterType.ALL
                                        historyBookmarkFragment.setBookmarkSelected()
                                    }
                                    BookmarkManager.Companion.BookmarkRestoreResult.FAILED ->{
                                        activity?.let { activity ->
                                            activity.toast(getString(R.string.error_occurred))
                                        }
                                    }
                                    // The toast names the file the restore looked for, using the
                                    // same getBookmarkFile name as the confirmation message.
                                    BookmarkManager.Companion.BookmarkRestoreResult.FILE_NOT_EXISTS ->{
                                        activity?.let { activity ->
                                            activity.toast(
                                                getString(
                                                    R.string.restore_bookmark_file_not_found_result_format,
                                                    BookmarkManager.getBookmarkFile().name
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                MenuItem.TEST.id -> {
                    this.startActivity(Intent(Action.Test.string))
                }
            }
            true
        }
    }

    private fun showNearBusStops(){
        // The permission dialog needs a SuperActivity. With any other host, or no host, the button
        // does nothing.
        val activity = activity as? SuperActivity
            ?: return

        LocationManager.showPermissionDialog(activity, true){ isGranted ->
            if(!isGranted) return@showPermissionDialog

            val bundle = Bundle()
            bundle.putBoolean("SHOW_LIST", true)
            // context is read when permission is granted, not when the button is tapped, so it can
            // be null by then.
            KoreaBusApplication.startActivity(Action.MAP, bundle, context = context)
        }
    }

    private fun showNotice(){
        val context = context
            ?: return

        val binding = ViewTextScrollBinding.inflate(LayoutInflater.from(context))
        val preferences = KoreaBusApplication.context
            .getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE)
        // Falls back to the notice_not_found string when no text is stored under the NOTICE key.
        binding.textView.text = preferences.getString(Configuration.Key.NOTICE.string, getString(R.string.notice_not_found))

        AlertDialog.Builder(context)
            .setTitle(R.string.notice)
            .setView(binding.root)
            .setNeutralButton(android.R.string.ok) { _, _ ->
                val confirmedKey = Configuration.Key.CONFIRMED_NOTICE_VERSION
                val currentKey = Configuration.Key.CURRENT_NOTICE_VERSION
                // 현재 공지 버전을 확인한 공지 버전으로 저장
                val currentVersion = KoreaBusApplication.context
                    .getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE)
                    .getInt(currentKey.string, 0)
                // The read above and this write use the same preferences file, named applicationID
                // and opened in private mode.
                val editor = KoreaBusApplication.instance
                    .getSharedPreferences(KoreaBusApplication.applicationID, Context.MODE_PRIVATE)
                    .edit()
                editor.putInt(confirmedKey.string, currentVersion)
                editor.apply()
                // apply writes to disk asynchronously, but the in-memory preferences already hold
                // the new value. Observers notified here, including this fragment's own, which
                // calls updateState, therefore read the confirmed version just saved.
                Configuration.notifyConfigurationChanged(confirmedKey)

            }.show()
    }

    private fun openPlayStore(){
        val applicationID = KoreaBusApplication.applicationID
        try {
            // The market: URI is tried first. When no installed app handles it,
            // ActivityNotFoundException switches to the web URL for the same application id.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${applicationID}")))
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=${applicationID}")
                )
            )
        }
    }
}
