package com.lorbelix.lorbelix_android.events;

/**
 * Asks the main screen to open the page of a navigation drawer item.
 */
public class NavigationDrawerItemClick {
    /**
     * Resource id of the drawer menu item that was clicked.
     */
    private final int menuItemId;

    public NavigationDrawerItemClick(int menuItemId) {
        this.menuItemId = menuItemId;
    }

    public int getMenuItemId() {
        return menuItemId;
    }
}
