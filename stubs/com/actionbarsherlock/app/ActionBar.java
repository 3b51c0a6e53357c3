// Stand-in for ActionBarSherlock's ActionBar (its resources clash with AppCompat's here): hands on to
// the platform ActionBar, as ActionBarSherlock itself does on Android 4 and later.
package com.actionbarsherlock.app;

import android.app.FragmentTransaction;
import android.view.View;

/**
 * It only wraps a platform ActionBar, so on Android releases before 3.0, which have none, there is
 * no bar at all; ActionBarSherlock draws its own bar there.
 */
public class ActionBar {
    public static final int NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS;

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public interface TabListener {
        void onTabSelected(Tab tab, FragmentTransaction ft);

        void onTabUnselected(Tab tab, FragmentTransaction ft);

        void onTabReselected(Tab tab, FragmentTransaction ft);
    }

    /** A platform tab; its listener hears of this wrapper. */
    public static class Tab {
        private final android.app.ActionBar.Tab tab;

        Tab(android.app.ActionBar.Tab tab) {
            this.tab = tab;
        }

        public Tab setText(int resId) {
            tab.setText(resId);
            return this;
        }

        public Tab setTag(Object tag) {
            tab.setTag(tag);
            return this;
        }

        public Object getTag() {
            return tab.getTag();
        }

        public Tab setTabListener(final TabListener listener) {
            tab.setTabListener(new android.app.ActionBar.TabListener() {
                @Override
                public void onTabSelected(android.app.ActionBar.Tab t, FragmentTransaction ft) {
                    listener.onTabSelected(Tab.this, ft);
                }

                @Override
                public void onTabUnselected(android.app.ActionBar.Tab t, FragmentTransaction ft) {
                    listener.onTabUnselected(Tab.this, ft);
                }

                @Override
                public void onTabReselected(android.app.ActionBar.Tab t, FragmentTransaction ft) {
                    listener.onTabReselected(Tab.this, ft);
                }
            });
            return this;
        }
    }

    public Tab newTab() {
        return new Tab(actionBar.newTab());
    }

    public void addTab(Tab tab) {
        actionBar.addTab(tab.tab);
    }

    public void setNavigationMode(int mode) {
        actionBar.setNavigationMode(mode);
    }

    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        actionBar.setSubtitle(subtitle);
    }

    public void setIcon(int resId) {
        actionBar.setIcon(resId);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        actionBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setCustomView(View view) {
        actionBar.setCustomView(view);
    }
}
