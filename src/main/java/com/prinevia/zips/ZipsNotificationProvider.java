/*
 * Supplies the detection service with its notifications, the device ID, a certificate tag and two
 * startup decisions. On Android 8 and above, a minimum-importance running channel backs the
 * initializing, running, logged-out and login notices. A high-importance threat channel backs the
 * threat and tutorial alerts. Most content intents open the app's launch screen, while the threat
 * and tutorial notices use intents from the caller. Auto-login is refused by any of three
 * configuration checks before activation state is consulted.
 */
package com.prinevia.zips;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.cloud.ZcloudServiceHooks;
import com.prinevia.logging.Logger;
import com.prinevia.zips.framework.FrameworkUtils;

import java.util.UUID;

/**
 * Provides the notifications and settings used by the detection service while ZIPS is running.
 */

public class ZipsNotificationProvider extends ZcloudServiceHooks
{
    /**
     * Cached so each channel is registered once per provider instance. Each stays null until the
     * first builder of its kind is made, and stays null for good below Android 8.
     */
    private NotificationChannel runningChannel;
    private NotificationChannel threatChannel;

    public ZipsNotificationProvider()
    {
        runningChannel = null;
        threatChannel = null;
    }
    
    private void log(String message)
    {
        Logger.logInfo("ZipsDetectionConfiguration: " + message);
    }

