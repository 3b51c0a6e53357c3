/*
 * Hosts the app's main screen: an action bar with four tabs, an options menu, and a rotating
 * banner ad slot. On creation it runs once-per-version cache cleanup, then scans the private "db"
 * directory. If a recent enough database file is found, it checks for a newer bundled version and
 * loads the database on a background thread; otherwise it copies one in behind a blocking progress
 * dialog. Ad networks are tried in the order given by adCodes: advanceAdType picks the next
 * network and switchAdType tears down the other networks' views before showing the chosen one.
 * Lifecycle callbacks pause, resume and destroy whichever ad views and tab controllers exist.
 */
package net.velrotor.android.incheonBus.v3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockMapActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.fsn.cauly.CaulyAdInfo;
import com.fsn.cauly.CaulyAdInfoBuilder;
import com.fsn.cauly.CaulyAdView;
import com.fsn.cauly.CaulyAdViewListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.io.File;
import java.util.Locale;

import net.daum.adam.publisher.AdView;
import net.velrotor.android.incheonBus.AppConstants;
import net.velrotor.android.incheonBus.AppInfo;
import net.velrotor.android.incheonBus.DbInitTask;
import net.velrotor.android.incheonBus.DbInstallerHelper;
import net.velrotor.android.incheonBus.R;
import net.velrotor.android.incheonBus.db.DbHelper;
import net.velrotor.android.util.StringUtil;

public class MainTabNavigation extends SherlockMapActivity {
	Activity activity;
	/** whether the database update is required */
	private boolean updateRequired;
	/** Warning caused by the failure of latest update attempt */
	boolean updateWarning;
	public int defaultTab;
	/**
	 * Holds the selected tab's page object. It is compared by identity with favoritesView,
	 * listController and mapController to decide which page to refresh or resume.
	 */
	Object currentTab;
	public int tabCount;
	private ActionBar.Tab tab;
	/**
	 * Created when the activity is constructed, so it is ready when onCreate attaches it to each
	 * tab. One listener instance serves all four tabs.
	 */
	private ActionBar.TabListener tabListener = new MainTabListener(this);
	public TabPageView favoritesView;
	ListController listController;
	MapTabController mapController;
	public TabPageView secondaryView;

	/** layout holding the advertisement views */
	FrameLayout rootLayout;

	private AdView adamAdView;
	private com.google.android.gms.ads.AdView admobAdView;
	private CaulyAdView caulyAdView;

	ProgressDialog progressDialog;

	private ActivityLifecycleHelper adController;

	/**
	 * Result of indexDbFiles in onCreate. When true, onResume rescans the directory on every
	 * resume.
	 */
	private boolean dbIndexed;

	/** order of advertisement types, e.g. "acg" */
	String adCodes;
	/** [0]: invalid, [1]: ADAM, [2]: Admob (Google Ads), [3]: Cauly */
	int currentAdType;
	private boolean adsPaused = false;

	/**
	 * @param code
	 *            one of "a", "c", "g".
	 * @return 1 for ADAM, 2 for Admob, 3 for Cauly, 0 for other inputs.
	 */
	private int adCodeToType(String code) {
		// The mapping is not alphabetical ("c" is 3, "g" is 2); adTypeToCode and the adType
		// branches in switchAdType must keep the same numbers.
		return "a".equals(code) ? 1 : "c".equals(code) ? 3 : "g".equals(code) ? 2
				: 0;
	}

	/**
	 * @param code
	 *            integer value of "a", "c", "g".
	 * @return "a" for 1, "g" for 2, "c" for 3, [null] for other inputs.
	 */
	private String adTypeToCode(int code) {
		// Inverse of adCodeToType, with the same non-alphabetical numbering. advanceAdType relies
		// on the round trip to find the current code's position in adCodes.
		return code == 1 ? "a" : code == 3 ? "c" : code == 2 ? "g" : null;
	}

	/**
	 * Reports on the UI thread whether the DB has been successfully updated.
	 * 
	 * @param dbInitResult
	 *            true if the DB is successfully updated.
	 * @param appenedMessage
	 *            exception caught if the update is failed (not used).
	 */
	final void showUpdateResult(boolean dbInitResult, Exception appenedMessage) {
		// The update can finish on a worker thread, so the result is posted to the UI thread. The
		// exception argument is not passed on.
		runOnUiThread(new UpdateResultRunnable(this, dbInitResult));
	}

