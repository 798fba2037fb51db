/*
 * Runs the app's startup and login flow as one state machine, and holds the managers,
 * notifications and threat list that the rest of the app reads through getInstance. Event-bus
 * subscribers, the install referrer result, permission results and detection state changes all
 * call postStateCommand, which queues at most one PROCESS_STATES message on stateHandler.
 * StateHandler then walks a fixed chain of checks: init gates, auto-login, Blackberry, InTune,
 * subscription, OAuth, error state and cloud state. It posts the first non-null SetUIEvent as the
 * sticky UI state. The chain reads shared fields of this instance, chiefly detectionState,
 * referrerReceived, permissionCheckDone and autoLoginPending, and several steps rewrite
 * detectionState locally before later steps read it.
 */
package com.prinevia.zips;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.cloud.StatusListener;
import com.prinevia.cloud.SubscriptionListener;
import com.prinevia.cloud.UrlListener;
import com.prinevia.logging.Logger;
import com.prinevia.logging.PermissionChecker2;
import com.prinevia.logging.PermissionListener;
import com.prinevia.logging.StatsStore;
import com.prinevia.dangerzone.DangerZoneManager;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.PermissionRequiredCallback;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZThreatDisposition;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.siteinsight.PhishingAlertCallback;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zips.blackberry.BlackberryManager;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.DangerZoneStateEvent;
import com.prinevia.zips.events2.DetectionStateChangedEvent;
import com.prinevia.zips.events2.EmptyEvent;
import com.prinevia.zips.events.messages.EulaAcceptedEvent;
import com.prinevia.zips.bus.events.ExitAppEvent;
import com.prinevia.zips.events2.ForcedLogoutEvent;
import com.prinevia.zips.events2.LoginRequestEvent;
import com.prinevia.zips.events2.OAuthIntentEvent;
import com.prinevia.zips.events2.OAuthResultEvent;
import com.prinevia.zips.events2.OAuthStateEvent;
import com.prinevia.zips.events2.RefreshThreatEvent;
import com.prinevia.zips.events2.SetUIEvent;
import com.prinevia.zips.events2.StubEvent;
import com.prinevia.zips.events2.SubscriptionEvent;
import com.prinevia.zips.events2.WifiChangedEvent;
import com.prinevia.zips.events2.ZipsIntentEvent;
import com.prinevia.zips.eula.EulaManager;
import com.prinevia.zips.eula.EulaTextProvider;
import com.prinevia.zips.framework.FrameworkUtils;
import com.prinevia.zips.insight.SiteInsightManager;
import com.prinevia.zips.intune.InTuneManager;
import com.prinevia.zips.intune.InTuneStateEvent;
import com.prinevia.zips.license.LicenseInfo;
import com.prinevia.zips.license.LicenseStatus;
import com.prinevia.zips.license.UnsupportedLicense;
import com.prinevia.zips.locator.LocatorAuthMethod;
import com.prinevia.zips.locator.LocatorManager;
import com.prinevia.zips.locator.LocatorResponse;
import com.prinevia.zips.locator.LocatorStateEvent;
import com.prinevia.zips.openid.OpenIdManager;
import com.prinevia.zips.ping.PingManager;
import com.prinevia.zips.ping.PingSession;
import com.prinevia.zips.tutorial.TutorialManager;
import com.prinevia.zips.ui.PermissionJustificationActivity;
import com.prinevia.zips.ui.ThreatPopupActivity;
import com.prinevia.zips.ui.util.NetworkUIHelper;
import com.prinevia.zips.ui.util.SchemeUriParser;
import com.prinevia.zips.ui.util.FeatureFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the permission, detection-state and install-referrer callbacks itself, so each of
 * those results lands in this instance and ends by queueing a state pass.
 */
public class ZipsApp extends Application implements PermissionListener, DetectionStateCallback, InstallReferrerStateListener {

    /**
     * Assigned in onCreate before super.onCreate and initialize4 run; static callers that run
     * before onCreate get null.
     */
    private static ZipsApp instance;

    /**
     * Builds every notification shown here; the same object is also handed to
     * ZDetection2.setServiceHooks and decides shouldAttemptAutoLogin for the state machine.
     */
    private final ZipsNotificationProvider notificationConfig = new ZipsNotificationProvider();
    /**
     * One fixed id for every threat notification, so a new threat replaces the notification
     * already shown instead of adding a second one, and cancelThreatNotification removes it.
     */
    private final int threatNotificationId = 40;

    /**
     * Gate for processInitState: while false, every pass stops at SPLASH. It becomes true when the
     * referrer callback finishes, or right away in initialize4 when the device is already
     * activated.
     */
    private boolean referrerReceived = false;
    /**
     * Starts from FeatureFlags.supportsPhoneState and may be overwritten by a "zconfig" referrer;
     * when false, READ_PHONE_STATE is taken out of the first permission request.
     */
    private boolean imeiReferrer = false;
    /**
     * No method of this class assigns it; its package access lets other classes in the package set
     * it. While true, showThreatNotification still notifies but does not queue the threat in
     * activeThreats.
     */
    boolean appShowing = false;

    public static ZipsApp getInstance() {
        return instance;
    }

    private AccessibilityManager accessibilityManager;

    /**
     * Sends the text as a TYPE_ANNOUNCEMENT event tagged with this package, only when
     * accessibility is enabled; with it off the call does nothing. accessibilityManager is set in
     * initialize4, so the call relies on that having run.
     */
    public void sendAccessibilityAnnouncement(String message) {

        if (accessibilityManager.isEnabled() && accessibilityManager.isEnabled()) {
            AccessibilityEvent e = AccessibilityEvent.obtain();
            e.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            e.setPackageName(this.getPackageName());
            e.getText().add(message);
            accessibilityManager.sendAccessibilityEvent(e);
        }
    }

    public void removePendingIntent(Intent threatActivityIntent) {
        if (activeThreats.size() > 0) {
            activeThreats.remove(threatActivityIntent);
        }
    }

    /**
     * Notifies at most once per threat type while that type is queued in activeThreats, and the
     * tap opens the app's launch intent. Threats are queued newest-first, and only while the app
     * is not showing. Example: threat type X arrives while hidden, so it notifies and the list
     * becomes [X]; a second X finds X already queued and does nothing. While the app is showing,
     * the list stays empty, so every X notifies again and replaces the same notification.
     */
    public void showThreatNotification(Threat threat) {
        NotificationManager notificationManager = (NotificationManager) getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null && !containsThreatType(threat, activeThreats)) {
            // A fixed request code with an equal launch intent and flags 0 makes
            // PendingIntent.getActivity hand back any matching existing pending intent rather than
            // a changed one.
            int requestCode = 56;
            PendingIntent threatActivityPendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, FrameworkUtils.getLaunchIntent(getApplicationContext()), 0);

            Notification notification = notificationConfig.buildThreatNotification(getApplicationContext(), threatActivityPendingIntent, threat.getHumanThreatName(), threat.getAlertText().toString());
            notificationManager.notify(threatNotificationId, notification);

