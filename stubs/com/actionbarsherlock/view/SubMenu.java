// Stand-in for ActionBarSherlock's SubMenu: hands on to the platform sub-menu.
package com.actionbarsherlock.view;

public class SubMenu extends Menu {
    private final android.view.SubMenu subMenu;

    SubMenu(android.view.SubMenu subMenu) {
        super(subMenu);
        this.subMenu = subMenu;
    }

    public SubMenu setIcon(int iconRes) {
        subMenu.setIcon(iconRes);
        return this;
    }

    public MenuItem getItem() {
        return new MenuItem(subMenu.getItem());
    }
}