	final void loadDatabaseAsync() {
		// Runs on a plain thread so onCreate is not blocked. The runnable receives this activity
		// to report back.
		new Thread(new DatabaseLoadRunnable(this)).start();
	}

	/**
	 * Discards the currently loaded advertisement views and shows one of the
	 * given type.
	 * 
	 * @param adType
	 *            2 for Google Ads, 1 for ADAM, 3 for Cauly.
	 */
	final void switchAdType(int adType) {
		// Both views are looked up on every call, so rootLayout must already be set before the
		// first switch.
		ViewGroup customAdContainer = (ViewGroup) rootLayout
				.findViewById(R.id.layoutAd);
		TextView loadingAd = (TextView) rootLayout
				.findViewById(R.id.textViewLoadingAd);
		loadingAd.setText("");
		// Each branch first pauses, destroys and detaches the views of the other two networks and
		// nulls their fields. Only the chosen network's view stays in the container.
		if (adType == 3) {
			if (adamAdView != null) {
				adamAdView.pause();
				adamAdView.destroy();
				ViewGroup parentView = (ViewGroup) adamAdView.getParent();
				parentView.removeView(adamAdView);
				adamAdView = null;
			}
			if (admobAdView != null) {
				admobAdView.pause();
				admobAdView.destroy();
				customAdContainer.removeView(admobAdView);
				admobAdView = null;
			}
			CaulyAdInfo adInfo = new CaulyAdInfoBuilder("YOUR_CAULY_APP_CODE")
					.effect("None").build();
			// An existing Cauly view is reused as is. A new one is inserted at index 0, so it sits
			// before the container's other children.
			if (caulyAdView == null) {
				caulyAdView = new CaulyAdView(activity);
				caulyAdView.setAdInfo(adInfo);
				caulyAdView.setAdViewListener(caulyListener);
				caulyAdView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT));
				customAdContainer.addView(caulyAdView, 0);
			}
		} else if (adType == 2) {
			if (adamAdView != null) {
				adamAdView.pause();
				adamAdView.destroy();
				ViewGroup parentView = (ViewGroup) adamAdView.getParent();
				parentView.removeView(adamAdView);
				adamAdView = null;
			}
			if (caulyAdView != null) {
				caulyAdView.pause();
				caulyAdView.destroy();
				ViewGroup parent = (ViewGroup) caulyAdView.getParent();
				parent.removeView(caulyAdView);
				caulyAdView = null;
			}
			// A fresh Admob view is built and loadAd is called on every switch to type 2, whether
			// or not one already exists.
			admobAdView = new com.google.android.gms.ads.AdView(activity);
			admobAdView.setAdSize(AdSize.BANNER);
			admobAdView.setAdUnitId(MainTabNavigation.this
					.getString(R.string.admob_unit_id));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			admobAdView.setLayoutParams(lp);
			customAdContainer.addView(admobAdView);
			admobAdView.setAdListener(new AdmobAdListener(this));
			admobAdView.loadAd(new AdRequest.Builder().build());
		} else if (adType == 1) {
			if (admobAdView != null) {
				admobAdView.pause();
				admobAdView.destroy();
				customAdContainer.removeView(admobAdView);
				admobAdView = null;
			}
			if (caulyAdView != null) {
				caulyAdView.pause();
				caulyAdView.destroy();
				ViewGroup parentView = (ViewGroup) caulyAdView.getParent();
				parentView.removeView(caulyAdView);
				caulyAdView = null;
			}
			// The ADAM view is found by the fixed id 5001 so that one already in the layout is
			// reused. The same id is given to a new view below so later lookups find it.
			adamAdView = (AdView) rootLayout.findViewById(5001);
			if (adamAdView == null) {
				// 50 dp is converted to pixels for the current screen, e.g. 75 px at density 1.5,
				// and used as the fixed banner height.
				float height = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 50.0F,
						getResources().getDisplayMetrics());
				adamAdView = new AdView(activity);
				adamAdView.setId(5001);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						(int) height);
				adamAdView.setLayoutParams(layoutParams);
				// The view is added hidden and only made visible at the end of this branch, after
				// the client id and listeners are set.
				adamAdView.setVisibility(View.GONE);
				customAdContainer.addView(adamAdView, 0);
			}
			adamAdView.setClientId(MainTabNavigation.this
					.getString(R.string.adam_key));
			adamAdView.setRequestInterval(15);
			adamAdView.setOnAdClickedListener(new AdamAdClickedListener(this));
			adamAdView.setOnAdFailedListener(new AdamAdFailedListener(this));
			adamAdView.setOnAdLoadedListener(new AdamAdLoadedListener(this));
			adamAdView.setAnimationType(AdView.AnimationType.FLIP_HORIZONTAL);
			adamAdView.setVisibility(View.VISIBLE);
		}
		customAdContainer.invalidate();
	}

	/**
	 * compares the installed database version with the latest one, checking
	 * whether the update is required.
	 */
	final void checkUpdateNeeded() {
		String currentVersion = AppInfo.getDbVersion(activity);
		String taggedVersion = DbInstallerHelper.getLatestDbVersion(activity);
		// updateRequired changes only when a tagged version exists and differs from the installed
		// one. If the versions are equal or no tag exists, it keeps its earlier value.
		if (taggedVersion != null && !taggedVersion.equals(currentVersion)) {
			// An installed version of all zeros never asks for an update.
			if ("00000000".equals(currentVersion)) {
				updateRequired = false;
			} else {
				try {
					// Versions are compared as integers, e.g. tagged "20160301" against installed
					// "20151201" sets true. A version that does not parse also sets true.
					if (Integer.parseInt(taggedVersion) > Integer.parseInt(currentVersion)) {
						updateRequired = true;
					} else {
						updateRequired = false;
					}
				} catch (Exception e) {
					updateRequired = true;
				}
			}
		}
		if (updateRequired) {
			// Rebuilds the options menu so onCreateOptionsMenu can add the update item with id 2.
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void runFirstRunTasks() {
		SharedPreferences pref = getSharedPreferences("net.example.incheonBus",
				0);
		try {
			// The key includes versionName, so the cache is cleared once per installed app version
			// rather than once per install.
			String key = "executed_"
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			if (pref.getBoolean(key, false) == false) {
				DbInitTask task = new DbInitTask(this);
				task.removeAllCache(false);

				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(key, true);
				// The flag is written only after removeAllCache returns. If the package lookup
				// throws, nothing is stored and the task runs again on the next launch.
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * attempt indexing actual db file name.
	 * 
	 * @return true if a usable database file is found.
	 */
	private boolean indexDbFiles() {
		File dbRoot = this.getDir("db", 0);
		if (dbRoot.exists()) {
			// Files ending in ".db.indexed" or ".db" count toward maxValue, which is the largest
			// integer in the second dot-separated piece of the name. For example,
			// "bus.20160101.db" gives 20160101. Names whose second piece is not numeric are
			// skipped.
			File[] list = dbRoot.listFiles();
			File found = null;
			int maxValue = 0;
			boolean success = false;
			// success becomes true as soon as any matching file is seen, even if its number does
			// not parse. The date threshold below can still clear it.
			for (File file : list) {
				String nameLower = file.getName().toLowerCase(Locale.US);
				String[] splittedName;
				int currentValue = 0;
				if (nameLower.endsWith(".db.indexed")) {
					splittedName = StringUtil.split(file.getName(), ".");
					success = true;
					// the last indexed file is kept
					found = file;
					try {
						currentValue = Integer.parseInt(splittedName[1]);
						if (currentValue > maxValue) {
							maxValue = currentValue;
							success = true;
						}
					} catch (Exception e) {
						continue;
					}
				} else if (nameLower.endsWith(".db")) {
					splittedName = StringUtil.split(file.getName(), ".");
					success = true;
					try {
						currentValue = Integer.parseInt(splittedName[1]);
						if (currentValue > maxValue) {
							maxValue = currentValue;
							success = true;
						}
					} catch (Exception e) {
						continue;
					}

				}
			}
			// found is set only for ".db.indexed" files, and it is the last one in listing order.
			// When it exists, every other file in the directory is deleted, including plain ".db"
			// files.
			if (found != null && found.exists()) {
				for (File file : list) {
					if (!file.equals(found)) {
						file.delete();
					}
				}
			}
			// older databases have to be copied again
			if (maxValue < 20151125) {
				success = false;
			}
			return success;
		} else
			return false;
	}

	private void showCopyProgress() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(getString(R.string.msg_copy_file));
		// The dialog cannot be dismissed by the user. It is kept in the field so the copy
		// runnable, which receives this activity, can reach it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		new Thread(copyFileTask).start();
	}

	/**
	 * Built at construction from this activity, before onCreate, so showCopyProgress can start it
	 * at any time.
	 */
	private Runnable copyFileTask = new DbFileCopyRunnable(this);

	/**
	 * Switches to the next advertisement type listed in adCodes.
	 */
	final void advanceAdType() {
		// A null or empty order falls back to "acg": ADAM first, then Cauly, then Admob.
		if (StringUtil.isEmpty(adCodes)) {
			// use default
			adCodes = "acg";
		}
		// After the last code, currentAdType becomes -1. The next call then also lands here and
		// starts again from the first code.
		if (currentAdType <= 0) {
			String nextCode = adCodes.substring(0, 1);
			// from the start code
			currentAdType = adCodeToType(nextCode);
		} else {
			String currentCode = adTypeToCode(currentAdType);
			// If the current code is absent from adCodes, indexOf gives -1, so nextIndex is 0
			// and the first code is used.
			int nextIndex = adCodes.indexOf(currentCode) + 1;
			// Trace with "acg": type 1 ("a", index 0) goes to "c", which is type 3. Type 3 goes to
			// "g", which is type 2. Type 2 gives nextIndex 3, which equals the length, so the
			// result is -1.
			if (nextIndex < adCodes.length()) {
				String nextCode = adCodes.substring(nextIndex, nextIndex + 1);
				currentAdType = adCodeToType(nextCode);
			} else {
				// no further type left
				currentAdType = -1;
			}
		}
		// Nothing is switched when the order is used up or the code maps to 0.
		if (currentAdType > 0) {
			switchAdType(currentAdType);
		}
	}

	private void openStoreUpdate() {
		// Without an installed database version, the update item does nothing.
		if (AppInfo.getDbVersion(activity) == null) {
			return;
		}
		if (updateRequired) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("market://details?id=net.example.android.incheonBus"));
			activity.startActivity(intent);
			// The activity finishes after sending the user to the store, so returning does not
			// land on the old screen.
			activity.finish();
		} else {
			Toast.makeText(activity, R.string.msg_no_required_db_update, Toast.LENGTH_SHORT).show();
		}

	}

	private void showAboutDialog() {
		String version = null;
		try {
			// If the lookup fails, version stays null and the text shows "null" after "Version:".
			version = getPackageManager()
					.getPackageInfo(getPackageName(), PackageManager.GET_INSTRUMENTATION).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String aboutMsg = "간단한 도움말:\n" + "http://blog.example/110092478227" +
				"\n\n" +
				"이 프로그램은 인터넷을 사용하며,"
				+ " 경우에 따라서는 데이터 통화료가 발생할 수 있습니다."
				+ " 버스 도착 정보를 한 번 조회할 때,"
				+ " 일반적인 웹 사이트 한 페이지를 열어볼 때와 비슷한 수준의"
				+ " 데이터 통화 비용이 발생합니다.\n"
				+

				"\n올바른 작동을 위해서는 외부 메모리가 반드시 필요합니다.\n\n" + "이 프로그램은,\n";
		// Index 0 of busSystems and null entries are skipped. Each remaining entry must split on
		// "|" into at least two pieces, the name and the text shown in parentheses.
		for (int i = 1; i < AppConstants.busSystems.length; i++) {
			if (AppConstants.busSystems[i] == null) {
				continue;
			}
			String[] splitted = StringUtil.split(AppConstants.busSystems[i], "|");
			aboutMsg += ("\n- " + splitted[0] + "\n" + "   (" + splitted[1] + ")");
		}
		aboutMsg += ("\n\n"
				+ "웹사이트의 버스 정보를 해석하여 안드로이드용으로 제공하는 프로그램입니다.\n\n"
				+ "각 시스템의 웹사이트가 변형될 경우, 프로그램이 올바르게 작동하지 않을 수 있습니다.\n\n"
				+ "화면의 여러 목록은 일반적인 터치와, 길게 터치에 다르게 반응할 수 있습니다."
				+ " 이래저래 해보시고 익히시면 될 것 같습니다.\n\n"
				+ "혹시 사용 중 뭔가 정보가 부정확한 것 같거나, 오류가 발견될 경우에는 주저하지 마시고"
				+ " 아래로 연락 주시면 감사하겠습니다."
				+ " 연락 주실 때는 오류가 발생할 때까지 어떻게 조작을 하였는지 최대한 구체적으로"
				+ " 알려주시면 더욱 감사하겠습니다."
				+ "\n\n"
				+ "http://twitter.com/example_user"
				+ "\n\n"
				+ "http://www.blog.example"
				+ "\n\n"
				+ "developer@mail.example"
				+ "\n\n" + "Version:" + version +"\n"
				+ "* WTM ↔ WGS84 좌표계 상호 변환:" + "Daum 지도 Open API\n"
				+ "* TM(동부원점) ↔ WGS84 좌표계 상호 변환:" + "Yahoo! 좌표변환 API\n\n"
				+ "영희씨 싸랑해유~♡");
		ScrollView introductionView = (ScrollView) getLayoutInflater().inflate(
				R.layout.layout_v3_introduction, null);
		TextView introduction = (TextView) introductionView
				.findViewById(R.id.textViewIntroduction);
		introduction.setText(aboutMsg);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.text_menu_about);
		builder.setView(introductionView);
		builder.setNeutralButton(android.R.string.ok, null);
		builder.show();
	}

	private void showResetDialog() {
		// The preferences object is handed to the click listener, which acts on the chosen reset
		// item.
		final SharedPreferences pref = getSharedPreferences(
				"net.example.incheonBus", 0);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.text_menu_reset);
		String[] resetArray = new String[] {
				getString(R.string.text_remove_histories),
				getString(R.string.text_remove_favorites),
				getString(R.string.text_remove_db) };
		builder.setItems(resetArray, new ResetDialogClickListener(this, pref));
		builder.show();
	}

	/**
	 * Shows the notice text in a dialog.
	 */
	public void showNoticeDialog() {
		String noticeText = AppInfo.getNoticeText(this);
		View introductionView = getLayoutInflater().inflate(R.layout.layout_v3_introduction, null);
		TextView introduction = (TextView) introductionView.findViewById(R.id.textViewIntroduction);
		introduction.setText(noticeText);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.text_notice);
		builder.setView(introductionView);
		// Only the positive button gets a listener. Cancel just closes the dialog.
		builder.setPositiveButton(R.string.text_read_check, new NoticeReadClickListener(this));
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Favorites are reloaded only when they are the visible page. The secondary page is
			// reloaded whenever it exists.
			if (currentTab == favoritesView && favoritesView != null) {
				favoritesView.refresh();
			}
			if (secondaryView != null) {
				secondaryView.refresh();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate, because the action bar is created during that
		// call.
		setTheme(R.style.Theme_Sherlock_Light);// compatable Actionbars!
		super.onCreate(savedInstanceState);
		activity = this;
		tab = getSupportActionBar().newTab();
		tab.setText(R.string.text_menu_favorites);
		// Tags go 1, 2, 4, 3 in display order, so a tab's tag is not its position.
		tab.setTag(1);
		tab.setTabListener(tabListener);
		getSupportActionBar().addTab(tab);
		tab = getSupportActionBar().newTab();
		tab.setText(R.string.text_menu_map);
		tab.setTag(2);
		tab.setTabListener(tabListener);
		getSupportActionBar().addTab(tab);
		tab = getSupportActionBar().newTab();
		tab.setText(R.string.text_menu_bus_stops);
		tab.setTag(4);
		tab.setTabListener(tabListener);
		getSupportActionBar().addTab(tab);
		// tabCount is set to 2 even though four tabs are added in total.
		tabCount = 2;

		tab = getSupportActionBar().newTab();
		tab.setText(R.string.text_menu_routes);
		tab.setTag(3);
		tab.setTabListener(tabListener);
		getSupportActionBar().addTab(tab);
		this.defaultTab = 3;
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_TABS);

		runFirstRunTasks();

		// check database or send user to copy one
		dbIndexed = indexDbFiles();
		// When a database is found, the update check runs before the async load. A fresh helper
		// reports whether the index must be rebuilt. The helper is closed and the shared database
		// released, and the result is stored as "indexed" = !rebuild.
		if (dbIndexed) {
			checkUpdateNeeded();
			loadDatabaseAsync();
			DbHelper helper = new DbHelper(activity, 0);
			boolean rebuild = helper.needsReindex();
			helper.close();
			DbHelper.releaseDatabase();
			getSharedPreferences("net.example.incheonBus", 0).edit()
					.putBoolean("indexed", (!rebuild))
					.commit();
		} else {
			showCopyProgress();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu submenu;
		MenuItem menuitem;
		// The options menu is built from the current flags. checkUpdateNeeded calls
		// supportInvalidateOptionsMenu so the update item appears once updateRequired turns true.
		if (updateRequired) {
			menu.add(Menu.NONE, 2, Menu.NONE,
					MainTabNavigation.this.getString(R.string.text_app_update))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if (updateWarning) {
			// Item 11 has the same title as the update item but shows the error icon.
			// onOptionsItemSelected sends it to the notice dialog, not the store.
			menuitem = menu.add(Menu.NONE,
							11,
							1,
							MainTabNavigation.this
									.getString(R.string.text_app_update));
			menuitem.setIcon(R.drawable.ic_action_error);
			menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		// Group 1 items are ordered 20 to 27. Their ids 3 to 10 are the cases handled in
		// onOptionsItemSelected.
		submenu = menu.addSubMenu(Menu.NONE, 1, 2, R.string.text_preferences);
		submenu.setIcon(R.drawable.ic_action_settings);
		submenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		submenu.add(1, 3, 20, R.string.text_preference_appwidget_color);
		submenu.add(1, 4, 21, R.string.text_preference_remove_all_cache);
		submenu.add(1, 5, 22, R.string.text_preference_backup_favorites);
		submenu.add(1, 6, 23, R.string.text_preference_restore_favorites);
		submenu.add(1, 9, 24, R.string.text_menu_request_history);
		submenu.add(1, 10, 25, R.string.text_menu_reset);
			submenu.add(1, 7, 26, R.string.text_notice);

		submenu.add(1, 8, 27, R.string.text_menu_about);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Each ad view is destroyed and its field cleared before super.onDestroy.
		if (adamAdView != null) {
			adamAdView.destroy();
			adamAdView = null;
		}
		if (admobAdView != null) {
			admobAdView.destroy();
			admobAdView = null;
		}
		if (caulyAdView != null) {
			caulyAdView.destroy();
			caulyAdView = null;
		}
		super.onDestroy();
	}

	/**
	 * Created at construction so switchAdType can attach it to a new Cauly view.
	 */
	private CaulyAdViewListener caulyListener = new MainCaulyAdListener(this);

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A DbInitTask is created on every selection, even for items that do not use it.
		DbInitTask dbInitTask = new DbInitTask(activity);
		switch (item.getItemId()) {
		case 2:
			// The version check is repeated right before opening the store, so the decision uses
			// the current installed version.
			checkUpdateNeeded();
			openStoreUpdate();
			break;
		case 3:
			dbInitTask.chooseAppWidgetColor();
			break;
		case 4:
			dbInitTask.removeAllCache(true);
			break;
		case 5:
			dbInitTask.backupFavorites();
			break;
		case 6:
			dbInitTask.restoreFavorites();
			break;
		case 7:
		case 11:
			showNoticeDialog();
			break;
		case 8:
			showAboutDialog();
			break;
		case 9:
			AppInfo.showRequestHistory(activity);
			break;
		case 10:
			showResetDialog();
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		// The ADAM side is paused through adController, and the Admob and Cauly views are paused
		// directly.
		if (adController != null) {
			adController.pause();
		}
		if (admobAdView != null) {
			admobAdView.pause();
		}
		if (caulyAdView != null) {
			caulyAdView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		activity = this;
		if (dbIndexed) {
			// The result is ignored here. The call rescans the directory and deletes every file
			// other than the last ".db.indexed" one.
			indexDbFiles();
		}

		if (currentTab == listController && listController != null) {
			listController.refresh();
		}

		// onStop clears adController, so a new helper is created on the first resume after each
		// stop before resume is called on it.
		if (adController == null) {
			adController = new ActivityLifecycleHelper(this);
		}
		adController.resume();

		// The map is resumed only when it is the visible tab. onStop stops it whenever it exists.
		if (mapController != null && currentTab == mapController) {
			mapController.resume();
		}
		if (admobAdView != null) {
			admobAdView.resume();
		}
		if (caulyAdView != null) {
			caulyAdView.resume();
		}
	}

	@Override
	protected void onStop() {
		// Dropping the helper here makes onResume build a new one.
		adController = null;
		if (mapController != null) {
			mapController.stop();
		}
		super.onStop();
	}
}
