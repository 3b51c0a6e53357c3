// Stand-in for ActionBarSherlock's SearchView: the platform SearchView, with ActionBarSherlock's
// listener names.
package com.actionbarsherlock.widget;

import android.content.Context;

public class SearchView extends android.widget.SearchView {
    public interface OnQueryTextListener extends android.widget.SearchView.OnQueryTextListener {
    }

    public interface OnCloseListener extends android.widget.SearchView.OnCloseListener {
    }

    public SearchView(Context context) {
        super(context);
    }
}
