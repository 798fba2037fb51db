/*
 * Turns a server logout command into a notification and a forced-logout event. On Android 8 and
 * above, while app.threatChannel is still null, it creates a channel with id "running_channel_id"
 * and caches it there. The notification shows the URL as its text and opens the app's launch
 * screen in a fresh task. It then posts ForcedLogoutEvent.of(true) on ZipsBus.
 */
package com.prinevia.zips;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.prinevia.cloud.UrlListener;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ForcedLogoutEvent;
import com.prinevia.zips.framework.FrameworkUtils;

class ServerLogoutHandler implements UrlListener
{
    final ZipsApp app;

    ServerLogoutHandler(ZipsApp app)
    {
        this.app = app;
    }

    @Override
    public void onCommandUrl(String url)
    {
        ZipsApp.logDebug("onServerLogout: " + url);
        NotificationCompat.Builder builder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (app.threatChannel == null)
            {
                NotificationManager mNotifyMgr = (NotificationManager)
                        app.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotifyMgr != null)
                {
                    CharSequence name = app.getString(R.string.app_label);
                    int importance = NotificationManager.IMPORTANCE_HIGH;

                    app.threatChannel = new NotificationChannel("running_channel_id",
                            name,
                            importance);
                    // The importance passed to the constructor is overridden before registration,
                    // so the channel is registered with default importance.
                    app.threatChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                    mNotifyMgr.createNotificationChannel(app.threatChannel);
                }
            }
            builder = new NotificationCompat.Builder(app.getApplicationContext(),
                    app.threatChannel.getId());
        }
        else
        {
            builder = new NotificationCompat.Builder(app.getApplicationContext());
        }
        builder.setOngoing(false);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true); // make only dismisable
        builder.setSmallIcon(R.drawable.ic_warning_notification);
        builder.setContentTitle(app.getString(R.string.you_have_been_logged_out_of_zips_logout_reason_));
        Intent intent = FrameworkUtils.getLaunchIntent(app.getApplicationContext());
        // NEW_TASK is needed when starting from the application context; together with CLEAR_TASK,
        // the app's existing task is cleared before the launch screen opens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(
                app.getApplicationContext(),
                0,
                intent,
                0);
        builder.setContentIntent(contentIntent);
        // Concatenating with an empty string shows a null URL as the text null instead of
        // throwing.
        builder.setContentText("" + url);
        NotificationManagerCompat nm =
                NotificationManagerCompat.from(app.getApplicationContext());
        // ZipsNotificationProvider cancels this same id when it builds the initializing
        // notification.
        nm.notify(R.id.logged_out_notification_id, builder.build());

        ZipsBus.post(ForcedLogoutEvent.of(true));
    }
}
