/*
 * Acts on the phishing alert's whitelist broadcast only when it carries the token that
 * PhishingAlertHandler stored last. On a match it clears the token, whitelists the URL through
 * ZVpnService, cancels notification 2875 and unregisters both alert receivers.
 */
package com.prinevia.zips;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prinevia.zdetection.service.ZVpnService;

class PhishingWhitelistReceiver extends BroadcastReceiver
{
    static final String EXTRA_TOKEN = "com.prinevia.phishing_alert.token";

    // token of the whitelist action in the current phishing alert notification
    static volatile String pendingToken;

    final ZipsApp app;

    PhishingWhitelistReceiver(ZipsApp app)
    {
        this.app = app;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The volatile field is read once so the comparison uses a single value.
        String expected = pendingToken;
        String token = intent.getStringExtra(EXTRA_TOKEN);
        // No stored token, a missing extra or a different value ends here with no effect.
        if (expected == null || !expected.equals(token))
        {
            return;
        }
        // Clearing the token makes it single-use, so a repeated broadcast with the same token is
        // ignored.
        pendingToken = null;

        String url = intent.getStringExtra(Intent.EXTRA_TEXT);
        ZVpnService.whitelistUrl(context, url);
        NotificationManager mNotifyMgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // phishing alert notification id
        mNotifyMgr.cancel(2875);

        app.unregisterReceiver(app.screenReceiver);
        app.unregisterReceiver(app.connectivityReceiver);
    }
}
