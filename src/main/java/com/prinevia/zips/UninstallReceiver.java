/*
 * Broadcast receiver that, for each received intent carrying a data URI, posts an
 * AppUninstalledEvent with the package name and then a RefreshThreatEvent on ZipsBus.
 */
package com.prinevia.zips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.AppUninstalledEvent;
import com.prinevia.zips.events2.RefreshThreatEvent;

/** The Class UninstallReceiver. Listens to application removal. */
class UninstallReceiver extends BroadcastReceiver {

    /** The owner. */
    final ThreatHandler owner;

    /**
     * Instantiates a new uninstall receiver.
     *
     * @param owner the owner
     */
    UninstallReceiver(final ThreatHandler owner) {
        super();
        this.owner = owner;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without data is ignored entirely, and no event is posted.
        if (intent.getData() != null) {
            // For a package: URI, the scheme-specific part is the package name; e.g.
            // package:com.a.b gives com.a.b.
            final String packageName = intent.getData().getEncodedSchemeSpecificPart();
            ThreatHandler.log("  uninstallListener: " + packageName);

            // The uninstall event is posted before the refresh request.
            ZipsBus.post(AppUninstalledEvent.of(packageName));
            ZipsBus.post(RefreshThreatEvent.getInstance());
        }
    }
}
