/*
 * Reacts to a detected phishing URL by opening a URL check screen or by posting an alert
 * notification. Below Android 10, when SIUrlCheckActivity is enabled, the URL goes to that
 * activity marked as already detected. Otherwise two app receivers are registered for the alert's
 * whitelist and OK actions. A one-time token is stored in PhishingWhitelistReceiver.pendingToken,
 * and notification 2875 offers both actions. The whitelist action sends back the URL and token,
 * which PhishingWhitelistReceiver compares before whitelisting.
 */
package com.prinevia.zips;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.zdetection.api.v1.siteinsight.PhishingAlertCallback;
import com.prinevia.zips.insight.SIUrlCheckActivity;
import com.prinevia.zips.ui.util.ActivityOrientation;

import java.security.SecureRandom;

class PhishingAlertHandler implements PhishingAlertCallback
{
    final ZipsApp app;

    PhishingAlertHandler(ZipsApp app)
    {
        this.app = app;
    }

    @Override
    public void onPhishingAlert(String url)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ActivityOrientation.isActivityEnabled(SIUrlCheckActivity.class))
        {
            Intent intent = new Intent(app, SIUrlCheckActivity.class);
            intent.putExtra(Intent.EXTRA_TEXT,
                    url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("com.prinevia.phishing.already_detected", true);
            app.startActivity(intent);
        }
        else
        {
            // screenReceiver is registered for the whitelist action and connectivityReceiver for
            // the OK action. PhishingWhitelistReceiver and PhishingDismissReceiver each unregister
            // both, so the pair is registered again on every alert.
            app.registerReceiver(app.screenReceiver,
                    new IntentFilter("com.prinevia.phishing_alert.whitelist"));
            app.registerReceiver(app.connectivityReceiver,
                    new IntentFilter("com.prinevia.phishing_alert.ok"));

            String notificationTitle = app.getString(R.string.site_insight_title);
            String notificationMessage = app.getString(R.string.site_insight_title);

            final String CHANNEL_ID = "com.prinevia.phishing_alert";
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                CharSequence name = notificationTitle;
                String description = notificationMessage;
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        name,
                        importance);
                channel.setDescription(description);

                NotificationManager notificationManager = app.getSystemService(
                        NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }

            // Sixteen random bytes Base64-encoded without line breaks give a 24-character token (6
            // groups of 4, ending in padding). Storing it overwrites any earlier token, so only
            // the latest alert's whitelist action passes the check.
            byte[] tokenBytes = new byte[16];
            new SecureRandom().nextBytes(tokenBytes);
            String token = Base64.encodeToString(tokenBytes, Base64.NO_WRAP);
            PhishingWhitelistReceiver.pendingToken = token;

            Intent intent = new Intent("com.prinevia.phishing_alert.whitelist");
            // setPackage limits delivery of the broadcast to this app's own receivers.
            intent.setPackage(app.getPackageName());
            intent.putExtra(Intent.EXTRA_TEXT, url);
            intent.putExtra(PhishingWhitelistReceiver.EXTRA_TOKEN, token);
            // request code follows the phishing alert notification id
            PendingIntent pendingIntent = PendingIntent.getBroadcast(app,
                    2876,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // Both PendingIntents use request code 2876 but different actions, so they stay
            // distinct. FLAG_CANCEL_CURRENT cancels the previous alert's intent of the same action
            // before creating the new one.
            PendingIntent pIntent2 = PendingIntent.getBroadcast(app,
                    2876,
                    new Intent("com.prinevia.phishing_alert.ok"),
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // The OK intent serves both as an action and as the delete intent, so swiping the
            // alert away has the same effect as pressing OK. The URL is HTML-escaped before being
            // wrapped in the red underlined markup, so characters such as < or & in it show as
            // text.
            Notification notification = new NotificationCompat.Builder(app,
                    CHANNEL_ID)
                    .setAutoCancel(false)
                    .setContentTitle(app.getString(R.string.site_insight_threat_title))
                    .setContentText(Html.fromHtml(
                            app.getString(R.string.site_insight_notification_message,
                                    "<font color=\"red\"><u>" + TextUtils.htmlEncode(url) + "</u></font>")))
                    .addAction(R.drawable.ic_launcher,
                            app.getString(R.string.site_insight_whitelist),
                            pendingIntent)
                    .addAction(R.drawable.ic_launcher,
                            app.getString(R.string.ok),
                            pIntent2)
                    .setDeleteIntent(pIntent2)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .build();

            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(app);
            // phishing alert notification id
            notificationManager.notify(2875, notification);
        }
    }
}
