/*
 * Shows an area search screen whose action bar holds an expanded search view and whose content is
 * a list backed by AreaAdapter. Query, close and item click events go to separate listener
 * classes, each built with a reference to this activity. Those listeners are created during field
 * initialization, before onCreate runs. The home (up) button finishes the activity.
 */
package net.velrotor.android.incheonBus.v3;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import net.velrotor.android.incheonBus.R;

public class AreaSearchActivity extends SherlockActivity {

	/**
	 * Reference to this activity.
	 */
	Activity activity = this;
		
	/**
	 * The adapter listing the areas.
	 */
	AreaAdapter adapter;
		
	/**
	 * The command listener for the search text field.
	 */
	private SearchView.OnQueryTextListener queryListener = new AreaQueryListener(this);
	
	private ListView listView;
	
	/**
	 * Public, unlike the other listeners.
	 */
	public AdapterView.OnItemClickListener itemClickListener = new AreaItemClickListener(this);	

	
	/**
	 * The close listener for the search view.
	 */
	private SearchView.OnCloseListener closeListener = new AreaCloseListener(this);

	/**
	 * Initialize the activity.  This builds the user interface.
	 * 
	 * @param icicle The saved instance.
	 */
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
        
		setTheme(R.style.Theme_Sherlock_Light);
		
		// A transparent icon hides the app icon while the up arrow stays enabled.
		getSupportActionBar().setIcon(android.R.color.transparent);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// The custom view replaces the title, so the search view fills the action bar.
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		SearchView searchView = new SearchView(this);
		getSupportActionBar().setCustomView(searchView);

		searchView.setFocusable(true);
		// Opening non-iconified expands the search field at once instead of showing only the
		// search icon.
		searchView.setIconified(false);
		searchView.requestFocusFromTouch();

		searchView.setOnQueryTextListener(queryListener);
		searchView.setQueryHint(getString(R.string.text_search_area_hint));
		searchView.setOnCloseListener(closeListener);

		listView = new ListView(this);
		// The list fills the whole screen and is the only content view.
		listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		adapter = new AreaAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		

		setContentView(listView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()){
        case android.R.id.home:
        {
            finish();
            break;
        }

	    default:
	        break;
	    }

	    // Returns true for every item, including ones the switch does not handle.
	    return true;
	}
}
