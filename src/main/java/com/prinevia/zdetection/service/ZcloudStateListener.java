/*
 * Reacts to login lifecycle callbacks for the runner service. Login start, and a missing token
 * when policy allows, queue a switch to foreground if the config asks for foreground running.
 * Login success may schedule a cloud stop and posts a status notification chosen by the current
 * cloud state. The remaining callbacks only write log lines.
 */
package com.prinevia.zdetection.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.prinevia.alerts.ResourceIds;
import com.prinevia.cloud.CloudManager;
import com.prinevia.cloud.LoginHandler;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.StatsStore;
import com.prinevia.license.ConfigController;
import com.prinevia.license.FeatureFlag;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;

import java.util.concurrent.TimeUnit;

class ZcloudStateListener implements LoginHandler.LoginListener {
    final ZcloudRunnerService service;

    ZcloudStateListener(ZcloudRunnerService service) {
        this.service = service;
    }

    @Override public void onLoginStarted(Context context, LoginHandler.LoginType type, String status) {
        ZcloudRunnerService.logMessage("onConnectionAttempt(" + type + "," + status + ")");
        // The switch is queued through queueSetForeground rather than applied directly.
        if (ZDetection2.getConfig().shouldRunForeground()) {
            service.queueSetForeground(true);
        }
    }

    @Override public void onLoginSuccess(Context context, LoginHandler.LoginType type, String status, String did, String token) {
        ZcloudRunnerService.logMessage("onLoginSuccess(" + type + ","+ status + ")");

        // When STAT_MALWARE_DATE reads 0, a stop is scheduled 30 seconds out, that is, 30000 ms.
        if (StatsStore.getLongStat("STAT_MALWARE_DATE") == 0) {
            CloudManager.getInstance().scheduleStop(TimeUnit.SECONDS.toMillis(30));
        }


        if (ZDetection2.getConfig().shouldRunForeground()) {
            // getSystemService can return null, and then no notification is posted.
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                int notificationId = 0;
                Notification notification = null;

                // RUNNING picks the running notification and AUTHENTICATING picks the initializing
                // one. Both use the same id, so posting replaces the earlier notification with
                // that id.
                if (CloudManager.getInstance().getDetectionState().cloudState == ZCloudState.RUNNING) {
                    notificationId = ResourceIds.zdetection_notification_id;
                    notification = ZDetection2.getConfig().createRunningNotification(service);

                } else if(CloudManager.getInstance().getDetectionState().cloudState == ZCloudState.AUTHENTICATING) {
                    notificationId = ResourceIds.zdetection_notification_id;
                    notification = ZDetection2.getConfig().createInitializingNotification(service);
                } else {
                    // Any other cloud state posts nothing.
                    return;
                }

                notificationManager.notify(
                        notificationId,
                        notification);
            }
        }
    }

    /**
     * This callback and the ones below it, except onLoginNoToken, only log.
     */
    @Override public void onLoginDenied(Context context, LoginHandler.LoginType type) {
        ZcloudRunnerService.logMessage("onLicenseExpired()");
    }

    @Override public void onLoginBlocked(Context context, LoginHandler.LoginType type) {
        ZcloudRunnerService.logMessage("onLicenseLimitExceeded");
    }

    @Override public void onLoginRejected(Context context, LoginHandler.LoginType type) {
        ZcloudRunnerService.logMessage("onAuthFailed(" + type + ")");
    }


    @Override public void onLogout(Context context) {
        ZcloudRunnerService.logMessage("onLogout(): ");
    }

    @Override public void onLoginError(Context context, Exception exception) {
        // exception must be non-null, since toString is called on it.
        ZcloudRunnerService.logMessage("onException(): " + exception.toString());
    }


    /**
     * All three conditions must hold: detection is not gated on login, the license is valid, and
     * the config wants foreground. Evaluation stops at the first false condition.
     */
    @Override public void onLoginNoToken(Context context, LoginHandler.LoginType type) {
        if (!ConfigController.isFeatureEnabled(FeatureFlag.DETECTION_ONLY_AFTER_LOGIN) &&
                ConfigController.isLicenseValid()
                && ZDetection2.getConfig().shouldRunForeground())
            service.queueSetForeground(true);
    }
}
