package com.prinevia.cloud;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.prinevia.threat.checks.AdbPackageVerificationCheck;
import com.prinevia.threat.checks.AlwaysOnVpnCheck;
import com.prinevia.threat.checks.DeveloperModeCheck;
import com.prinevia.threat.checks.GoogleVerifyAppsCheck;
import com.prinevia.threat.checks.OtaUpdatesDisabledCheck;
import com.prinevia.threat.checks.ThreatCheck;
import com.prinevia.threat.checks.UnknownSourcesCheck;
import com.prinevia.threat.checks.UsbDebuggingCheck;

/**
 * Told of changes to the system settings CloudManager registers it for, on the given handler; runs
 * the checks of those settings.
 */
class SettingsObserver extends ContentObserver {
    final CloudManager cloud;

    SettingsObserver(CloudManager cloud, Handler handler) {
        super(handler);
        this.cloud = cloud;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        CloudManager.log("Setting changed: " + uri);
        for (ThreatCheck check : new ThreatCheck[]{new UnknownSourcesCheck(), new DeveloperModeCheck(),
                new UsbDebuggingCheck(), new GoogleVerifyAppsCheck(), new AlwaysOnVpnCheck(),
                new AdbPackageVerificationCheck(), new OtaUpdatesDisabledCheck()}) {
            try {
                check.dispatch(ZDetection2.getAppContext(), null);
            } catch (Exception e) {
                CloudManager.log("  " + check.getThreatType() + ": " + e);
            }
        }
    }
}
