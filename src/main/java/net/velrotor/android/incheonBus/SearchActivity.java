/*
 * Search screen for routes (searchMode 1) or bus stops (searchMode 2), chosen by an intent extra
 * that defaults to 1. Keywords queue in pendingKeywords, and processNextKeyword takes the oldest
 * one, queries a fresh DbHelper by the spinner's area, and posts cursor closing and result display
 * to the UI thread. Each resume starts SearchTask on a new thread with searchActive set; onPause
 * clears the flag. Back on any tab but the first switches CustomTabActivity to tab 0.
 */
package net.velrotor.android.incheonBus;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.velrotor.android.incheonBus.db.DbHelper;

public class SearchActivity extends SuperActivity {
	
	int searchMode;
	
	ListView resultList;
	EditText keywordInput;
	
	Cursor cursor;
	ResultAdapter resultAdapter;
	
	/**
	 * FIFO queue: processNextKeyword always takes index 0.
	 */
	List pendingKeywords = new ArrayList();
	
	private void startSearch() {
		searchActive = true;
		searchThread = new Thread(new SearchTask(this));
		searchThread.start();
	}
	
	boolean searching = false;
	
	/**
	 * While searching is true, calls return without consuming a keyword, so only one query runs at
	 * a time.
	 */
	final void processNextKeyword() {
		if (searching)
			return;
		
		if (pendingKeywords.size() <= 0) {
			searching = false;
			return;
		}
		
		searching = true;
		
		String keyword = (String)pendingKeywords.get(0);
		pendingKeywords.remove(0);
		
		// The spinner position indexes areaCodes directly, so the spinner's order must match that
		// array.
		int areaCode = AppConstants.areaCodes[areaSpinner.getSelectedItemPosition()];
		
		if (searchMode == 1) {
	        dbHelper = new DbHelper(activity, 1);
	        Cursor oldCursor = cursor;
			// The previous cursor is closed on the UI thread, and the query starts after a 100 ms
			// pause.
			runOnUiThread(new CursorCloseTask(this, oldCursor));
	        
	        try { Thread.sleep(100); } catch (Exception e) {}
	        
	        cursor = dbHelper.queryRoutes(areaCode, keyword);
	        runOnUiThread(new SearchResultsUpdater(this));
	        // Only the helper is closed; the new cursor stays in the cursor field until the next
	        // search or onDestroy closes it.
	        dbHelper.close();
		}
		else if (searchMode == 2) {
			// Stop keywords of one character or fewer are rejected. For "a", the message is shown,
			// the flag is cleared and the next queued keyword is tried at once.
			if (keyword.length() <= 1) {
				ArrivalAutoRefresher.showMessage(activity, messageView, R.string.msg_require_keyword_more, null, false);
				searching = false;

				if (pendingKeywords.size() > 0)
					processNextKeyword();
				
				return;
			}
			
			ArrivalAutoRefresher.showMessage(activity, messageView, R.string.msg_searching, null, true);
			
	        dbHelper = new DbHelper(activity, 1);
	        Cursor oldCursor = cursor;
			runOnUiThread(new KeywordCursorCloseTask(this, oldCursor));
	        
	        try { Thread.sleep(100); } catch (Exception e) {}
	        
	        cursor = dbHelper.queryStops(areaCode, keyword);
	        
	        runOnUiThread(new KeywordResultsUpdater(this));
	        
	        dbHelper.close();			
		}
		
		// Runs after either mode, and for any other searchMode value.
		runOnUiThread(new SearchListRefresher(this));
	}
	
	private Spinner areaSpinner;
	private AdapterView.OnItemSelectedListener areaSelectedListener = new AreaSelectedListener(this);
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        Intent intent = getIntent();
        searchMode = intent.getIntExtra("searchMode", 1);
        
        setContentView(R.layout.layout_search);
        
        messageView = getLayoutInflater().inflate(R.layout.layout_adapter_message, null);

        
        resultList = (ListView)findViewById(R.id.listView);
        resultList.setOnItemClickListener(resultClickListener);
        resultList.addHeaderView(messageView, null, false);
        resultList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[0]));
        areaSpinner = (Spinner)findViewById(R.id.spinArea);
        areaSpinner.setOnItemSelectedListener(areaSelectedListener);
        
        AppInfo.setupAreaSpinner(activity, areaSpinner);
        
        keywordInput = (EditText)findViewById(R.id.editTextKeyword);
        
        // Other searchMode values leave the layout's default hint.
        if (searchMode == 1)
        	keywordInput.setHint(R.string.msg_require_keyword_hint_route);
        else if (searchMode == 2)
        	keywordInput.setHint(R.string.msg_require_keyword_hint_bus_stop);
        
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Closes the cursor left by the last search.
    	if (cursor != null) {
    		cursor.close();
    		cursor = null;
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	boolean processed = false;
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		CustomTabActivity tabActivty = CustomTabActivity.instance;
    		// On the first tab, back falls through to the default handling.
    		if (tabActivty.getTabHost().getCurrentTab() != 0) {
    			tabActivty.selectTab(0);
    			processed = true;
    		}
    	}
    	
    	if (!processed)
    		processed = super.onKeyDown(keyCode, event);
    	
    	return processed;
    }
    
	boolean searchActive = true;
	private Thread searchThread = null;
	View messageView;
	private DbHelper dbHelper;
	
	private AdapterView.OnItemClickListener resultClickListener = new ResultClickListener(this);
    
	@Override
	protected void onPause() {
		// Cleared before super.onPause; startSearch sets it again on the next resume.
		searchActive = false;
		super.onPause();
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	startSearch();
    }
}
