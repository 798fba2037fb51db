package com.prinevia.cloud;

import android.app.Notification;
import android.content.Context;

/**
 * Supplied by the host app: foreground mode, the notification for each service state, device
 * identity, signing certificates and auto-login.
 */
public abstract class ZcloudServiceHooks {
    public abstract boolean shouldRunForeground();
    public abstract Notification createInitializingNotification(Context context);
    public abstract Notification createRequiresLoginNotification(Context context);
    public abstract Notification createRunningNotification(Context context);

    /**
     * Implementors should return a unique device identifier for their
     * application.
     */
    public abstract String getDeviceId(Context context);

    /**
     * Implementors return the application signing certificates in a
     * format appropriate for zCloud.
     */
    public abstract String getSupportedCertificates();

    /**
     * Whether an automatic login should be attempted.
     */
    public abstract boolean shouldAttemptAutoLogin();
}
