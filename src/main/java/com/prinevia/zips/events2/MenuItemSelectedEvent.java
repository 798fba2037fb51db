/*
 * Tells subscribers which menu entry the user picked, as one MenuItem constant wrapped by of();
 * toString prints the constant's name. Subscribers can compare the item with == because each enum
 * constant is a single instance.
 */
package com.prinevia.zips.events2;

public class MenuItemSelectedEvent {
    private MenuItem item;

    private MenuItemSelectedEvent(MenuItem item) {
        this.item = item;
    }

    public static MenuItemSelectedEvent of(MenuItem item) {
        return new MenuItemSelectedEvent(item);
    }

    public MenuItem getItem() {
        return item;
    }

    @Override
    public String toString() {
        return "MenuItemSelectedEvent: " + getItem();
    }

    /**
     * Each MenuItem the user can select.
     */
    public enum MenuItem {
        NETWORK_MONITOR,
        FULL_LOGS,
        ABOUT,
        CLEAR_LOG,
        HELP,
        DISABLE_FOREGROUND,
        RATE_APP,
        FAQ,
        TERMS_CONDITION,
        SHARE,
        TUTORIAL,
        SITE_INSIGHT,
    }
}
