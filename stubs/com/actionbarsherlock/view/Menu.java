// Stand-in for ActionBarSherlock's Menu: hands on to the platform menu.
package com.actionbarsherlock.view;

/**
 * A concrete wrapper class here; in ActionBarSherlock, Menu is an interface.
 */
public class Menu {
    public static final int NONE = android.view.Menu.NONE;

    private final android.view.Menu menu;

    public Menu(android.view.Menu menu) {
        this.menu = menu;
    }

    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return new MenuItem(menu.add(groupId, itemId, order, title));
    }

    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return new MenuItem(menu.add(groupId, itemId, order, titleRes));
    }

    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return new SubMenu(menu.addSubMenu(groupId, itemId, order, titleRes));
    }
}
