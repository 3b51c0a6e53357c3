/*
 * Hosts the app's main screen: a TabHost with five tabs (main, favorites, nearby, stop search and
 * route search), a custom row of tab buttons, a banner ad slot and an options menu. onCreate
 * builds the tabs and loads a Daum ad. It then checks that external storage is mounted and the bus
 * database is installed, handing off to a separate installer app or installing in-process. The
 * static instance lets the tab activities switch back to the main tab, and selectTab keeps the
 * TabHost and the redrawn buttons in step. Ad state (currentAdType, adView) is paused, resumed and
 * destroyed with the activity lifecycle.
 */
package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import net.daum.adam.publisher.AdView;
import net.velrotor.android.incheonBus.v3.ActivityLifecycleHelper;
import net.velrotor.android.util.DensityUtil;
import net.velrotor.android.util.ListViewUtils;
import net.velrotor.android.util.StringUtil;

/**
 * 메인 탭 그룹을 관리하는 클래스
 */
public class CustomTabActivity extends TabActivity {

	/**
	 * Set in onCreate. FavoritesActivity and LocationActivity read it to jump back to tab 0 on
	 * Back, so it is only usable once this activity has been created.
	 */
	public static CustomTabActivity instance;
	Activity activity = this;
	SharedPreferences preferences;
	private AdView adView;
	private ViewGroup adContainer;
	/**
	 * Last type passed to loadAd; onResume re-enables the Daum view only when this is 2.
	 */
	private int currentAdType;
	
	/**
	 * Created at the end of onCreate and driven from onPause and onResume, which dereference it.
	 */
	private ActivityLifecycleHelper lifecycleHelper;
	
