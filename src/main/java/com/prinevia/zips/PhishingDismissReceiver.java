/*
 * Cancels the phishing alert notification (id 2875) and unregisters both receivers that
 * PhishingAlertHandler registers for the alert. It unregisters through the application object it
 * was given rather than through the receiving context.
 */
package com.prinevia.zips;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PhishingDismissReceiver extends BroadcastReceiver
{
    final ZipsApp app;

    PhishingDismissReceiver(ZipsApp app)
    {
        this.app = app;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NotificationManager mNotifyMgr = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // phishing alert notification id
        mNotifyMgr.cancel(2875);

        app.unregisterReceiver(app.screenReceiver);
        app.unregisterReceiver(app.connectivityReceiver);
    }
}
