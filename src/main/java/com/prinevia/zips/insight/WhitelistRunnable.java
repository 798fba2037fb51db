/*
 * Adds the activity's current URL to the VPN service's whitelist, then continues to the URL
 * through the activity's usual browser selection.
 */
package com.prinevia.zips.insight;

import com.prinevia.zdetection.service.ZVpnService;

class WhitelistRunnable implements Runnable {
    final WhitelistClickListener clickHost;

    WhitelistRunnable(WhitelistClickListener clickHost) {
        this.clickHost = clickHost;
    }

    @Override
    public void run() {
        ZVpnService.whitelistUrl(clickHost.activity, clickHost.activity.url);
        clickHost.activity.continueToUrl();
    }
}
