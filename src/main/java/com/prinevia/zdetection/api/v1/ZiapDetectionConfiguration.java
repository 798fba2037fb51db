/*
 * Supplies the detection service hooks. It builds notifications that open the app's own launcher
 * activity and fixes a policy of auto-login and no foreground running. Device id and supported
 * certificates are delegated to a DefaultServiceDelegate. Each notification uses the app's icon
 * and gets a tap action only when the package has a launch intent.
 */
package com.prinevia.zdetection.api.v1;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.prinevia.cloud.DefaultServiceDelegate;
import com.prinevia.cloud.ZcloudServiceHooks;

/**
 * The Detection Configuration is used to specify custom configuration changes
 * for detection like defining the notification that will be displayed or
 * overriding certain customer IDs.
 */
public class ZiapDetectionConfiguration extends ZcloudServiceHooks {
    /**
     * Only getDeviceId and getSupportedCertificates use this delegate; the notification and policy
     * methods don't touch it.
     */
    private final ZcloudServiceHooks configuration = new DefaultServiceDelegate();

    @Override
    public Notification createInitializingNotification(Context context) {
        // The launch intent is null when the package has no launcher activity; the notification is
        // then shown without a tap action.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK lets the activity start from a non-activity context, and together with
            // CLEAR_TASK it clears the existing task, so a tap restarts at the launcher activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // build the notif
        NotificationCompat.Builder b = new NotificationCompat.Builder(context);
        b.setOngoing(true);
        b.setOnlyAlertOnce(true);
        b.setSmallIcon(context.getApplicationInfo().icon);
        if (intent != null) {
            // All three notifications use request code 0, flags 0 and the same intent, so Android
            // can return one matching PendingIntent for all of them.
            b.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
        }

        // The minimum notification priority keeps this ongoing notification low in the
        // shade. It is applied only above API 16.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            b.setPriority(NotificationCompat.PRIORITY_MIN);
        }

        Notification result = b.build();
        return result;
    }

    @Override
    public Notification createRequiresLoginNotification(Context context) {
        // build the notification to allow the user to login
        NotificationCompat.Builder b = new NotificationCompat.Builder(context);
        b.setOngoing(false);
        b.setOnlyAlertOnce(true);
        // Unlike the other two notifications, this one is not ongoing and auto-cancels, so it can
        // be swiped away and disappears once tapped.
        b.setAutoCancel(true);
        b.setSmallIcon(context.getApplicationInfo().icon);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            b.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
        }

        return b.build();
    }


    /**
     * @return boolean true always
     */
    @Override
    public boolean shouldAttemptAutoLogin() {
        return true;
    }

    /**
     * @return boolean false always
     */
    @Override
    public boolean shouldRunForeground() {
        return false;
    }

    @Override
    public Notification createRunningNotification(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // build the notif
        NotificationCompat.Builder b = new NotificationCompat.Builder(context);
        b.setOngoing(true);
        b.setOnlyAlertOnce(true);
        if (intent != null) {
            b.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
        }
        b.setSmallIcon(context.getApplicationInfo().icon);

        // Same rule as the initializing notification: minimum priority applies only from API 17
        // up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            b.setPriority(NotificationCompat.PRIORITY_MIN);
        }

        Notification result = b.build();
        return result;
    }

    @Override
    public String getDeviceId(Context context) {
        return configuration.getDeviceId(context);
    }

    @Override
    public String getSupportedCertificates() {
        return configuration.getSupportedCertificates();
    }
}