	private void showResetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.text_menu_reset);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// ResetItemListener receives the chosen position, 0 to 2, in the order of this array.
		builder.setItems(new String[]{
				getString(R.string.text_remove_histories),
				getString(R.string.text_remove_favorites),
				getString(R.string.text_remove_db),
		}, new ResetItemListener(this));
		builder.show();	
	}
	
	private void showAboutDialog() {
		
		String version = null;
		
		try {
			// If the package lookup fails, version stays null, and string concatenation below then
			// shows it as "Version:null".
			version = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_INSTRUMENTATION).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String message = "간단한 도움말:\n"
				+ "http://developer.example/110092478227\n\n"
				+ "이 프로그램은 인터넷을 사용하며, 경우에 따라서는 데이터 통화료가 발생할 수 있습니다. 버스 도착 정보를 한 번 조회할 때, 일반적인 웹 사이트 한 페이지를 열어볼 때와 비슷한 수준의 데이터 통화 비용이 발생합니다.\n\n"
				+ "올바른 작동을 위해서는 외부 메모리가 반드시 필요합니다.\n\n"
				+ "이 프로그램은,\n";
		
		// Starts at index 1, so updateNotes[0] is never shown; null entries are skipped.
		for (int i = 1; i < AppConstants.updateNotes.length; i++) {
			String note = AppConstants.updateNotes[i];
			if (note == null) {
				continue;
			}
			
			// Each note must contain a "|" so that split yields two parts: the first is listed as
			// a line item and the second in parentheses under it.
			String[] pair = StringUtil.split(note, "|");
			message += "\n- " + pair[0] + "\n   (" + pair[1] + ")";
		}
		
		message += "\n\n웹사이트의 버스 정보를 해석하여 안드로이드용으로 제공하는 프로그램입니다.\n\n"
				+ "각 시스템의 웹사이트가 변형될 경우, 프로그램이 올바르게 작동하지 않을 수 있습니다.\n\n"
				+ "화면의 여러 목록은 일반적인 터치와, 길게 터치에 다르게 반응할 수 있습니다. 이래저래 해보시고 익히시면 될 것 같습니다.\n\n"
				+ "혹시 사용 중 뭔가 정보가 부정확한 것 같거나, 오류가 발견될 경우에는 주저하지 마시고 아래로 연락 주시면 감사하겠습니다. 연락 주실 때는 오류가 발생할 때까지 어떻게 조작을 하였는지 최대한 구체적으로 알려주시면 더욱 감사하겠습니다.\n\n"
				+ "http://twitter.com/example_dev\n\n"
				+ "http://www.developer.example\n\n"
				+ "contact@developer.example\n\n"
				+ "Version:" + version + "\n"
				+ "* WTM ↔ WGS84 좌표계 상호 변환:Daum 지도 Open API" + "\n"
				+ "* TM(동부원점) ↔ WGS84 좌표계 상호 변환:Yahoo! 좌표변환 API" + "\n\n"
				+ "영희씨 싸랑해유~♡"
				;
		
		// The text goes into an inflated ScrollView, so the dialog can scroll when the message is
		// taller than the screen.
		ScrollView layout = (ScrollView)this.getLayoutInflater().inflate(R.layout.layout_introduction, null);
		((TextView)layout.findViewById(R.id.textViewIntroduction)).setText(message);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.text_menu_about);
		builder.setView(layout);
		builder.show();
	}
	
	// 광고 종류: 1 = 없음, 2 = Daum AdView, 3 = AdMob
	final void loadAd(int adType) {
		// Needs setContentView to have run, because the container and the loading label are looked
		// up in the current layout; the label is cleared on every call.
		adContainer = (ViewGroup)findViewById(R.id.layoutAd);
		TextView textViewLoadingAd = (TextView)findViewById(R.id.textViewLoadingAd);
		textViewLoadingAd.setText("");
		
		// Before the requested type is shown, views left by other types are cleared: a child with
		// id 101 is removed unless the type is 1, and the Daum view (id 5001) is hidden unless the
		// type is 2.
		if (adType != 1) {
			View adamView = adContainer.findViewById(101);
			if (adamView != null) {
				((ViewGroup)adamView.getParent()).removeView(adamView);
			}
		} 
		if (adType != 2) {
			View adView = adContainer.findViewById(5001);
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		} 
		if (adType == 1) { // 아무 것도 보여줄 필요가 없는 경우
		} else if (adType == 3) {
				// A new AdMob banner is created and appended on each call with type 3, and
				// AdmobListener receives its load events.
				com.google.android.gms.ads.AdView adViewAdMob = new com.google.android.gms.ads.AdView(activity); 
				adViewAdMob.setAdSize(AdSize.BANNER);
				adViewAdMob.setAdUnitId(getString(R.string.admob_unit_id));
				adViewAdMob.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				adContainer.addView(adViewAdMob);
				adViewAdMob.setAdListener(new AdmobListener(this));
				AdRequest adRequest = new AdRequest.Builder()
				  .build();
				adViewAdMob.loadAd(adRequest);
		} else if (adType == 2) {
			// The Daum view is looked up by its fixed id 5001, so repeated calls reuse one view
			// instead of adding another.
			adView = (AdView)findViewById(5001);
			if (adView == null ) {
				// 48dp converted to pixels for the current screen, e.g. 96 px at density 2.0.
				float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0F, getResources().getDisplayMetrics());
				adView = new AdView(this);
				adView.setId(5001);
				adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) height));
				adView.setVisibility(View.GONE);
				// Inserted at index 0 so it comes before any other child of the container, and
				// kept GONE until configured below.
				adContainer.addView(adView, 0);
			}
			adView.setClientId(getString(R.string.adam_key));
			// Refresh interval handed to the Daum library.
			adView.setRequestInterval(15);
			adView.setOnAdClickedListener(new AdamClickListener(this));
			adView.setOnAdFailedListener(new AdamFailListener(this));
			adView.setOnAdLoadedListener(new AdamLoadedListener(this, adType));
			adView.setAnimationType(AdView.AnimationType.FLIP_HORIZONTAL);
			adView.setVisibility(View.VISIBLE);
		}
		// Recorded after the views are set up, because onResume uses it to decide whether to
		// re-enable the Daum view.
		currentAdType = adType;
		adContainer.invalidate();
	}
	
	
	/**
	 * Rebuilds the whole button row on each call. Button i carries tag i+1, which is also its
	 * TabHost index, because tab 0 (main) has no button. So selectedTab 0 highlights none, and
	 * selectedTab 2 highlights the second button, the nearby tab.
	 */
	public void drawTabButtons(int selectedTab) {
		LinearLayout layout = (LinearLayout)findViewById(R.id.layoutTabButtons);
		layout.removeAllViews();
		
		int titles[] = {
				R.string.text_menu_favorites,
				R.string.text_menu_my_location,
				R.string.text_menu_bus_stops,
				R.string.text_menu_routes
		};
		
		for (int i = 0, cnt = titles.length; i < cnt; i++) {
			// Each button is 35dp tall and as wide as its text.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DensityUtil.toPixels(activity, 35));
			Button tabButton = new Button(activity);
			tabButton.setLayoutParams(params);
			
			if (i + 1 == selectedTab) {
				tabButton.setBackgroundResource(R.drawable.tab_button_focused);
				tabButton.setTextColor(Color.WHITE);
			} else {
				// Unselected buttons get a state drawable that switches between the normal and
				// focused images, while the selected one keeps the focused image fixed.
				tabButton.setBackgroundDrawable(ListViewUtils.createStateDrawable(activity, R.drawable.tab_button_normal, R.drawable.tab_button_focused));
				tabButton.setTextColor(Color.BLACK);
			}
			
			
			tabButton.setText(titles[i]);
			tabButton.setTag(Integer.valueOf(i + 1));
			// A fresh listener per button; the tag set above is the only per-button data attached.
			tabButton.setOnClickListener(new TabButtonListener(this));
			layout.addView(tabButton);
		}
	}
	
	/**
	 * Keeps the TabHost and the custom buttons in step. Calling setCurrentTab alone would leave
	 * the highlighted button stale.
	 */
	public void selectTab(int index) {
		TabHost tabHost = getTabHost();
		tabHost.setCurrentTab(index);
		
		drawTabButtons(index); // 텝 버튼
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Published early so the tab activities can reach this host.
		instance = this;
		// 텝을 설정
		setContentView(R.layout.layout_custom_tab);
		// Must follow setContentView, because loadAd looks up the ad container in this layout.
		loadAd(2);
		preferences = getSharedPreferences("net.velrotor.incheonBus", Context.MODE_PRIVATE);
		
		TabHost tabHost = getTabHost();
		Intent intent;
		
		intent = new Intent(this, MainActivity.class);
		TabHost.TabSpec mainSpec = tabHost.newTabSpec("MAIN");
		mainSpec.setIndicator("메인").setContent(intent);
		tabHost.addTab(mainSpec);
		
		intent = new Intent(this, FavoritesActivity.class);
		TabHost.TabSpec favoriteSpec = tabHost.newTabSpec("FAVORITES");
		favoriteSpec.setIndicator("즐겨찾기").setContent(intent);
		tabHost.addTab(favoriteSpec);
		
		intent = new Intent(this, LocationActivity.class);
		TabHost.TabSpec locationSpec = tabHost.newTabSpec("LOCATION");
		locationSpec.setIndicator("주변").setContent(intent);
		tabHost.addTab(locationSpec);
		
		intent = new Intent(this, SearchActivity.class);
		// Both search tabs use SearchActivity, and the searchMode extra (2 for stops, 1 for
		// routes) tells them apart.
		intent.putExtra("searchMode", 2);
		TabHost.TabSpec busStopSpec = tabHost.newTabSpec("BUS_STOPS");
		busStopSpec.setIndicator("정류소").setContent(intent);
		tabHost.addTab(busStopSpec);
		
		intent = new Intent(this, SearchActivity.class);
		intent.putExtra("searchMode", 1);
		TabHost.TabSpec routeSpec = tabHost.newTabSpec("ROUTES");
		routeSpec.setIndicator("노선").setContent(intent);
		tabHost.addTab(routeSpec);
		
		// Starts on the main tab, which has no highlighted button.
		selectTab(0);
		
		findViewById(R.id.layoutLogo).setOnClickListener(new LogoClickListener(this));
		
		String sdcardState = Environment.getExternalStorageState();
		
		// Without mounted external storage, a non-cancelable error dialog is shown, and
		// SdCardDialogListener handles its OK button.
		if (!Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.text_error);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.msg_no_sd_card);
			builder.setCancelable(false);
			builder.setPositiveButton(android.R.string.ok, new SdCardDialogListener(this));
			builder.show();	
		} else if (DbInstallerHelper.isInstalled(activity) == false) { // 설치가 안 되어 있는 경우
			try {
				// Hands off to the separate installer app and closes this screen. If that launch
				// throws, the database is installed here instead.
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage("net.velrotor.android.incheonBus.dbInstaller");
			    startActivity(launchIntent);
			    finish();
			} catch (Exception e) { // dbInstaller를 설치하지 않은 경우...
				// 그러면 임시로 설치해 주자...
				e.printStackTrace();
				DbInstallerHelper.install(activity);
			}
		}
		
		// Still reached after finish() above, since finish does not return early.
		lifecycleHelper = new ActivityLifecycleHelper(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 to 4 are the ones dispatched in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.text_menu_about).setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, 1, 1, R.string.text_menu_reset).setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, 2, 2, R.string.text_notice).setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(0, 3, 3, R.string.text_menu_request_history).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, 4, 4, R.string.text_preferences).setIcon(android.R.drawable.ic_menu_preferences);
		
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Released and cleared so that later lifecycle calls skip it.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item returns true, including unknown ids, so the event always counts as handled.
		if (item.getItemId() == 0) {
			showAboutDialog();
		} else if (item.getItemId() == 1) {
			showResetDialog();
		} else if (item.getItemId() == 2) {
			MainActivity.showIntroduction(activity);
		} else if (item.getItemId() == 3) {
			AppInfo.openRequestHistory(activity);
		} else if (item.getItemId() == 4) {
			new DbInitTask(activity).execute();
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		// The Daum view is disabled while paused and re-enabled in onResume if type 2 is still
		// current.
		if (adView != null) {
			adView.setEnabled(false);
		}
		lifecycleHelper.pause();
		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		lifecycleHelper.resume();
		// Redrawn from the TabHost's own index in case the tab changed while paused, so the
		// highlight matches.
		drawTabButtons(getTabHost().getCurrentTab());
		if (currentAdType == 2 && adView != null) {
			adView.setEnabled(true);
			adView.setVisibility(View.VISIBLE);
		}
	}

}