    private NotificationCompat.Builder createRunningBuilder(Context context)
    {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (runningChannel == null)
            {
                NotificationManager mNotifyMgr = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);

                CharSequence name = context.getString(R.string.app_label);
                int importance = NotificationManager.IMPORTANCE_HIGH;

                runningChannel = new NotificationChannel("running_channel_id",
                        name,
                        importance);
                // The HIGH importance given to the constructor is replaced by MIN before
                // registration, so this channel is registered at minimum importance;
                // ServerLogoutHandler creates a channel with the same id.
                runningChannel.setImportance(NotificationManager.IMPORTANCE_MIN);
                mNotifyMgr.createNotificationChannel(runningChannel);
            }
            builder = new NotificationCompat.Builder(context, runningChannel.getId());
        }
        else
        {
            // Below Android 8 there are no channels, so the builder is made without one.
            builder = new NotificationCompat.Builder(context);
        }

        return builder;
    }

    private NotificationCompat.Builder createThreatBuilder(Context context)
    {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (threatChannel == null)
            {
                NotificationManager mNotifyMgr = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);

                CharSequence name = context.getString(R.string.app_label);
                int importance = NotificationManager.IMPORTANCE_HIGH;

                threatChannel = new NotificationChannel("threat_channel_id",
                        name,
                        importance);
                // HIGH is kept through registration, so this channel alerts more strongly than the
                // running channel.
                threatChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                mNotifyMgr.createNotificationChannel(threatChannel);
            }
            builder = new NotificationCompat.Builder(context, threatChannel.getId());
        }
        else
        {
            builder = new NotificationCompat.Builder(context);
        }

        return builder;
    }

    /**
     * Builds a dismissable notice on the running channel asking for EULA acceptance; tapping it
     * clears the app's task and opens the launch screen.
     */
    Notification buildLoggedOutNotification(Context context)
    {
        NotificationCompat.Builder builder = createRunningBuilder(context);
        builder.setColor(context.getResources().getColor(R.color.notification_background_color));
        builder.setOngoing(false);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true); // make only dismisable
        builder.setSmallIcon(R.drawable.ic_warning_notification);
        builder.setContentTitle(context.getString(R.string.app_name));
        Intent intent = FrameworkUtils.getLaunchIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        builder.setContentIntent(contentIntent);
        builder.setContentText(context.getString(R.string.prinevia_s_eula_must_be_accepted_));
        Notification notification = builder.build();
        return notification;
    }

    Notification buildThreatNotification(Context context,
                               PendingIntent pendingIntent,
                               String message,
                               String title)
    {
        NotificationCompat.Builder builder = createThreatBuilder(context);
        // Ongoing combined with auto-cancel: the user cannot swipe the notice away, but tapping it
        // removes it.
        builder.setOngoing(true);
        builder.setColor(context.getResources().getColor(R.color.notification_background_color));
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_warning_notification);
        // The message argument becomes the title and content info, while title becomes the body
        // text and its expanded big-text form.
        builder.setContentTitle(message);
        builder.setContentText(title);
        builder.setAutoCancel(true);
        // The default sound, vibration and high priority take effect below Android 8; from Android
        // 8 the threat channel's settings govern.
        android.net.Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(soundUri);
        builder.setContentIntent(pendingIntent);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(title));
        builder.setContentInfo(message);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        Notification notification = builder.build();
        return notification;
    }

    /**
     * Builds a tutorial prompt on the high-importance threat channel. The caller's intent is
     * wrapped in an activity PendingIntent with request code 0, and the prompt clears when tapped.
     */
    Notification buildTutorialNotification(Context context, Intent intent)
    {
        NotificationCompat.Builder builder = createThreatBuilder(context);
        builder.setColor(context.getResources().getColor(R.color.notification_background_color));
        builder.setSmallIcon(R.drawable.ic_running_notification);
        builder.setContentTitle(context.getString(R.string.tutorial_notification_title,
                context.getString(R.string.app_name)));

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        builder.setContentIntent(contentIntent);

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        builder.setAutoCancel(true);

        Notification notification = builder.build();
        return notification;
    }

    /**
     * Removes any logged-out notification first (the id ServerLogoutHandler posts under), then
     * returns an ongoing initializing notice for the caller to show.
     */
    @Override
    public Notification createInitializingNotification(Context context)
    {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(R.id.logged_out_notification_id);

        NotificationCompat.Builder builder = createRunningBuilder(context);
        builder.setColor(context.getResources().getColor(R.color.notification_background_color));
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setSmallIcon(R.drawable.ic_loading_notification);
        builder.setContentTitle(context.getString(R.string.app_name));
        Intent intent = FrameworkUtils.getLaunchIntent(context);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        builder.setContentIntent(contentIntent);
        builder.setContentText(context.getString(R.string.zips_is_initializing_));
        // Minimum priority is set only above API 16, that is from API 17.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
        {
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        Notification notification = builder.build();
        return notification;
    }

    @Override
    public Notification createRequiresLoginNotification(Context context)
    {
        NotificationCompat.Builder builder = createRunningBuilder(context);

        builder.setColor(context.getResources().getColor(R.color.notification_background_color));
        builder.setOngoing(false);
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true); // make only dismisable
        builder.setSmallIcon(R.drawable.ic_warning_notification);
        builder.setContentTitle(context.getString(R.string.app_name));
        Intent intent = FrameworkUtils.getLaunchIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 1 keeps this PendingIntent separate from the code-0 ones wrapping the same
        // launch intent, because intent flags alone do not make PendingIntents distinct.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, intent, 0);
        builder.setContentIntent(contentIntent);
        builder.setContentText(context.getString(R.string.you_have_been_logged_out_of_zips_tap_here_to_login_again_));
        Notification notification = builder.build();
        return notification;
    }

    @Override
    public Notification createRunningNotification(Context context)
    {
        NotificationCompat.Builder builder = createRunningBuilder(context);
        builder.setOngoing(true);
        builder.setColor(context.getResources().getColor(R.color.notification_background_color));
        Intent intent = FrameworkUtils.getLaunchIntent(context);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(R.drawable.ic_running_notification);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.zips_is_protecting_your_device_));
        // Secret visibility hides the notice on a secure lock screen; it is set only above API 21,
        // that is from API 22.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            builder.setVisibility(Notification.VISIBILITY_SECRET);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
        {
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
        }
        Notification notification = builder.build();
        return notification;
    }

    @Override
    public String getDeviceId(Context context)
    {
        // The fallback applies when no IMEI is available, whether it is empty, null or blocked by
        // a permission error. It is a name-based UUID from ANDROID_ID plus the package name, so
        // the same device and package always give the same ID. A null ANDROID_ID enters the string
        // as the text null.
        String imei = DeviceIds.getImei(context);
        if (TextUtils.isEmpty(imei))
        {
            imei = UUID.nameUUIDFromBytes(
                    (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) +
                            context.getPackageName()).getBytes()).toString();
        }

        return imei;
    }

    @Override
    public String getSupportedCertificates()
    {
        return ZipsInfoSingleton.getInstance().getTag();
    }

    @Override
    public boolean shouldAttemptAutoLogin()
    {
        log("shouldAttemptAutoLogin()");

        // getAutoLoginOverride returns null, so control always reaches the checks below.
        Boolean override = DeviceIds.getAutoLoginOverride();
        if (override != null)
        {
            return override;
        }

        // Each of the three manager checks returns false when its manager exists and reports
        // itself configured; a null manager is skipped.
        if (ZipsApp.getInstance().getBlackberryManager() != null &&
                ZipsApp.getInstance().getBlackberryManager().isSupported())
        {
            log("\tisGoodConfigured=true");
            return false;
        }

        if (ZipsApp.getInstance().getSubscriptionManager() != null &&
                ZipsApp.getInstance().getSubscriptionManager().isSubscriptionConfigured())
        {
            log("\tisSubscriptionConfigured=true");
            return false;
        }

        if (ZipsApp.getInstance().getIntuneManager() != null &&
                ZipsApp.getInstance().getIntuneManager().isIntuneEnabled())
        {
            log("\tisInTuneConfigured=true");
            return false;
        }

        // Reached only when no manager refuses; auto-login then follows ZDetection2's activation
        // state.
        boolean allowed = ZDetection2.isActivated(ZipsApp.getInstance().getApplicationContext());
        log("\tshouldAttemptAutoLogin=" + allowed);
        return allowed;
    }

    @Override
    public boolean shouldRunForeground()
    {
        // Below Android 6 the service never runs in the foreground; from Android 6 the
        // service_foreground preference decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return ZipsPreferences.getBoolean("service_foreground");
        }

        return false;
    }
}
