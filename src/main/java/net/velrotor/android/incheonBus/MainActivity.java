/*
 * Builds the home screen: an expandable list whose header holds a strip of area images, with
 * groups and rows supplied by MainAdapter from saved stop and route history. onCreate builds the
 * header and wires the adapter as both data source and child-click handler. It also starts
 * DbInitTask once per installed app version, tracked in shared preferences. Each onResume
 * refreshes the adapter and reloads history before notifying it. checkDbUpdate compares the latest
 * and installed database versions, then either launches the separate installer package or calls
 * DbInstallerHelper.install.
 */
package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.android.util.DensityUtil;
import net.velrotor.android.util.ListViewUtils;

public class MainActivity extends SuperActivity {
	
	/**
	 * Set in onCreate to the most recently created home screen and kept in a static field.
	 */
	public static MainActivity instance;
    private ExpandableListView expandableList;
    private View headerView;
    private LinearLayout areaLayout;
	
	MainAdapter adapter;
	
	/**
	 * Empty until loadHistory replaces both lists, so the adapter has something to read before the
	 * first resume.
	 */
	List historyStops = new ArrayList();
	List historyRoutes = new ArrayList();
	
	boolean dbChecked = false;
	boolean updateChecked = false;
	
	/**
	 * Shows the server's notice in a dialog; cancel only dismisses it, and the positive button
	 * goes to NoticeClickListener.
	 */
	public static void showIntroduction(Activity activity) {
		String introText = AppInfo.getNoticeText(activity);
	    
	    @SuppressWarnings("deprecation")
		View view = activity.getLayoutInflater().inflate(R.layout.layout_introduction, null);

		TextView introductionView = (TextView)view.findViewById(R.id.textViewIntroduction);

		introductionView.setText(introText);
	    
	    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.text_notice);
		alert.setView(view);
		alert.setPositiveButton(R.string.text_read_check, new NoticeClickListener(activity));
		alert.setNegativeButton(android.R.string.cancel, null);
		alert.show();
	}
	
	private void addAreaImages() {
	    // Starts at 1, so index 0 of areaCodes and areaImages gets no image; with five codes, four
	    // images each take a quarter of the row.
	    for (int i = 1; i < AppConstants.areaCodes.length; i++) {
	        ImageView imageView = new ImageView(activity);
	        imageView.setScaleType(ScaleType.CENTER_CROP);
	        imageView.setImageResource(AppConstants.areaImages[i]);
	    	int height = DensityUtil.toPixels(activity, 30);
	        // Zero width plus weight 1 makes the LinearLayout split the row width evenly; the 30
	        // dp height is converted to pixels for this screen.
	        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, height);
	        layoutParams.weight = 1;
	        layoutParams.gravity = Gravity.CENTER;
	    	imageView.setLayoutParams(layoutParams);
	    	areaLayout.addView(imageView);
	    }
	    
	}
	
	/**
	 * A null latest version means nothing to install. Otherwise the update goes ahead unless both
	 * versions parse as integers and the installed one is larger: installed "12" and latest "10"
	 * skips it, while equal strings or an unparseable installed version proceed.
	 */
	final void checkDbUpdate() {
	    String installerVersion = DbInstallerHelper.getLatestDbVersion(activity);
	    String currentVersion = DbInstallerHelper.getInstalledVersion(activity);
	    
        if (installerVersion == null) {
        	Toast.makeText(activity, R.string.msg_no_required_db_update, Toast.LENGTH_SHORT).show();
        	return;
        }
        
        boolean needUpdate = true;
        
        // Skip the update only when the installed version is newer
        if (!installerVersion.equals(currentVersion)) {
        	try {
        		// Integer.parseInt throws NumberFormatException on null or non-numeric text; the
        		// empty catch then leaves needUpdate true.
        		if (Integer.parseInt(currentVersion) > Integer.parseInt(installerVersion)) {
        			needUpdate = false;
        		}
        	}
        	catch (Exception e) {
        	}
        }
        
        if (needUpdate) {
        	String dbInstallerPackage = "net.velrotor.android.incheonBus.dbInstaller";
        	String installerAppVersion = null;
        	try {
        		// Throws NameNotFoundException when the installer package is absent, leaving
        		// installerAppVersion null and taking the install branch.
        		installerAppVersion = getPackageManager().getPackageInfo(dbInstallerPackage, 0).versionName;
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        	
        	// Opens the installer app only if its versionName equals the latest DB version string,
        	// then closes this screen.
        	if (installerAppVersion != null && installerAppVersion.equals(installerVersion)) {
	            Intent intent = getPackageManager().getLaunchIntentForPackage(dbInstallerPackage);
	            startActivity(intent);
	            finish();
        	}
        	else {
        		DbInstallerHelper.install(activity);
        	}
        }
        else {
        	Toast.makeText(activity, R.string.msg_no_required_db_update, Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Uses the same "historyRoutes" key that RouteInfoActivity saves to, so a route opened there
	 * appears here on return.
	 */
	protected void loadHistory() {
		historyStops = HistoryManager.loadStops(activity, "historyBusStops");
		historyRoutes = HistoryManager.loadRoutes(activity, "historyRoutes");
		adapter.notifyDataSetChanged();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        
        headerView = getLayoutInflater().inflate(R.layout.layout_main_header, null);
        areaLayout = (LinearLayout)headerView.findViewById(R.id.layoutCis);
        addAreaImages();
        
        adapter = new MainAdapter(this, activity);
        
        expandableList = (ExpandableListView)getLayoutInflater().inflate(R.layout.layout_main, null);
        // The header is added as non-selectable.
        expandableList.addHeaderView(headerView, null, false);
        expandableList.setAdapter(adapter);
        expandableList.setOnChildClickListener(adapter.itemClickListener);
        // A transparent drawable hides the default expand/collapse arrows.
        expandableList.setGroupIndicator(new ColorDrawable(Color.TRANSPARENT));
        ListViewUtils.attach(expandableList, adapter);
        
        setContentView(expandableList);
        
        TextView cautionView = (TextView)headerView.findViewById(R.id.textViewCaution);
        // A TextView's marquee scrolling only runs while it is selected.
        cautionView.setSelected(true);

        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = getSharedPreferences("net.velrotor.incheonBus", 0);
        
        // Run the first-launch task once per app version
        try {
        	String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // Version "2.1" gives key "executed_2.1"; a new versionName gives a fresh key, so the
            // task runs again after each upgrade.
            String taskId = "executed_" + versionName;            
	        boolean executed = prefs.getBoolean(taskId, false);
	        if (!executed) {
	        	DbInitTask dbInitTask = new DbInitTask(this);
	            dbInitTask.start(false);
	            prefs.edit().putBoolean(taskId, true).commit();
	        }
        } catch (Exception e) {
        	// If the package info lookup fails, the task is skipped for this launch.
        	e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	if (adapter != null)   		
    		adapter.refresh();
    	
    	loadHistory();
    }
}
