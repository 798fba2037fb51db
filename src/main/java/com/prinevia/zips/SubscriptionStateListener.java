/*
 * Logs each license type change reported by the subscription listener and does nothing else.
 */
package com.prinevia.zips;

import com.prinevia.cloud.LicenseType;
import com.prinevia.cloud.SubscriptionListener;

class SubscriptionStateListener implements SubscriptionListener
{
    final ZipsApp app;

    SubscriptionStateListener(ZipsApp app)
    {
        this.app = app;
    }

    @Override
    public void onLicenseChanged(LicenseType licenseType)
    {
        ZipsApp.logDebug("onSubscriptionStateChange: " + licenseType);
    }
}
