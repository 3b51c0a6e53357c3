// Stand-in for ActionBarSherlock's SherlockMapActivity (its maps plug-in): a Maps v1 MapActivity that
// hands on to the platform action bar and menus, as ActionBarSherlock itself does on Android 4 and later.
package com.actionbarsherlock.app;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.MapActivity;

public abstract class SherlockMapActivity extends MapActivity {
    private ActionBar actionBar;

    /** The platform action bar, wrapped; null when the theme gives the window none. */
    public ActionBar getSupportActionBar() {
        if (actionBar == null && getActionBar() != null) actionBar = new ActionBar(getActionBar());
        return actionBar;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public final boolean onCreateOptionsMenu(android.view.Menu menu) {
        return onCreateOptionsMenu(new Menu(menu));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onOptionsItemSelected(new MenuItem(item));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
