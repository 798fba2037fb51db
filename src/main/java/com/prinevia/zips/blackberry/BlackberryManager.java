/*
 * Public facade that forwards device queries, activity binding and refresh to a BlackberryDelegate
 * created in the constructor. isGoodAuthorized combines the supported and locked flags into one
 * answer.
 */
package com.prinevia.zips.blackberry;

import android.app.Activity;

import com.prinevia.logging.Logger;
import com.prinevia.zips.ZipsApp;

public class BlackberryManager {
    private BlackberryDelegate delegate;

    public BlackberryManager(ZipsApp application) {
        log("BlackberryManager()");
        delegate = new BlackberryDelegate(application);
    }

    private static void log(String string, Object... args) {
        Logger.logInfo("BlackberryManager: " + string, args);
    }

    /**
     * Returns whatever the delegate returns, which is null with the shown delegate, so callers
     * must accept a missing ID.
     */
    public String getDeviceId() {
        return delegate.getDeviceId();
    }

    public void bindActivity(Activity activity) {
        // Calls a static delegate method, so the result does not depend on this manager's delegate
        // instance.
        BlackberryDelegate.bindActivity(activity);
    }

    public String getDeviceName() {
        return delegate.getDeviceName();
    }

    public String getOsVersion() {
        return delegate.getOsVersion();
    }

    public boolean isSupported() {
        return delegate.isSupported();
    }

    public boolean isDeviceLocked() {
        return delegate.isDeviceLocked();
    }

    /**
     * Good (BlackBerry Dynamics) lets the app in while it is supported and the device is unlocked.
     */
    public boolean isGoodAuthorized() {
        // Example: with the shown delegate, isSupported() is false, so this returns false whatever
        // the lock state.
        return isSupported() && !isDeviceLocked();
    }

    public void refresh() {
        delegate.refresh();
    }
}
