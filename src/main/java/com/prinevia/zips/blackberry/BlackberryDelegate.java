/*
 * Device hooks whose methods all do nothing or return null or false. Through BlackberryManager the
 * device counts as unsupported and unlocked, with no ID, name or OS version.
 */
package com.prinevia.zips.blackberry;

import android.app.Activity;

import com.prinevia.zips.ZipsApp;

class BlackberryDelegate {

    BlackberryDelegate(ZipsApp application) {}

    static void bindActivity(Activity activity) {}

    void refresh() {}

    String getDeviceId() {
        return null;
    }

    String getDeviceName() {
        return null;
    }

    String getOsVersion() {
        return null;
    }

    boolean isSupported() {
        return false;
    }

    boolean isDeviceLocked() {
        return false;
    }

}
