/*
 * Runs a brief, animation-free activity that tries to bring the cloud detection session back up.
 * start forwards an optional bundle: its "msg" is posted as a notification, and its "commands_url"
 * is handed to the app when no login is attempted. onCreate loads the license config if needed,
 * then either finishes at once or registers loginCallback and posts a state command. finish
 * removes the callback only while autoLoginInProgress is set; onResume, once logged in, and any
 * touch also end the activity.
 */
package com.prinevia.zips.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.license.ConfigController;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zips.R;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.framework.FrameworkUtils;

public class DormancyStartActivity extends AppCompatActivity {

    /**
     * True only between registering loginCallback in onCreate and the next finish; finish reads it
     * to decide whether the callback must be removed.
     */
    private boolean autoLoginInProgress = false;
    /**
     * Filled from the intent extras in onCreate; commandsUrl stays empty unless the extras contain
     * commands_url.
     */
    boolean hasCommandsUrl = false;
    String commandsUrl = "";
    private String message = "";

    /**
     * One listener instance, so the object registered in onCreate is the same one removed in
     * finish.
     */
    private final DetectionStateCallback loginCallback = new DetectionStateListener(this);

    /**
     * Created on the first notification on Android O and later, then reused for later
     * notifications from this activity instance.
     */
    private NotificationChannel notificationChannel = null;

    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, DormancyStartActivity.class);
        // NEW_TASK lets callers start this activity from non-activity contexts; NO_ANIMATION pairs
        // with overridePendingTransition(0, 0) in onCreate.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    static void log(String text) {
        Logger.logInfo("DormancyStartActivity: " + text);
    }

    final void showNotification(String text) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the notification service, nothing is posted.
        if (notificationManager == null) {
            return;
        }
        // Tapping the notification opens the app's launch intent; with request code 0 and no
        // flags, an equal existing PendingIntent is returned as it is.
        PendingIntent intent = PendingIntent.getActivity(
                getApplicationContext(),
                0,
                FrameworkUtils.getLaunchIntent(getApplicationContext()),
                0);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel == null) {
                String channelId = "dormancy_channel";
                CharSequence channelName = getResources().getString(R.string.app_label);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                notificationChannel = new NotificationChannel(channelId, channelName, importance);
                // The channel is built with IMPORTANCE_HIGH but lowered to IMPORTANCE_DEFAULT
                // before it is registered, so DEFAULT is what the system receives.
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
        } else {
            // Before O there are no channels, so the builder without a channel id is used.
            builder = new NotificationCompat.Builder(getApplicationContext());
        }
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        builder.setContentText(text);
        builder.setContentIntent(intent);
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        // A fixed notification id makes each new message replace the previous one instead of
        // stacking.
        notificationManagerCompat.notify(R.id.zdetection_notification_id, builder.build());
    }

    @Override
    public void finish() {
        super.finish();
        log("finish()");
        // Removes the callback only if it was registered; clearing the flag afterwards keeps
        // repeated finish calls from removing it again.
        if (autoLoginInProgress) {
            ZDetection2.removeDetectionStateCallback(loginCallback);
        }
        autoLoginInProgress = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dormancy_start);

        overridePendingTransition(0, 0);

        log("onCreate: SDK_INT=" + Build.VERSION.SDK_INT);
        Bundle args = getIntent().getExtras();
        if (args != null) {
            // Uses containsKey rather than a null check, so a key present with a null value still
            // sets hasCommandsUrl.
            hasCommandsUrl = args.containsKey("commands_url");
            if (hasCommandsUrl) {
                commandsUrl = args.getString("commands_url");
            }
            message = args.getString("msg");
        }

        // isEmpty covers both a missing msg (null) and an empty one, so neither posts a
        // notification.
        if (!TextUtils.isEmpty(message)) {
            showNotification(message);
        }

        if (!ConfigController.isLicenseValid()) {
            ConfigController.initConfig(getApplicationContext());
        }
        // These values drive the branch below, where && binds tighter than ||: the activity
        // finishes immediately when there is neither an auth token nor activation, or when the
        // cloud is already running.
        log("\tAuth Token: " + ZDetection2.hasAuthToken(getApplicationContext()));
        log("\tAuto Config: " + ZDetection2.isActivated(getApplicationContext()));
        log("\tLogged In: " + ZDetection2.isCloudRunning());

        // Without credentials, or when already logged in, there is nothing to wait for.
        if (!ZDetection2.hasAuthToken(getApplicationContext()) && !ZDetection2.isActivated(getApplicationContext()) || ZDetection2.isCloudRunning()) {
            log("\tDon't need to or can't log in. Finish.");
            // Commands are read only on this immediate-finish path; the auto-login path leaves
            // commandsUrl in the fields.
            if (hasCommandsUrl) {
                ZipsApp.getInstance().readCommands(commandsUrl);
            }
            finish();
        } else {
            log("\tAttempting an auto login.");
            // The flag is set before registering, so any finish that comes afterwards removes the
            // callback.
            autoLoginInProgress = true;
            ZDetection2.addDetectionStateCallback(loginCallback, true);
            // The state command is posted only after the callback is registered.
            ZipsApp.getInstance().postStateCommand();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume()");
        // Finishes if the login completed before the activity resumed.
        if (ZDetection2.isCloudRunning()) {
            log("\tAlready logged in. Finish.");
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        log("onStart()");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        log("User Touched screen, aborting...");
        finish();
        // Any touch cancels the wait; the event is reported as not consumed.
        return false;
    }

}
