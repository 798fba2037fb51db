package com.prinevia.cloud;

import android.app.Notification;
import android.content.Context;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import java.util.UUID;

/**
 * The hooks used until the host app sets its own: no foreground service, auto-login allowed, no
 * certificates of its own, and a device id made from ANDROID_ID and the package name.
 */
public class DefaultServiceDelegate extends ZcloudServiceHooks {

    @Override
    public boolean shouldRunForeground() {
        return false;
    }

    @Override
    public Notification createInitializingNotification(Context context) {
        return createNotification(context, true);
    }

    @Override
    public Notification createRequiresLoginNotification(Context context) {
        return createNotification(context, false);
    }

    @Override
    public Notification createRunningNotification(Context context) {
        return createNotification(context, true);
    }

    private static Notification createNotification(Context context, boolean ongoing) {
        return new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setOngoing(ongoing)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((androidId + context.getPackageName()).getBytes()).toString();
    }

    @Override
    public String getSupportedCertificates() {
        return null;
    }

    @Override
    public boolean shouldAttemptAutoLogin() {
        return true;
    }
}
