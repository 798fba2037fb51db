/*
 * Asks subscribers to log the user out, with a flag telling whether the app should be killed as
 * well; instances are built only by of(killApp).
 */
package com.prinevia.zips.events2;

public class ForcedLogoutEvent {
    private boolean killApp = true;

    private ForcedLogoutEvent(boolean killApp) {
        this.killApp = killApp;
    }

    public static ForcedLogoutEvent of(boolean killApp) {
        return new ForcedLogoutEvent(killApp);
    }

    public boolean isKillApp() {
        return killApp;
    }

    @Override
    public String toString() {
        return "ForcedLogoutEvent: killApp=" + killApp;
    }
}