            // Inserted at index 0, so activeThreats keeps the newest queued threat first.
            if (!isAppShowing()) {
                activeThreats.add(0, threat);
            }
        }
    }

    /**
     * Cancels only the shared threat notification; activeThreats is left as it is, and the
     * RefreshThreatEvent handler clears or prunes it itself.
     */
    public void cancelThreatNotification() {

        NotificationManager notificationManager = (NotificationManager) getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(threatNotificationId);
        }
    }

    /**
     * Cancels any notification by id through the system service; it does nothing when the service
     * is unavailable.
     */
    public void cancelNotification(int id){

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    /**
     * Uses the tutorial layout's resource id as the notification id, so a repeat replaces the
     * earlier tutorial notification; when the builder returns null, nothing is posted.
     */
    public void showTutorialNotification(Intent message) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            Notification notification = notificationConfig.buildTutorialNotification(this, message);
            if (notification != null) {
                notificationManager.notify(R.layout.zips_tutorial, notification);
            }
        }
    }

    /**
     * The show branch posts the requires-login notification under R.id.activate_button and listens
     * for locale changes; the hide branch stops listening and cancels it. It is called from
     * processOAuthState when an OpenID login is needed but no activity is available to start it.
     */
    private void updateLoginNotification(boolean show) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            if (show) {
                Notification notification = notificationConfig.createRequiresLoginNotification(this);
                if (notification != null) {
                    notificationManager.notify(R.id.activate_button, notification);
                }
                // Registered even when the builder returned null. Both this and the EULA
                // notification share the one localeReceiver.
                registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
            } else {
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered, for example hiding before anything was shown; swallowing it
                    // lets hide be called in any order.
                    this.unregisterReceiver(localeReceiver);
                } catch (Exception e) {}

                notificationManager.cancel(R.id.activate_button);
            }
        }
    }

    /**
     * Same show/hide pattern as the login notification, keyed by R.id.eula_accept. It is shown
     * from processInitState when the EULA was declined, and hidden by EulaAcceptedEvent and
     * ExitAppEvent.
     */
    void updateEulaNotification(boolean show) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            if (show) {
                Notification notification = notificationConfig.buildLoggedOutNotification(this);
                if (notification != null) {
                    notificationManager.notify(R.id.eula_accept, notification);
                }

                registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
            } else {
                try {
                    this.unregisterReceiver(localeReceiver);
                } catch (Exception e) {}

                notificationManager.cancel(R.id.eula_accept);
            }
        }
    }

    /**
     * Always stores the choice in ZipsPreferences under "service_foreground". It is applied to the
     * service only when ZDetection2 is already initialized; before that only the preference is
     * written.
     */
    void setForeground(boolean enableDetectionInForeground) {
        logDebug("setForeground: " + enableDetectionInForeground);

        //set preference to persist
        ZipsPreferences.setBoolean("service_foreground", enableDetectionInForeground);

        if (ZDetection2.isInitialized()) {
            ZDetection2.setServiceEnabled(getApplicationContext(), enableDetectionInForeground);
        }
    }

    /**
     * Matches by getThreatType alone, so two different threats of one type count as the same. It
     * returns false for a null threat, a null list or an empty list. Example: a threat of type A
     * against a list of types [B, A] returns true at the second element.
     */
    final boolean containsThreatType(Threat threat, List<Threat> threats) {
        if (threat == null || threats == null || threats.size() <= 0) {
            return false;
        }
        for (Threat t : threats) {
            if (threat.getThreatType() == t.getThreatType()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Static so the static StateHandler can log too. Every line is prefixed with "ZipsApp: " and
     * the varargs are passed on to Logger.logDebug unchanged.
     */
    static void logDebug(String message, Object... args) {
        Logger.logDebug("ZipsApp: " + message, args);
    }

    /*
     * Handler that routes the state processing messages on the main thread.
     */
    private Handler stateHandler;

    /**
     * Built with the no-argument Handler constructor in initialize4, so it runs on the looper of
     * the thread that called onCreate, the main thread. Being static, it holds no outer reference
     * and reaches all app state through getInstance; only lastUiState and initializing live here.
     */
    static class StateHandler extends Handler {

        /*
         * The PROCESS_STATES is where the UI state is reconstructed and we determine what the UI
         * should be showing.
         */
        private static final int PROCESS_STATES = 23;

        /**
         * Re-read from the sticky SetUIEvent at the start of every pass. Several steps return it
         * unchanged so that a screen deeper in the app is not replaced, and it is compared by
         * identity with the SetUIEvent constants.
         */
        private SetUIEvent lastUiState;

        /**
         * Set to true the first time processInitState gets past every gate; nothing here sets it
         * back, so the one-time listener setup runs once per process.
         */
        private boolean initializing = false;

        /**
         * Only PROCESS_STATES starts a pass; other message codes are ignored.
         */
        @Override
        public void handleMessage(Message message) {
            if (message.what == PROCESS_STATES) {
                processStates();
            }
        }

        /*
         * This method will fetch all the states and determine the UI state.
         */
        private void processStates() {
            //get the latest UI state
            lastUiState = ZipsBus.getSticky(SetUIEvent.class);

            logDebug("postStateCommand()");
            logDebug("\tcurrentUIState=" + lastUiState);

            // Each step returns null to fall through or a SetUIEvent to end the pass, so the first
            // non-null result wins. A result is posted only when it is not the same object as the
            // current sticky state. Example: before the referrer arrives, the init step returns
            // SPLASH; if SPLASH is already sticky, nothing is posted and the pass ends.
            SetUIEvent event;

            /*
             * The referrer, the EULA and the permission check come first.
             * </ ---- order matters ---- >
             */
            event = processInitState();
            // A non-null init result ends the pass before anything reads detectionState, which may
            // still be null at this point.
            if (event != null) {
                logDebug("\tzIAP init state: " + event);
                if (lastUiState != event) {
                    ZipsBus.postSticky(event);
                }
                return;
            }

            /*
             * Now we check to see if an auto-login attempt is pending.
             */
            event = processAutoLogin(getInstance().detectionState);
            // processAutoLogin may replace detectionState with a LOGIN_CANCELLED copy, and the
            // later Blackberry, InTune and subscription steps read that copy, so this step must
            // come before them.
            if (event != null) {
                logDebug("\tWaiting for auto-login attempt to end: " + event);
                if (lastUiState != event) {
                    ZipsBus.postSticky(event);
                }
                return;
            }

            //process the Blackberry state
            event = processBlackberryState();
            if (event != null) {
                logDebug("\tBlackberry UI state: " + event);
                if (lastUiState != event) {
                    ZipsBus.postSticky(event);
                }
                return;
            }

            //process the InTune state
            event = processInTuneState();
            if (event != null) {
                logDebug("\tInTune UI state: " + event);
                if (lastUiState != event) {
                    ZipsBus.postSticky(event);
                }
                return;
            }

            //check subscription
            event = processSubscriptionState();
            if (event != null) {
                logDebug("\tSubscription UI state: " + event);
                if (lastUiState != event) {
                    ZipsBus.postSticky(event);
                }
                return;
            }

            //process the OAuth state
            event = processOAuthState();
            if (event != null) {
                logDebug("\toAuthState: " + event);
                if (lastUiState != event) {
                    ZipsBus.postSticky(event);
                }
                return;
            }

            //process error states (if there are any)
            event = processErrorStates(getInstance().detectionState.errorState);
            if (event != null) {
                logDebug("\tError UI state:" + event);
                if (lastUiState != event) {
                    ZipsBus.postSticky(event);
                }
                return;
            }

            //Process cloud state
            event = processCloudState(getInstance().detectionState);
            if (event != null) {
                logDebug("\tCloud UI state: " + event);
                if (lastUiState != event) {
                    ZipsBus.postSticky(event);
                }
            }
        }

        /*
         * Once all the init states are satisfied, the zIAP initialization
         * can take place.
         */
        private SetUIEvent processInitState() {
            // The gates run in a fixed order: referrer, then EULA, then a one-time permission
            // request, then one-time zIAP setup. An unmet gate returns a screen so that the later
            // gates are not reached in this pass.
            logDebug("initZiap()");
            // Until the referrer callback sets this flag, the app stays on the splash screen.
            if (!getInstance().referrerReceived) {
                // We shall wait for the referrer response
                logDebug("\tWaiting for referrer response.");
                return SetUIEvent.SPLASH;
            }

            //the EULA has to be accepted first
            if (getInstance().eulaManager.requiresEulaAcceptance()) {
                logDebug("\tEULA must be accepted before zIAP initialization.");
                // A declined EULA also gets a notification so the user can come back to it, but
                // the screen is still EULA.
                if (getInstance().eulaManager.isEulaDeclined()) {
                    getInstance().updateEulaNotification(true);
                }
                return SetUIEvent.EULA;
            }

            // permissionCheckDone has three states: null means never asked, false means asked and
            // waiting (or blocked by a never-ask-again on phone state), and true means done.
            // Setting false before the request means that passes arriving while the request is
            // open take the waiting branch below instead of asking again.
            if (getInstance().permissionCheckDone == null) {
                getInstance().permissionCheckDone = false;

                // Only permissions that the permission checker lists as required are ever added,
                // so nothing outside getRequiredPermissions is requested.
                List<String> permissions = new ArrayList<>();
                ArrayList<String> allPermissions = getInstance().permissionManager.getRequiredPermissions();

                if (allPermissions.contains(Manifest.permission.READ_PHONE_STATE)) {
                    permissions.add(Manifest.permission.READ_PHONE_STATE);
                }

                //The phone state is only requested for an IMEI referrer install.
                if (!getInstance().imeiReferrer || ZDetection2.isActivated(getInstance().getApplicationContext())) {
                    logDebug("\tRemoving the phone state permission requirement...");
                    permissions.remove(Manifest.permission.READ_PHONE_STATE);
                }

                // With InTune enabled, phone state is always dropped and ACCOUNT_MANAGER is
                // requested in its place.
                if (getInstance().intuneManager.isIntuneEnabled()) {
                    permissions.remove(Manifest.permission.READ_PHONE_STATE);
                    permissions.add(Manifest.permission.ACCOUNT_MANAGER);
                }

                if (allPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                //request FINE for Android M and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (allPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    } else if (allPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                    }
                } else { // < M
                    // request location as required by DangerZone or the location setting
                    if (((FeatureFlags.supportsDangerZone(getInstance().getApplicationContext()) &&
                            StatsStore.getBooleanStatForContext(getInstance().getApplicationContext(), "STAT_DANGERZONE_ENABLED", false)) ||
                            StatsStore.getBooleanStatForContext(getInstance().getApplicationContext(), "STAT_LOCATION_REQUIRED", false))) {
                        if (allPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        } else if (allPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        }
                    }
                }
                ZDetection2.isEmulator(getInstance().getApplicationContext());

                // The justification screen from getJustificationIntent is shown for every
                // permission in this request.
                getInstance().permissionManager.setAlwaysShowJustification(true);
                getInstance().permissionManager.addPermissions(permissions);
                // For a non-empty list the answer comes back in onPermissionsChecked, which sets
                // the flag and queues a pass. For an empty list the flag is set here and a pass is
                // queued directly. That works inside handleMessage because the current message is
                // already off the queue, so hasMessages is false.
                if (permissions.size() > 0) {
                    getInstance().permissionManager.checkPermissions(getInstance());
                } else {
                    getInstance().permissionCheckDone = true;
                    getInstance().postStateCommand();
                }

                // SPLASH either way; the real progress happens in the pass that the permission
                // result queues.
                return SetUIEvent.SPLASH;
            }

            // After setup, this step only makes sure detectionState is filled from ZDetection2,
            // then returns null so the rest of the chain runs.
            if (initializing) {
                logDebug("\tzIAP is already initialized.");
                if (getInstance().detectionState == null) {
                    getInstance().detectionState = ZDetection2.getCurrentState();
                }
                logDebug("\tDetectionState=" + String.valueOf(getInstance().detectionState));
                return null;
            }

            // Unboxing is not a risk here because the null case returned above. While waiting, the
            // current screen is kept, or SPLASH when there is none.
            if (getInstance().permissionCheckDone == false) {
                logDebug("\tnot initializing zIAP until the PermissionCheck is finished.");

                return lastUiState == null ? SetUIEvent.SPLASH : lastUiState;
            }

            // start all the listeners here...
            if (!getInstance().userSession.isRegistered()) {
                getInstance().userSession.register();
            }
            if (!getInstance().detectionService.isInitialized()) {
                getInstance().detectionService.init2();
            }
            // initializing is set before the listeners are wired, so a pass queued by any of these
            // calls goes straight to the already-initialized branch.
            if (!initializing) {
                logDebug("\tInitializing zIAP...");
                initializing = true;

                //set zips license key
                if (!TextUtils.isEmpty(ZipsSingleton.getInstance().getLabel())) {
                    try {
                        ZDetection.setLicenseKey(getInstance().getApplicationContext(),ZipsSingleton.getInstance().getLabel().getBytes());
                    } catch (Exception ignored){}
                }

                // The field names do not match what they are passed as: detectionCallback is the
                // status listener, eventCallback the subscription listener and cloudCallback the
                // profile listener. All are wired before the state callback is added.
                ZDetection2.setStatusListener(getInstance().detectionCallback);
                ZDetection2.setSubscriptionListener(getInstance().eventCallback);
                ZDetection2.setProfileListener(getInstance().cloudCallback);
                ZDetection2.setPermissionCallback(getInstance().permissionCallback);
                ZDetection2.setPhishingAlertCallback(getInstance().phishingCallback);
                ZDetection2.setServiceHooks(getInstance().notificationConfig);
                ZDetection2.registerThreatCallback(getInstance().getApplicationContext(), getInstance().detectionService);

                // With auto-login turned off in the notification config, the pending flag is
                // cleared now, so processAutoLogin falls through on the first pass.
                if (!getInstance().notificationConfig.shouldAttemptAutoLogin()) {
                    logDebug("\tDisabled auto-login logic based on ZipsDetectionConfiguration");
                    getInstance().autoLoginPending = false;
                }

                // From here on, state changes arrive in onStateChanged, which stores
                // detectionState and queues passes.
                ZDetection2.addDetectionStateCallback((DetectionStateCallback) getInstance(), true);

                //start listening for remote setting changes
                StatsStore.getInstance(getInstance().getApplicationContext())
                        .registerListener(getInstance().prefsListener);

                //lastly ensure the danger zone is initialized.
                getInstance().initializeDangerZone();
            }
            // Returning null lets the same pass go on to the auto-login step at once.
            return null;
        }

        /*
         * This logic ensures that the auto-login logic gets tapped once.
         */
        private SetUIEvent processAutoLogin(DetectionState detectionState) {

            // Holds SPLASH while an auto-login attempt is still open. A running cloud clears the
            // pending flag and falls through. Any error clears it and rewrites the error to
            // LOGIN_CANCELLED, and a null state keeps SPLASH. Example: (NOT_RUNNING, engine,
            // CONNECTION_ERROR) while pending becomes (NOT_RUNNING, engine, LOGIN_CANCELLED) and
            // returns null.
            logDebug("processAutoLogin: state=" + detectionState);

            if (!getInstance().autoLoginPending || !getInstance().notificationConfig.shouldAttemptAutoLogin()) {
                logDebug("\tAlready attempted auto-login.");
                return null;
            }

            if (detectionState != null) {
                if (detectionState.cloudState == ZCloudState.RUNNING) {
                    getInstance().autoLoginPending = false;
                } else if (detectionState.errorState != ZErrorState.NO_ERROR) {
                    getInstance().autoLoginPending = false;
                    // The rewritten state is kept only in this instance and is not posted on the
                    // bus. The later steps treat LOGIN_CANCELLED like NO_ERROR and try their own
                    // login.
                    getInstance().detectionState = new DetectionState(detectionState.cloudState, detectionState.engineState, ZErrorState.LOGIN_CANCELLED);
                    return null;
                }
            } else {
                return SetUIEvent.SPLASH;
            }

            // With a non-null state, no error and no running cloud, the flag is still set, so
            // SPLASH is held until a later state change settles it.
            return getInstance().autoLoginPending ? SetUIEvent.SPLASH : null;
        }


        /*
         * This method will handle the error state based on various input parameters.
         */
        private SetUIEvent processErrorStates(ZErrorState errorState) {
            // AUTH_FAILED clears every login manager and shows ACTIVATION. CONNECTION_ERROR and
            // LOGIN_CANCELLED show DASHBOARD when the flag allows it, otherwise ACTIVATION. The
            // license and logged-out errors show ACTIVATION. Any other error returns null so that
            // the cloud step decides.
            logDebug("processErrorStates()");
            logDebug("\tstate=" + errorState);

            if (errorState == ZErrorState.AUTH_FAILED) {
                getInstance().resetValues();
                return SetUIEvent.ACTIVATION;
            } else if (errorState == ZErrorState.CONNECTION_ERROR ||
                    errorState == ZErrorState.LOGIN_CANCELLED) {
                if (FeatureFlags.showsDashboardOnConnectionError(getInstance().getApplicationContext())) {

                    // start the detection if the engine is not detecting yet
                    if (getInstance().detectionState.engineState == null ||
                            getInstance().detectionState.engineState == ZEngineState.NOT_DETECTING) {
                        ZDetection2.startNativeDetection(getInstance().getApplicationContext());
                    }
                    return SetUIEvent.DASHBOARD;
                } else {
                    return SetUIEvent.ACTIVATION;
                }
            } else if (errorState == ZErrorState.LICENSE_EXPIRED ||
                    errorState == ZErrorState.LICENSE_INVALID ||
                    errorState == ZErrorState.LOGGED_OUT ||
                    errorState == ZErrorState.LICENSE_LIMIT_EXCEEDED) {
                return SetUIEvent.ACTIVATION;
            }
            return null;
        }

        private SetUIEvent processCloudState(DetectionState detectionState) {
            logDebug("processCloudState()");
            logDebug("\tcloudState=" + detectionState.cloudState);
            logDebug("\tengineState=" + detectionState.engineState);
            logDebug("\terrorState=" + detectionState.errorState);

            // The live isCloudRunning check counts as connected too, so a stale detectionState
            // does not hide a running cloud.
            boolean connected = (detectionState.cloudState == ZCloudState.RUNNING) || ZDetection2.isCloudRunning();

            // initializeOnFirstRegister checks detectionState itself, so when only isCloudRunning
            // reports the connection, the one-time setup waits for a RUNNING state.
            if (connected) {
                //activate danger zone once first register
                getInstance().initializeOnFirstRegister();

                //If a login URI is waiting, we can indicate we need to reset the UI
                if (ZipsBus.getSticky(SchemeUriParser.class) != null) {
                    return SetUIEvent.ACTIVATION; //Return an activation screen so the SchemeUriParser event can be handled
                }

                /*
                 * This ensures that if we are currently in a screen within the Dashboard scheme,
                 * we don't just flip back to the Dashboard.
                 */
                if (lastUiState == null || lastUiState == SetUIEvent.ACTIVATION ||
                        lastUiState == SetUIEvent.SPLASH) {
                    return SetUIEvent.DASHBOARD;
                } else {
                    return lastUiState;
                }
            } else if (detectionState.errorState == ZErrorState.CONNECTION_ERROR &&
                    ZDetection2.isActivated(getInstance().getApplicationContext()) &&
                    FeatureFlags.showsDashboardOnConnectionError(getInstance().getApplicationContext())) {
                /*
                 * Special case for a connection error, in which the user can still
                 * move about the application.
                 */
                if (detectionState.engineState != null &&
                        detectionState.engineState != ZEngineState.NOT_DETECTING) {
                    ZDetection2.startNativeDetection(getInstance().getApplicationContext());
                }

                return SetUIEvent.DASHBOARD;
            } else if (detectionState.cloudState == ZCloudState.NOT_RUNNING
                    && detectionState.errorState == ZErrorState.NO_ERROR
                    && !getInstance().notificationConfig.shouldAttemptAutoLogin()) {
                //We aren't going to attempt an auto-login so show the ACTIVATION screen
                return SetUIEvent.ACTIVATION;
            }
            return null;
        }

        /**
         * Acts only when Blackberry is supported; otherwise it returns null. Logged in shows
         * DASHBOARD, unless a screen inside the dashboard is already showing. A retryable error
         * starts loginWithGood and returns null. AUTH_FAILED clears the error and schedules a new
         * pass in one minute. No authorization yet triggers refresh. Every other path shows
         * SPLASH.
         */
        private SetUIEvent processBlackberryState() {

            logDebug("processBlackberryState()");

            if (getInstance().blackberryManager.isSupported()) {
                logDebug("blackberryManager isConfigured=true");
                if (getInstance().blackberryManager.isGoodAuthorized()) {
                    logDebug("blackberryManager isGoodAuthorized=true");
                    logDebug("\tcurrentState=" + String.valueOf(getInstance().detectionState));
                    if (getInstance().detectionState.cloudState == ZCloudState.RUNNING) {
                        logDebug("\tBlackberry logged in properly. Show dashboard.");
                        return lastUiState == null || lastUiState == SetUIEvent.ACTIVATION ||
                                lastUiState == SetUIEvent.SPLASH ?
                                SetUIEvent.DASHBOARD : lastUiState;
                    } else if (getInstance().detectionState.cloudState == ZCloudState.NOT_RUNNING) {
                        if (getInstance().detectionState.errorState == ZErrorState.NO_ERROR ||
                                getInstance().detectionState.errorState == ZErrorState.LOGIN_CANCELLED) {
                            logDebug("\tHave Blackberry token and the cloudstate is not running and error state has no error. Attempting login.");
                            ZDetection2.loginWithGood(getInstance().getApplicationContext(),
                                    getInstance().blackberryManager.getDeviceName(),
                                    getInstance().blackberryManager.getDeviceId(),
                                    getInstance().blackberryManager.getOsVersion());

                            if (FeatureFlags.isDebugBuild()) {
                                Toast.makeText(getInstance().getApplicationContext(),
                                        "Logging in with Blackberry token (" + getInstance().blackberryManager.getDeviceName() + ")",
                                        Toast.LENGTH_SHORT).show();
                            }

                            // Returning null lets the later steps run in this same pass while the
                            // Blackberry login is under way.
                            return null;
                        } else if (getInstance().detectionState.errorState == ZErrorState.AUTH_FAILED) {
                            logDebug("\tThe backend is rejecting the token that came from the Blackberry response. Retrying..");
                            if (FeatureFlags.isDebugBuild()) {
                                Toast.makeText(getInstance().getApplicationContext(),
                                        "Blackberry Auth Failed (" + getInstance().blackberryManager.getDeviceName() + ")",
                                        Toast.LENGTH_SHORT).show();
                            }

                            //retry the initialization after 1 minute
                            getInstance().detectionState = new DetectionState(getInstance().detectionState.cloudState, getInstance().detectionState.engineState, ZErrorState.NO_ERROR);
                            // A delayed PROCESS_STATES message counts for hasMessages, so while it
                            // waits, postStateCommand queues nothing new and other triggers wait
                            // out the minute.
                            getInstance().stateHandler.sendEmptyMessageDelayed(StateHandler.PROCESS_STATES, TimeUnit.MINUTES.toMillis(1));
                        } else {
                            return null;
                        }
                    } else {
                        logDebug("\tWaiting for zDetection Blackberry login response.");
                    }
                } else {
                    logDebug("blackberryManager isGoodAuthorized=false");
                    logDebug("blackberryManager requestGoodAuthorization()");
                    getInstance().blackberryManager.refresh();
                }

                return SetUIEvent.SPLASH;
            }

            return null;
        }

        /**
         * Maps the InTune manager state: NOT_SUPPORTED is skipped, REQUESTING waits, IDLE asks for
         * a token and waits, and ERROR stops detection and shows ACTIVATION. COMPLETE either shows
         * the dashboard, logs in with the token, or retries after an auth failure.
         */
        private SetUIEvent processInTuneState() {
            logDebug("processInTuneState()");

            InTuneStateEvent.State state = getInstance().intuneManager.getState();

            logDebug("\tInTuneStateEvent=" + state);

            if (state == InTuneStateEvent.State.NOT_SUPPORTED) {
                return null;
            } else if (state == InTuneStateEvent.State.REQUESTING) {
                logDebug("\tInTune is being requested..");
                return SetUIEvent.SPLASH;
            } else if (state == InTuneStateEvent.State.IDLE) {
                logDebug("\tloading InTune token...");
                getInstance().intuneManager.requestToken();
                return SetUIEvent.SPLASH;
            } else if (state == InTuneStateEvent.State.ERROR) {
                logDebug("\tInTune has an error.");
                ZDetection2.stopDetection();
                return SetUIEvent.ACTIVATION;
            } else if (state == InTuneStateEvent.State.COMPLETE) {
                logDebug("\tcurrentState=" + String.valueOf(getInstance().detectionState));
                // Same dashboard rule as Blackberry: a screen other than ACTIVATION or SPLASH is
                // kept.
                if (getInstance().detectionState.cloudState == ZCloudState.RUNNING) {
                    logDebug("\tIntune logged in properly. Show dashboard.");
                    return lastUiState == null || lastUiState == SetUIEvent.ACTIVATION ||
                            lastUiState == SetUIEvent.SPLASH ?
                            SetUIEvent.DASHBOARD : lastUiState;
                } else if (getInstance().detectionState.cloudState == ZCloudState.NOT_RUNNING) {
                    if (getInstance().detectionState.errorState == ZErrorState.NO_ERROR ||
                            getInstance().detectionState.errorState == ZErrorState.LOGIN_CANCELLED) {
                        logDebug("\tHave InTune token and the cloudstate is not running and error state has no error. Attempting login.");
                        ZDetection2.loginWithInTune(getInstance().getApplicationContext(),
                                getInstance().intuneManager.getDisplayName(),
                                getInstance().intuneManager.getDeviceId(),
                                getInstance().intuneManager.getToken());

                        if (FeatureFlags.isDebugBuild()) {
                            Toast.makeText(getInstance().getApplicationContext(),
                                    "Logging in with InTune user (" + getInstance().intuneManager.getDisplayName() + ")",
                                    Toast.LENGTH_SHORT).show();
                        }

                        // Unlike the Blackberry path, this returns SPLASH, so the pass ends while
                        // the InTune login is under way.
                        return SetUIEvent.SPLASH;
                    } else if (getInstance().detectionState.errorState == ZErrorState.AUTH_FAILED) {
                        logDebug("\tThe backend is rejecting the token that came from the InTune response. Retrying..");
                        if (FeatureFlags.isDebugBuild()) {
                            Toast.makeText(getInstance().getApplicationContext(),
                                    "InTune Auth Failed (" + getInstance().intuneManager.getDisplayName() + ")",
                                    Toast.LENGTH_SHORT).show();
                        }

                        //reset the intune manager
                        getInstance().intuneManager.reset();

                        //retry after 1 minute
                        postDelayed(new InitialAuthResetTask(this), TimeUnit.MINUTES.toMillis(1));
                        return SetUIEvent.ACTIVATION;
                    }
                } else {
                    // Any cloud state other than RUNNING or NOT_RUNNING means a login is already
                    // in progress, so SPLASH is held.
                    logDebug("\tWaiting for zDetection InTune login response.");
                    return SetUIEvent.SPLASH;
                }
            }
            return null;
        }

        /**
         * Skipped unless the locator is supported. REQUESTING keeps the current screen. IDLE with
         * a successful locator answer picks the Ping or Okta flow from the primary auth type. Any
         * other state or auth type returns null.
         */
        private SetUIEvent processOAuthState() {
            logDebug("processOAuthState()");

            /*
             * Since the Locator isn't supported, we don't let this OAuthState affect the UI flow.
             */
            if (!getInstance().locatorManager.isSupported()) {
                logDebug("\tSince the locator isn't supported -- we don't process the OAuth states.");
                return null;
            }

            OAuthStateEvent.OAuthState state = OAuthStateEvent.getCurrentState();

            logDebug("\toAuthState=" + state);

            if (state == OAuthStateEvent.OAuthState.REQUESTING) {
                return lastUiState == null ? SetUIEvent.SPLASH : lastUiState;

            } else if (state == OAuthStateEvent.OAuthState.IDLE) {
                //check locator status and fetch primary auth method
                LocatorResponse locatorResponse = getInstance().locatorManager.getLastResponse();
                // Without a successful locator answer that names a primary auth method, nothing is
                // decided here and the later steps run.
                if (locatorResponse == null || !locatorResponse.isSuccess() || locatorResponse.getPrimaryAuthMethod() == null) {
                    return null;
                }
                LocatorAuthMethod.AuthType primaryAuthType = locatorResponse.getPrimaryAuthMethod().getAuthType();

                boolean supported = primaryAuthType == LocatorAuthMethod.AuthType.PING_IDENTITY;

                if (supported) {
                    logDebug("Login with PING.");
                    // Ping flow, from most to least ready: valid tokens post a login request, a
                    // refresh token is refreshed, and otherwise a new authorization starts. All
                    // three keep the current screen while they wait.
                    if (getInstance().pingSession.hasValidTokens()) {
                        logDebug("PingSession has valid tokens.");

                        //I have tokens! Perform the login...
                        PingSession session = getInstance().pingSession.getSession();
                        // The request is handled by onEvent(LoginRequestEvent), which logs in only
                        // while the cloud is NOT_RUNNING.
                        ZipsBus.post(LoginRequestEvent.of(getInstance().locatorManager.getLastResponse().getAcceptor(),
                                session.getUserName(),
                                session.getAccessToken(),
                                primaryAuthType.toString(),
                                session.getIdToken(),
                                getInstance().locatorManager.getLastResponse().getTenantId()));

                        return lastUiState == null ? SetUIEvent.SPLASH : lastUiState;
                    } else if (getInstance().pingSession.hasRefreshToken()) {
                        logDebug("PingSession has a refresh token.");
                        getInstance().pingSession.refreshTokens();

                        return lastUiState == null ? SetUIEvent.SPLASH : lastUiState;
                    } else {
                        logDebug("Prompt to get a new token.");
                        // The error is cleared because the OAuthStateEvent and InTuneStateEvent
                        // handlers queue passes only when errorState is NO_ERROR; without this,
                        // the end of the authorization would not start a new pass.
                        getInstance().detectionState = new DetectionState(getInstance().detectionState.cloudState, getInstance().detectionState.engineState, ZErrorState.NO_ERROR);

                        String basePath = locatorResponse.getPrimaryAuthMethod().getParam("basePath");
                        String clientId = locatorResponse.getPrimaryAuthMethod().getParam("clientId");
                        String clientSecret = locatorResponse.getPrimaryAuthMethod().getParam("clientSecret");

                        // basePath, clientId and clientSecret come from the locator's auth method
                        // parameters; a missing one is passed as whatever getParam returns.
                        getInstance().pingSession.startAuthorization(locatorResponse.getEmail(), basePath, clientId, clientSecret);
                        return lastUiState == null ? SetUIEvent.SPLASH : lastUiState;
                    }
                } else if (primaryAuthType == LocatorAuthMethod.AuthType.OKTA_IDENTITY) {
                    logDebug("Login with OPEN.");
                    if (getInstance().openIdSession.hasValidTokens()) {
                        logDebug("OpenID has valid tokens.");

                        //I have tokens! Perform the login...
                        ZipsBus.post(LoginRequestEvent.of(getInstance().locatorManager.getLastResponse().getAcceptor(),
                                getInstance().openIdSession.getUserName(),
                                getInstance().openIdSession.getAccessToken(),
                                primaryAuthType.toString(),
                                getInstance().openIdSession.getIdToken(),
                                getInstance().locatorManager.getLastResponse().getTenantId()));
                        // The tokens are handed on: the flow is complete, as Ping's is once it has them.
                        ZipsBus.postSticky(OAuthStateEvent.of(OAuthStateEvent.OAuthState.COMPLETE));

                        return SetUIEvent.SPLASH;
                    } else if (getInstance().openIdSession.isAuthenticated()) {
                        getInstance().openIdSession.refreshTokens(getInstance().getApplicationContext());
                        return lastUiState == null ? SetUIEvent.SPLASH : lastUiState;
                    } else {
                        logDebug("Prompt to get a new token.");
                        //start again -- ensure we are in a good state...
                        getInstance().openIdSession.reset();
                        getInstance().detectionState = new DetectionState(getInstance().detectionState.cloudState,
                                getInstance().detectionState.engineState,
                                ZErrorState.NO_ERROR);

                        String basePath = locatorResponse.getPrimaryAuthMethod().getParam("basePath");
                        String clientId = locatorResponse.getPrimaryAuthMethod().getParam("clientId");

                        // requestLogin needs a live activity; without one, the requires-login
                        // notification is shown instead so that the user can open the app.
                        if (FrameworkUtils.getActivity() == null) {
                            logDebug("\tZipsActivity is null. Tell the user we need login help..");
                            getInstance().updateLoginNotification(true);
                        } else {
                            logDebug("\tZipsActivity is valid. Request login.");
                            getInstance().openIdSession.requestLogin(FrameworkUtils.getActivity(), "", basePath, clientId);
                        }
                        return lastUiState == null ? SetUIEvent.SPLASH : lastUiState;
                    }
                }
            }
            return null;
        }

        /**
         * Skipped when the license reports NOT_SUPPORTED. No event or IDLE starts a load, unless
         * the user must leave Wi-Fi first. REQUESTING waits, ERROR stops detection and shows an
         * ended or error screen, and SUBSCRIBED or TRIAL saves and waits when the cloud is not
         * running.
         */
        private SetUIEvent processSubscriptionState() {
            logDebug("processSubscripionState()");

            SubscriptionEvent subscriptionEvent = ZipsBus.getSticky(SubscriptionEvent.class);

            logDebug("\tSubscriptionEvent=" + subscriptionEvent);
            logDebug("\tcloudState=" + getInstance().detectionState.cloudState);
            logDebug("\terrorState=" + getInstance().detectionState.errorState);

            if (getInstance().subscriptionManager.getStatus() == LicenseStatus.NOT_SUPPORTED){
                return null;
            }

            if (subscriptionEvent == null || subscriptionEvent.getState() == SubscriptionEvent.SubscriptionState.IDLE) {
                logDebug("\tloading subscription...");

                // Example: cloud NOT_RUNNING, licensed, on Wi-Fi and not subscribed returns
                // DISCONNECT_WIFI; the WifiChangedEvent handler then resets and runs a new pass.
                if (getInstance().detectionState.cloudState == ZCloudState.NOT_RUNNING &&
                        getInstance().subscriptionManager.isLicensed() &&
                        NetworkUIHelper.isWifiConnected() &&
                        !getInstance().subscriptionManager.isSubscribed()) {
                    logDebug("\tRequires WIFI disconnect.");
                    return SetUIEvent.DISCONNECT_WIFI;
                }

                //set the sticky event so we don't do it again twice in a row...
                ZipsBus.postSticky(SubscriptionEvent.of(SubscriptionEvent.SubscriptionState.REQUESTING, "", "", ""));
                getInstance().subscriptionManager.load();

                return SetUIEvent.SPLASH;
            } else if (subscriptionEvent.getState() == SubscriptionEvent.SubscriptionState.REQUESTING) {
                logDebug("\tSubscription is being requested..");

                return SetUIEvent.SPLASH;
            } else if (subscriptionEvent.getState() == SubscriptionEvent.SubscriptionState.ERROR) {
                logDebug("\tSubscription has an error.");

                ZDetection2.stopDetection();
                // Only ACTIVATION_EXPIRED gets the subscription-ended screen; every other error
                // shows the generic error screen.
                if (subscriptionEvent.getError() == SubscriptionEvent.SubscriptionError.ACTIVATION_EXPIRED) {
                    return SetUIEvent.SUBSCRIPTION_ENDED;
                }
                return SetUIEvent.SUBSCRIPTION_ERROR;
            } else if (subscriptionEvent.getState() == SubscriptionEvent.SubscriptionState.SUBSCRIBED ||
                    subscriptionEvent.getState() == SubscriptionEvent.SubscriptionState.TRIAL) {
                if (getInstance().detectionState.cloudState == ZCloudState.NOT_RUNNING) {
                    if (getInstance().detectionState.errorState == ZErrorState.NO_ERROR ||
                            getInstance().detectionState.errorState == ZErrorState.LOGIN_CANCELLED) {
                        logDebug("\tHave subscription and the cloudstate is not running and error state has no error. Attempting login.");

                        // With a subscription and no running cloud, save is called and SPLASH is
                        // held. AUTH_FAILED stops detection and shows ACTIVATION, and any other
                        // combination returns null.
                        getInstance().subscriptionManager.save();

                        return SetUIEvent.SPLASH;
                    } else if (getInstance().detectionState.errorState == ZErrorState.AUTH_FAILED) {
                        logDebug("\tThe backend is rejecting their token that came from the subscription response.");
                        ZDetection2.stopDetection();

                        return SetUIEvent.ACTIVATION;
                    }
                }
            }
            return null;
        }
    }




    //<-----------------------Permission Specific Logic----------------------->
    private Boolean permissionCheckDone = null;
    /**
     * Starts true, so the first passes wait for an auto-login. It is cleared when the cloud runs,
     * on any error, or when the config turns auto-login off, and nothing here sets it back to
     * true.
     */
    private boolean autoLoginPending = true;

    /**
     * Registered as the ZDetection2 threat callback and given init2 during the one-time setup.
     */
    private ThreatHandler detectionService;
    /**
     * Registered once during the one-time setup if it is not registered yet.
     */
    private WifiHandler userSession;
    private PingManager pingSession;
    private OpenIdManager openIdSession;
    private LocatorManager locatorManager;
    /**
     * Set to an UnsupportedLicense in initialize4; the subscription step reads its status, and
     * resetValues resets and clears it.
     */
    private LicenseInfo subscriptionManager;
    /**
     * The last state from onStateChanged, which the state steps may rewrite locally. It is null
     * before the first callback and after a forced logout that kills the app; getDetectionState
     * falls back to ZDetection2 then.
     */
    DetectionState detectionState;
    private com.prinevia.zips.intune.InTuneManager intuneManager;
    EulaManager eulaManager;
    TutorialManager tokenStore;
    DangerZoneController dangerZone;
    com.prinevia.zips.insight.SiteInsightManager insightManager;
    private BlackberryManager blackberryManager;
    /**
     * Supplies the required-permission list and runs the request whose answer comes back in
     * onPermissionsChecked.
     */
    private PermissionChecker2 permissionManager;
    /**
     * Created only for devices that are not yet activated; used by the referrer callback and then
     * disconnected.
     */
    private InstallReferrerClient installReferrerClient;

    //Threat Data
    List<Threat> activeThreats = new ArrayList<>();

    /**
     * Gives the permission checker the justification activity to open before the system prompt.
     */
    @Override
    public Intent getJustificationIntent() {
        return new Intent(getApplicationContext(), PermissionJustificationActivity.class);
    }

    /**
     * A never-ask-again on phone state leaves permissionCheckDone false and queues nothing, so the
     * init gate keeps waiting. Otherwise a storage grant turns on the package installer when
     * supported, the check is marked done, and a new pass is queued. Example: granted
     * [WRITE_EXTERNAL_STORAGE] with an empty never-ask list turns the installer on and moves past
     * the permission gate.
     */
    @Override
    public void onPermissionsChecked(List granted, List denied, List neverAskAgain) {
        logDebug("onPermissionResult() granted=" + granted.size() + " denied=" + denied.size() + " dontask=" + neverAskAgain.size());
        if (neverAskAgain.contains(Manifest.permission.READ_PHONE_STATE)) {
            logDebug("\tWe need the phone state ... no auth token yet. Must exit.");
            permissionCheckDone = false;
        } else {
            if (FeatureFlags.supportsPackageInstaller(getApplicationContext()) &&
                    (granted.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            granted.contains(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                ZipsPackageInstaller.setEnabled(true);
            }
            permissionCheckDone = true;
            postStateCommand();
        }
    }

    /**
     * The Application Lifecycle impl.
     */
    private final ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleTracker(this);

    final BroadcastReceiver screenReceiver = new PhishingWhitelistReceiver(this);


    final BroadcastReceiver connectivityReceiver = new PhishingDismissReceiver(this);

    /**
     * These callback objects are built with the Application and handed to ZDetection2 only during
     * the one-time setup in processInitState.
     */
    private final PermissionRequiredCallback permissionCallback = new PermissionRequestCallback(this);

    private final PhishingAlertCallback phishingCallback = new PhishingAlertHandler(this);

    /**
     * Passed to ZDetection2.setProfileListener.
     */
    private final StatusListener cloudCallback = new DeviceAdminCommandCallback(this);

    /**
     * Passed to ZDetection2.setStatusListener.
     */
    private final UrlListener detectionCallback = new ServerLogoutHandler(this);

    /**
     * Passed to ZDetection2.setSubscriptionListener.
     */
    private final SubscriptionListener eventCallback = new SubscriptionStateListener(this);

    /**
     * Listener registered on the StatsStore once zIAP is initialized.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new PreferenceChangeListener(this);

    /**
     * Registered only while the login or EULA notification is shown, and unregistered when either
     * is hidden.
     */
    private final BroadcastReceiver localeReceiver = new LocaleChangeReceiver(this);

    NotificationChannel threatChannel = null;

    /**
     * Starts DangerZone only when the sticky state is enabled and the cloud is running; a missing
     * or disabled state stops it. When it is enabled but the cloud is down, it is neither started
     * nor stopped. It runs on every DangerZoneStateEvent and from the primary-profile setup.
     */
    final void setDangerZoneConfig() {
        logDebug("setDangerZoneConfig()");
        DangerZoneStateEvent state = ZipsBus.getSticky(DangerZoneStateEvent.class);
        if (state != null && state.isEnabled()) {
            logDebug("\tDangerZone is enabled.");
            if (ZDetection2.isCloudRunning()) {
                dangerZone.start();
            }
        } else { //if not enabled
            logDebug("\tDangerZone is disabled.");
            dangerZone.stop();
        }
    }

    /**
     * Set once when the first RUNNING state arrives; resetValues and the forced-logout handler
     * leave it as it is, so the first-register setup runs once per process.
     */
    private boolean firstRegisterDone = false;

    /**
     * Runs once, on the first pass that sees the cloud RUNNING. It decides whether the package
     * installer is on, starts site insight, configures DangerZone directly on the personal profile
     * or asks for the profile first on a secondary one, and sends any stored push token.
     */
    private void initializeOnFirstRegister() {
        // This tries to ensure that the engine is only initialize when we know the cloud is loaded.
        if (detectionState != null && detectionState.cloudState == ZCloudState.RUNNING && !firstRegisterDone) {
            logDebug("initalizeOnFirstRegister()");
            firstRegisterDone = true;
            // Example: with the installer feature supported, API 24 turns it on; API 23 turns it
            // on only if a storage permission is required, and otherwise it is turned off.
            if (FeatureFlags.supportsPackageInstaller(getApplicationContext()) &&
                    (Build.VERSION.SDK_INT > Build.VERSION_CODES.M ||
                            permissionManager.getRequiredPermissions().contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            permissionManager.getRequiredPermissions().contains(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                ZipsPackageInstaller.setEnabled(true);
            } else {
                ZipsPackageInstaller.setEnabled(false);
            }

            insightManager.start();

            if (ZDetection2.isPersonalProfile()) {
                logDebug("\tThis is primary profile -- initialize as normal");
                //this is the regular case
                dangerZone.setIsPrimaryProfile(true);
                setDangerZoneConfig();
            } else {
                logDebug("\tThis is secondary profile -- check if primary instance of zIPS is running before initializing");
                ZDetection2.requestProfile(new EngineStateHandler(this));
            }

            //if we recently received a push set the token
            String pushToken = StatsStore.getStringStat("STAT_PUSH_TOKEN");
            // A stored token is marked as registered and sent through notifyFcmToken each time
            // this setup runs.
            if (!TextUtils.isEmpty(pushToken)) {
                StatsStore.setBooleanStat("STAT_PUSH_TOKEN_REGISTERED_V2", true);
                ZDetection2.notifyFcmToken(getApplicationContext(), pushToken);
            }
        }
    }

    /**
     * Works out whether DangerZone should be on from the feature flag and the stat, and posts a
     * new sticky state only on a change. That post reaches onEvent(DangerZoneStateEvent) and then
     * setDangerZoneConfig. Example: no sticky state and the stat false posts of(false), which
     * stops DangerZone.
     */
    final void initializeDangerZone() {
        logDebug("initializeDangerZone()");


        boolean requestingViaParam = FeatureFlags.supportsDangerZone(getApplicationContext()) &&
                StatsStore.getBooleanStat("STAT_DANGERZONE_ENABLED", false);

        //check if we are already in that state
        DangerZoneStateEvent state = ZipsBus.getSticky(DangerZoneStateEvent.class);
        if (state == null || requestingViaParam != state.isEnabled()) { //if statement prevents infinite loop

            //update the state
            ZipsBus.postSticky(DangerZoneStateEvent.of(requestingViaParam));
        }
    }

    /**
     * Debug builds only. It sets StrictMode thread and VM policies that log violations and allow
     * at most 5 ThreatPopupActivity instances, then logs the SDK and the screen size in dp.
     */
    private void logDeviceInfo() {
        if (FeatureFlags.isDebugBuild()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .setClassInstanceLimit(ThreatPopupActivity.class, 5)
                    .build());

            DisplayMetrics metrics = new DisplayMetrics();

            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null && wm.getDefaultDisplay() != null) {
                wm.getDefaultDisplay().getMetrics(metrics);
                // Converts pixels to dp by dividing by density and rounding. Example: 2220 px at
                // density 2.625 gives 845.7, which rounds to 846 dp.
                int heightDp = Math.round(metrics.heightPixels / metrics.density);
                int widthDp = Math.round(metrics.widthPixels / metrics.density);
                logDebug("SDK = " + Build.VERSION.SDK_INT);
                logDebug("Width = " + String.valueOf(widthDp) + "DP");
                logDebug("Height = " + String.valueOf(heightDp) + "DP");
                logDebug(FeatureFlags.getDeviceInfo(getApplicationContext()));
            }
        }
    }

    /**
     * Clears the locator answer and every login manager, so the next pass starts the login choice
     * from scratch. It is used on AUTH_FAILED, forced logout, a failed OAuth result, and a Wi-Fi
     * change on the disconnect screen.
     */
    private void resetValues() {
        logDebug("\tresetValues()");
        ZipsBus.removeSticky(LocatorStateEvent.class);
        subscriptionManager.reset();
        pingSession.clearSession();
        openIdSession.reset();
        subscriptionManager.clear();
        locatorManager.reset();
        pingSession.resetState();
        intuneManager.reset();
    }

    private static final String IGNORED_KEY = "ignored_set";
    /**
     * Lazy cache of the stored set; null until the first isIgnored or setIgnored call reads it
     * from preferences.
     */
    private Set<String> ignoredSet = null;
    private SharedPreferences preferences;

    /**
     * Exact string match on the URL as given, with no normalising, so two spellings of one address
     * count as different entries.
     */
    public boolean isIgnored(String url) {
        if (ignoredSet == null) {
            // copy, since the set returned by the preferences must not be modified
            ignoredSet = new HashSet<>(preferences.getStringSet(IGNORED_KEY, new HashSet<String>()));
        }
        logDebug("isIgnored(" + url + "): set=" + Arrays.toString(ignoredSet.toArray()));
        return ignoredSet.contains(url);
    }

    /**
     * Adds a URL once; a duplicate changes nothing and writes nothing. apply writes the
     * preferences in the background.
     */
    public void setIgnored(String url) {

        if (ignoredSet == null) {
            // copy, since the set returned by the preferences must not be modified
            ignoredSet = new HashSet<>(preferences.getStringSet(IGNORED_KEY, new HashSet<String>()));
        }
        logDebug("setIgnored(" + url + "): set=" + Arrays.toString(ignoredSet.toArray()));
        if (!ignoredSet.contains(url)) {
            ignoredSet.add(url);
            logDebug("\tSaving: " + Arrays.toString(ignoredSet.toArray()));
            preferences.edit().putStringSet(IGNORED_KEY, ignoredSet).apply();
        }
    }

    public com.prinevia.zips.intune.InTuneManager getIntuneManager() {
        return intuneManager;
    }

    /**
     * Exposes the EULA manager through its text-provider type only.
     */
    public EulaTextProvider getEulaManager() {
        return eulaManager;
    }

    public BlackberryManager getBlackberryManager() {
        return blackberryManager;
    }

    public LocatorManager getLocatorManager() {
        return locatorManager;
    }

    public LicenseInfo getSubscriptionManager() {
        return subscriptionManager;
    }

    public com.prinevia.zips.insight.SiteInsightManager getInsightManager() {
        return insightManager;
    }

    /**
     * Delegates the lookup to the DangerZone controller.
     */
    public ScanResult getScanResult(String packageName) {
        return dangerZone.getScanResult(packageName);
    }

    public DangerZoneController getDangerZone() {
        return dangerZone;
    }

    public TutorialManager getTokenStore() {
        return tokenStore;
    }

    /**
     * Reads the install referrer once at first launch; the referrer may set up the tenant, the
     * acceptor and imeiReferrer. Whatever the response code, referrerReceived is set and a pass is
     * queued afterwards, so the init gate is released even when setup fails.
     */
    @Override
    public void onInstallReferrerSetupFinished(int installReferrerResponse) {


        logDebug("onInstallReferrerSetupFinished(): " + installReferrerResponse);

        switch (installReferrerResponse) {
            // the setup did not succeed: close the client
            case 1:
            case 2:
            case 3:
                try {
                    installReferrerClient.endConnection();
                } catch (Exception e) {}
                break;
            // 0 is the success code of the Install Referrer library; only this case reads the
            // referrer.
            case 0:
                try {
                    String referrerUrl = installReferrerClient.getInstallReferrer().getInstallReferrer();
                    logDebug("ReferrerDetails: " + referrerUrl);
                    if (!TextUtils.isEmpty(referrerUrl)) {
                        if (!referrerUrl.startsWith("http")) {
                            String domain = "https://" + getPackageName() + "/?";
                            referrerUrl = domain + referrerUrl;
                        }
                        // Uri.decode turns %26 and %3D back into & and =, so an encoded referrer
                        // still splits into separate parameters.
                        String decodedUrl = Uri.decode(referrerUrl);
                        Uri uri = Uri.parse(decodedUrl);
                        logDebug("\tURI: " + uri.getQuery());

                        String content = uri.getQueryParameter("utm_content");
                        logDebug("\tcontent: " + content);

                        StringBuilder sb = new StringBuilder("utm_content:" + content);

                        String acceptor = uri.getQueryParameter("utm_source");
                        String medium = uri.getQueryParameter("utm_medium");
                        String tenant = uri.getQueryParameter("utm_campaign");

                        logDebug("\tmedium: " + medium);
                        logDebug("\ttenant: " + tenant);
                        logDebug("\tacceptor: " + acceptor);

                        sb.append("\n\tutm_source:").append(acceptor);
                        sb.append("\n\tutm_medium:").append(medium);
                        sb.append("\n\tutm_campaign:").append(tenant);

                        if (!TextUtils.isEmpty(content) && TextUtils.equals(content.toLowerCase(), "zconfig")) {
                            imeiReferrer = !TextUtils.isEmpty(medium) && medium.toLowerCase().contains("imei");
                            ZDetection2.setTenantId(tenant);
                            if (!TextUtils.isEmpty(acceptor)) {
                                StatsStore.setStringStat("STAT_REFERRER_ACCEPTOR", "https://" + acceptor.toLowerCase() + "/srx");
                                ZDetection2.setAcceptor("https://" + acceptor.toLowerCase() + "/srx");
                            }
                            ZDetection2.detectLoginPath(this);
                        }

                        ZDetection2.getLogger().logEntry(ZLogLevel.DEBUG, "Referrer: " + sb.toString());
                    }

                    // IMPORTANT: You have to be sure to disconnect once you've received the details.
                    installReferrerClient.endConnection();
                } catch (RemoteException e) {
                    // The connection is ended on a RemoteException too, and the flow still goes on
                    // to release the gate below.
                    logDebug("Exception: " + e);
                    installReferrerClient.endConnection();
                }
                break;
        }
        referrerReceived = true;
        postStateCommand();
    }

    /*
     * Queues a state processing pass unless one is already pending.
     */
    public void postStateCommand() {
        logDebug("postStateCommand");

        // hasMessages also counts a delayed message, so many triggers in one main-thread cycle, or
        // during the Blackberry one-minute wait, collapse into a single pass.
        if (!stateHandler.hasMessages(StateHandler.PROCESS_STATES)) {
            logDebug("\tPROCESS_STATES queued");
            stateHandler.sendEmptyMessage(StateHandler.PROCESS_STATES);
        } else {
            logDebug("\tPROCESS_STATES already queued");
        }
    }

    /**
     * Logs on every call; read by showThreatNotification to decide whether to queue the threat.
     */
    public boolean isAppShowing() {
        logDebug("isAppShowing():" + appShowing);
        return appShowing;
    }

    /**
     * MultiDex.install must run before super.attachBaseContext, so that classes in the secondary
     * dex files can be loaded by onCreate and everything after it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    /**
     * instance is set first, so anything that initialize4 or super.onCreate starts can already
     * reach getInstance.
     */
    @Override
    public void onCreate() {
        logDebug("onCreate() SDK_INT=" + Build.VERSION.SDK_INT);
        instance = this;
        super.onCreate();

        initialize4();
    }

    /**
     * Runs once per success. Any exception leaves initialized false, so a later call retries from
     * the start and builds the managers again. The order matters: stateHandler exists before
     * anything can call postStateCommand, and the bus is registered before the SPLASH and seed
     * states are posted. The referrer request comes last, after the preferences are loaded.
     */
    public void initialize4() {
        //Let's check to see if we have already been initialized.

        logDebug("initialize()" + initialized);

        if (!initialized) {

            try {
                // Created on the thread running onCreate, which binds it to the main looper.
                stateHandler = new StateHandler();
                accessibilityManager = (AccessibilityManager) this.getSystemService(Context.ACCESSIBILITY_SERVICE);

                locatorManager = new LocatorManager(getApplicationContext());

                eulaManager = new EulaManager(getApplicationContext());

                subscriptionManager = new UnsupportedLicense();

                pingSession = new PingManager(getApplicationContext());
                openIdSession = new OpenIdManager(getApplicationContext());
                intuneManager = new InTuneManager(getApplicationContext());
                dangerZone = new DangerZoneManager(getApplicationContext());
                insightManager = new SiteInsightManager(getApplicationContext());
                blackberryManager = new BlackberryManager(this);
                tokenStore = new TutorialManager();

                // Default before any referrer arrives; a "zconfig" referrer may overwrite it.
                imeiReferrer = FeatureFlags.supportsPhoneState(getApplicationContext());


                ZipsBus.register(this);
                // Makes SPLASH the sticky UI state until the first pass decides otherwise.
                ZipsBus.postSticky(SetUIEvent.SPLASH);

                DetectionStateChangedEvent currentState = ZipsBus.getSticky(DetectionStateChangedEvent.class);

                // Seeds a not-running, not-detecting, no-error state only when no earlier state is
                // sticky, passed as both the current and the previous state.
                if (currentState == null) {
                    DetectionState state = new DetectionState(ZCloudState.NOT_RUNNING, ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);

                    ZipsBus.postSticky(DetectionStateChangedEvent.of(state, state));
                }
                ZipsActivity.noOp();

                logDeviceInfo();

                detectionService = new ThreatHandler(this);
                userSession = new WifiHandler(this);

                permissionManager = new PermissionChecker2(getApplicationContext(),false);
                // Installer support is checked here and again in onPermissionsChecked and
                // initializeOnFirstRegister; here it can only be turned off.
                if (!FeatureFlags.supportsPackageInstaller(getApplicationContext())) {
                    ZipsPackageInstaller.setEnabled(false);
                }

                registerActivityLifecycleCallbacks(lifecycleCallbacks);

                //enable logging
                ZDetection.setLogLevel(getApplicationContext(), ZLogLevel.DEBUG);
                ZDetection2.setLogLevelValue(getApplicationContext(), 150);

                //initialize License Checker
                ZDetection2.isEmulator(getApplicationContext());

                ZDetection2.ensureInitialized(getApplicationContext());

                //init preferences
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // Only devices that are not yet activated wait for the referrer; activated ones
                // pass the gate at once.
                if (!ZDetection2.isActivated(getApplicationContext())) {
                    referrerReceived = false;
                    installReferrerClient = InstallReferrerClient.newBuilder(this).build();
                    // The connection is asynchronous; the result comes back in
                    // onInstallReferrerSetupFinished on this instance.
                    installReferrerClient.startConnection(this);
                } else {
                    referrerReceived = true;
                }

                initialized = true;
            } catch (Exception ex) {
                logDebug("\tException: " + ex);
                initialized = false;
            }
        }
    }

    /**
     * False when no KeyguardManager is available; otherwise it reports the restricted-input
     * keyguard mode.
     */
    public boolean isKeyguardLocked(){
        KeyguardManager myKM = (KeyguardManager) getInstance().getSystemService(Context.KEYGUARD_SERVICE);
        return myKM != null && myKM.inKeyguardRestrictedInputMode();
    }

    /**
     * A disconnect leaves referrerReceived as it is and queues nothing.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    /**
     * The API check comes before the call, so below Android N, where the manager has no
     * areNotificationsEnabled, the answer is false without calling it.
     */
    public boolean areNotificationsEnabled() {

        NotificationManager notificationManager = (NotificationManager) getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

        return notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && notificationManager.areNotificationsEnabled();
    }

    private boolean initialized = false;

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Stores the new state, publishes it with the previous one as a sticky event, and queues a
     * pass. A null current state still overwrites detectionState but posts nothing and queues no
     * pass.
     */
    @Override
    public void onStateChanged(DetectionState previousState, DetectionState currentState) {
        logDebug("onStateChanged(+" + previousState + "," + currentState + ")");

        detectionState = currentState;

        if (detectionState != null) {
            ZipsBus.postSticky(DetectionStateChangedEvent.of(detectionState, previousState));
            //trigger state processing
            postStateCommand();
        } else {
            logDebug("\tcurrentState is null. Not processing");
        }
    }

    /**
     * Deletes the stored threat records through the detection content provider with no selection,
     * then confirms with a toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EmptyEvent event) {
        logDebug("onEvent:" + event.toString());
        getContentResolver().delete(ZDetectionProvider.getThreatsUri(getApplicationContext()), null, null);
        Toast.makeText(getApplicationContext(), R.string.clear_logs_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each DangerZone state change re-runs the start/stop decision.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DangerZoneStateEvent event) {
        logDebug("onEvent:" + event.toString());
        setDangerZoneConfig();
    }

    /*
     * This event is always posted in the BACKGROUND thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(RefreshThreatEvent event) {
        logDebug("onEvent:" + event.toString());

        List<Threat> findingThreat = new ZThreatDisposition(this.getApplicationContext()).getActiveThreats();

        //if no threats exist
        if (findingThreat.size() == 0) {

            //if there is anything in q cancel all active notifications
            if (activeThreats.size() > 0) {
                cancelThreatNotification();
                activeThreats.clear();
            }

        } else {
            //drop the queued threats that are no longer active

            List<Threat> threats = new ArrayList<>(activeThreats);
            // Iterates over a copy because removing from the list being looped over would throw
            // ConcurrentModificationException.
            for (Threat threat : threats) {
                if (!containsThreatType(threat, findingThreat)) {
                    activeThreats.remove(threat);
                }
            }

            //if cancelled all threats then also cancel notification
            if (activeThreats.size() == 0) {
                cancelThreatNotification();
            }
        }
    }

    /**
     * Hides the EULA notification and queues a pass, which now gets past the EULA gate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EulaAcceptedEvent event) {
        logDebug("onEvent:" + event.toString());
        //dismiss the EULA notification...
        updateEulaNotification(false);
        postStateCommand();
    }

    /**
     * Stops detection and hides the EULA notification before System.exit ends the process; nothing
     * after the exit runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ExitAppEvent event) {
        logDebug("onEvent:" + event.toString());
        if (ZDetection2.isInitialized()) {
            ZDetection2.stopDetection();
        }
        updateEulaNotification(false);
        System.exit(0);
    }

    /**
     * Runs on the posting thread. Both paths clear the login managers and stop detection. A kill
     * finishes the activity, turns off the installer, drops detectionState and posts ACTIVATION as
     * a plain event. Otherwise detectionState is rebuilt as NOT_RUNNING with no error, the engine
     * state is kept, and a pass is queued.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(ForcedLogoutEvent event) {
        logDebug("onEvent:" + event.toString());

        resetValues();

        if (event.isKillApp()) {
            Logger.logDebug("\tKilling the whole application since the server logged us out. ");
            Activity ziapActivity = FrameworkUtils.getActivity();
            if (ziapActivity != null) {
                ziapActivity.finish();
            }
            ZipsPackageInstaller.setEnabled(false);
            detectionState = null;
            ZDetection2.stopDetection();
            // Posted without sticky, so the sticky SetUIEvent that processStates reads stays as it
            // was.
            ZipsBus.post(SetUIEvent.ACTIVATION);
        } else {
            Logger.logDebug("\tResetting the states to default. Not killing the zIPS app. ");
            ZCloudState cloudState = ZCloudState.NOT_RUNNING;
            // A null state keeps no engine value, so NOT_DETECTING is used.
            ZEngineState engineState = detectionState != null ? detectionState.engineState : ZEngineState.NOT_DETECTING;
            ZErrorState errorState = ZErrorState.NO_ERROR;
            detectionState = new DetectionState(cloudState, engineState, errorState);

            //stopping the detection service..
            ZDetection2.stopDetection();

            postStateCommand();

        }
    }

    /**
     * Logs in only while the cloud is NOT_RUNNING, and removes the stale OAuth result first so
     * that a later result is not confused with the old one.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginRequestEvent event) {
        logDebug("onEvent:" + event.toString());
        if (detectionState.cloudState == ZCloudState.NOT_RUNNING) {
            ZipsBus.removeSticky(OAuthResultEvent.class);
            ZDetection2.loginWithPing(getApplicationContext(), event.getBaseUrl(), event.getUsername(), event.getId(), event.getIdToken(), event.getEmail(), event.getTenantId());
        } else {
            logDebug("ZCloud state: " + detectionState.cloudState + " is already doing something. No need to login again.");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StubEvent event) {
        new StringBuilder().append("onEvent:");
        event.toString();
        throw null;
    }

    /**
     * Runs on a background thread; a pass is queued only while there is no error, which is why the
     * login branches clear the error before they start.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(OAuthStateEvent event) {
        logDebug("onEvent: " + event);
        if (detectionState != null &&
                detectionState.errorState == ZErrorState.NO_ERROR) {
            postStateCommand();
        }
    }

    /**
     * Priority 1 runs this before the default-priority main-thread subscribers. A failure with
     * missing user info retries the user-info call; other failures reset and show ACTIVATION. A
     * success removes the sticky result, then either introspects (valid tokens but no email),
     * sends a login request (username, locator answer and id token all present), or waits.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void onEvent(OAuthResultEvent event) {
        logDebug("onEvent: " + event);
        OAuthResultEvent.OAuthEventType type = event.getType();

        //if this is an error event -- we just end it
        if (event.isFailed()) {
            logDebug("\tError: " + event.getMessage());

            if (type == OAuthResultEvent.OAuthEventType.USER_INFO &&
                    event.getError() == OAuthResultEvent.OAuthError.USER_INFO_MISSING) {
                //We didn't have the email...

                logDebug("\tTrying to verify email via INTROSPECTION..");
                //remove our last result -- so it will be caught in the event again.
                ZipsBus.removeSticky(OAuthResultEvent.class);

                getInstance().pingSession.requestUserInfo();
            } else {
                logDebug("\tClearing the values and prompting for their EMAIL again.");
                resetValues();
                ZipsBus.postSticky(SetUIEvent.ACTIVATION);
            }
        } else {
            //remove the result...
            ZipsBus.removeSticky(OAuthResultEvent.class);

            if (TextUtils.isEmpty(event.getEmail()) && getInstance().pingSession.hasValidTokens()) {
                // we authenticated, but are still unable to get/parse the user info -- let's try again
                getInstance().pingSession.introspectToken();
            } else if (!TextUtils.isEmpty(event.getUsername()) && getInstance().locatorManager.getLastResponse() != null && !TextUtils.isEmpty(event.getIdToken())) {
                //Personalization using the USERNAME.
                LocatorAuthMethod method = getInstance().locatorManager.getLastResponse().getPrimaryAuthMethod();
                ZipsBus.post(LoginRequestEvent.of(getInstance().locatorManager.getLastResponse().getAcceptor(),
                        event.getEmail(), event.getUsername(), method.getParam("id"),
                        event.getIdToken(), getInstance().locatorManager.getLastResponse().getTenantId()));
            } else {
                logDebug("Not enough info in token to register yet.");
            }
        }
    }

    /**
     * Same gate as the OAuth state handler: an InTune change queues a pass only while there is no
     * error.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(InTuneStateEvent event) {
        logDebug("onEvent:" + event.toString());
        if (detectionState != null &&
                detectionState.errorState == ZErrorState.NO_ERROR) {
            postStateCommand();
        }
    }

    /** The locator has answered the domain login: the state machine logs in with what it found. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LocatorStateEvent event) {
        logDebug("onEvent:" + event.toString());
        // Only COMPLETE queues a pass; the other locator states are ignored.
        if (event.getState() == LocatorStateEvent.LocatorState.COMPLETE) {
            postStateCommand();
        }
    }

    /**
     * As a sticky subscriber it also gets the last sticky event at registration. REQUESTING and
     * NOT_SUPPORTED are ignored, so the REQUESTING state that processSubscriptionState posts does
     * not loop back into a new pass.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(SubscriptionEvent event) {
        logDebug("onEvent:" + event.toString());

        SubscriptionEvent.SubscriptionState state = event.getState();
        if (state != SubscriptionEvent.SubscriptionState.REQUESTING &&
                state != SubscriptionEvent.SubscriptionState.NOT_SUPPORTED) {
            postStateCommand();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WifiChangedEvent wifiChangedEvent) {
        logDebug("onEvent:" + wifiChangedEvent.toString());
        SetUIEvent uiEvent = ZipsBus.getSticky(SetUIEvent.class);
        // Acts only while the disconnect-Wi-Fi screen is showing: it clears the login state and
        // re-runs the subscription check.
        if (uiEvent == SetUIEvent.DISCONNECT_WIFI) {
            resetValues();
            postStateCommand();
        }
    }

    /**
     * An activation URI is kept as a sticky parser, which makes processCloudState return
     * ACTIVATION while it is present. With the cloud running, ACTIVATION is posted at once;
     * otherwise a pass is queued. Login and OAuth-response URIs show SPLASH and start their own
     * login only when the cloud is not running, and never queue a pass. Any other intent queues a
     * pass.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ZipsIntentEvent event) {
        SchemeUriParser parser = new SchemeUriParser(event.getIntent());
        logDebug("onEvent:" + event.toString());
        logDebug("\tisLoginUri: " + parser.isLoginUri());
        logDebug("\tisActivationUri: " + parser.isActivationUri());


        if (parser.isActivationUri()) {
            logDebug("\tlogging in with activation token..");

            ZipsBus.postSticky(parser);

            logDebug("\tisLoggedIn(): " + ZDetection2.isCloudRunning());

            if (ZDetection2.isCloudRunning()) {
                ZipsBus.postSticky(SetUIEvent.ACTIVATION);
                return;
            }
        } else if (parser.isLoginUri()) {

            if (!ZDetection2.isCloudRunning()) {
                ZipsBus.postSticky(SetUIEvent.SPLASH);
                ZDetection2.loginWithActivationLink(getApplicationContext(), parser.getHost(), parser.getAcceptorUrl());
            }
            return;

        } else if (parser.isOAuthResponseUri()) {

            if (!ZDetection2.isCloudRunning()) {
                logDebug("This was a message to our OAuth redirect_uri");
                ZipsBus.postSticky(SetUIEvent.SPLASH);
                ZipsBus.post(OAuthIntentEvent.of(event.getIntent()));
            }
            return;
        }
        postStateCommand();
    }

    /**
     * Falls back to ZDetection2's state before the first callback or after a forced logout nulls
     * the field.
     */
    public DetectionState getDetectionState() {
        return detectionState == null ? ZDetection2.getDetectionState() : detectionState;
    }

    /**
     * Passes the result string to ZDetection2.readCommands unchanged.
     */
    public void readCommands(String result) {
        logDebug("readCommands()");
        ZDetection2.readCommands(result);
    }

    /**
     * Relies on accessibilityManager, which initialize4 sets.
     */
    public boolean isAccessibilityEnabled() {
        return accessibilityManager.isEnabled();
    }
}
