package com.prinevia.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.prinevia.ConfigReset;
import com.prinevia.ConnectivityReceiver;
import com.prinevia.KarmaDetector;
import com.prinevia.PackageChangeReceiver;
import com.prinevia.zips.R;
import com.prinevia.license.ConfigController;
import com.prinevia.license.LicenseException;
import com.prinevia.license.Constants;
import com.prinevia.logging.DeviceIdHelper;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.logging.ThreadingHelper;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zips.Zips;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that owns the login client, system receivers and observers, and the current detection
 * state, and turns state changes into listener callbacks and stats.
 */
public class CloudManager {

    /**
     * Singleton instance.
     */
    private static CloudManager instance = null;
    /**
     * A broadcast receiver that listens to any changes in the application locale
     */
    private final BroadcastReceiver localeReceiver = new LocaleChangeReceiver(this);
    /**
     * Listens for connectivity changes
     */
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    /**
     * Listens for package modifications
     */
    private PackageChangeReceiver packageReceiver = new PackageChangeReceiver();

    /**
     * Observes changes of system settings
     */
    private final ContentObserver settingsObserver = new SettingsObserver(this,
            new Handler());

    /**
     * Listens for the configuration management changes
     */
    private final BroadcastReceiver restrictionsReceiver = new RestrictionsReceiver(
            this);

    /**
     * Handles the cloud login.
     */
    LoginHandler client;
    long lastUpdate = 0;
    /**
     * The detection state.
     */
    DetectionState detectionState = new DetectionState(ZCloudState.NOT_RUNNING,
            ZEngineState.NOT_DETECTING, ZErrorState.NO_ERROR);
    /**
     * Four days, that is 4 × 24 × 3600 × 1000 = 345,600,000 ms.
     */
    final long expiryMillis = TimeUnit.DAYS.toMillis(4);
    /**
     * Listener for the login process.
     */
    private LoginHandler.LoginListener listener = new CloudLoginCallback(this);

    /**
     * Cannot be directly instantiated.
     */
    private CloudManager() {
    }

    /**
     * Get the singleton instance of this class.
     *
     * @return The singleton instance of this class.
     */
    public static CloudManager getInstance() {
        // The first call creates the instance; later calls return that same object.
        if (instance == null)
            instance = new CloudManager();
        return instance;
    }

    static void log(String msg) {
        Logger.logInfo("ZDetectionImpl: " + msg);
    }

    /**
     * Get the shared preferences.
     *
     * @param context The Android context to use for getting the preferences.
     * @return The shared preferences.
     */
    private SharedPreferences getPrefs(Context context) {
        // The same "zcloud" file is named directly in saveAuthToken, getAuthToken, setAcceptor and
        // getAcceptor. Renaming it here alone would split the stored values.
        return context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);
    }

    /**
     * Process a new zIPS configuration.
     *
     * @param appContext The application context.
     */
    void processConfig(Context appContext) {

        log("processConfig:");
        if (!ConfigController.isLicenseValid())
            ConfigController.initConfig(appContext);


        try {
            // ignore_login_before [yyyy/MM/dd HH:mm]: Do not auto-login the user if they have previously signed in successfully before this date.
            // format: UTC
            if (ConfigController.ignoreLoginBefore != null) {
                log("\tignore_login_before has been set - checking if we need to log out.");
                log("\tignore_login_before:" + ConfigController.ignoreLoginBefore);

                // The cutoff is read as UTC in the form yyyy/MM/dd HH:mm. A value in another form
                // throws, is logged below and skips the reset, but the restrictions step still
                // runs.
                DateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                long ignoreLoginBefore = sdf.parse(ConfigController.ignoreLoginBefore).getTime();
                long lastLoginSuccess = getPrefs(appContext).getLong("last_login_date", 0);

                log("\tLast login occured at: " + new Date(lastLoginSuccess));
                // A missing last_login_date reads as 0, so a device with no recorded login is
                // always earlier than any positive cutoff, and its configuration is reset.
                if (lastLoginSuccess < ignoreLoginBefore) {
                    log("\tlast_login_date is later than ignore_login_before, removing all configuration and logging out");
                    ConfigReset configReset = new ConfigReset();
                    configReset.removeAllConfigs(appContext);
                }
            }
        } catch (Exception e) {
            Logger.logErrorException("Error parsing ignore_login_before", e);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            RestrictionsManager rm = (RestrictionsManager) appContext.getSystemService(Context.RESTRICTIONS_SERVICE);
            Bundle result = rm.getApplicationRestrictions();

            // Only keys present in the managed restrictions override current values. An absent key
            // leaves the existing tenant, channel or MDM id unchanged.
            if (result.containsKey("tenantid"))
                ConfigController.setTenantId(result.getString("tenantid"));
            if (result.containsKey("defaultchannel"))
                ConfigController.setAcceptor(result.getString("defaultchannel"));
            if (result.containsKey("uuid"))
                DeviceIdHelper.getInstance().saveUniqueMdmID(appContext, result.getString("uuid"));
        }
    }


    final Context getContext() {
        return ZDetection2.getAppContext();
    }

    /**
     * Called once from ZDetection2.initialize: registers the receivers and the settings observer,
     * then applies the managed configuration.
     */
    public void initialize(Context context) {
        registerReceivers(context);
        processConfig(context);
    }


    /**
     * Make sure everything is initialized.
     */
    private void ensureInitialized() {
        // The client is built once: the listener is added and the acceptor set only at creation.
        // Later acceptor changes must be pushed with client.setAcceptor, as the login methods do.
        if (client == null) {
            client = new LoginHandler(getContext());
            client.addListener(listener);
            client.setAcceptor(getAcceptor(getContext()));
        }

        // processConfig runs on every call while the license is invalid, not just the first.
        if (!ConfigController.isLicenseValid())
            processConfig(getContext());
    }


    /**
     * Schedule a CloudPollTask.
     *
     * @param delayMillis delay before the task runs
     */
    public void scheduleStart(long delayMillis) {
        ThreadingHelper.getInstance().submit(new CloudPollTask(this),
                delayMillis);
    }


    /**
     * Pairs with unregisterReceivers. Every receiver added here must also be removed there.
     */
    void registerReceivers(Context context) {
        context.registerReceiver(localeReceiver, new IntentFilter("android.intent.action.LOCALE_CHANGED"));
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.intent.action.PROXY_CHANGE");
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(connectivityReceiver, filter);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            context.registerReceiver(restrictionsReceiver,
                    new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));

        // From O on, only full removals are received. Below O, ACTION_PACKAGE_REMOVED also fires
        // while a package is being replaced.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            context.registerReceiver(packageReceiver,
                    new IntentFilter(Intent.ACTION_PACKAGE_ADDED) {
                        {
                            // Package broadcasts carry a package: URI, so without this data scheme
                            // the filter matches none of them.
                            addDataScheme("package");
                            addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
                        }
                    });
        else
            context.registerReceiver(packageReceiver,
                    new IntentFilter(Intent.ACTION_PACKAGE_ADDED) {
                        {
                            addDataScheme("package");
                            addAction(Intent.ACTION_PACKAGE_REMOVED);
                        }
                    });


        // A failure here stops the remaining observer registrations, but the receivers registered
        // above stay registered.
        try {
            context.getContentResolver().registerContentObserver(
                    android.provider.Settings.Secure.getUriFor("install_non_market_apps"), false,
                    settingsObserver);

            // Before JELLY_BEAN_MR1 these switches live in Settings.Secure; from then on they live
            // in Settings.Global and need the Global URIs.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

                // "development_settings_enabled [0/1] int"
                context.getContentResolver().registerContentObserver(
                        android.provider.Settings.Secure.getUriFor("development_settings_enabled"),
                        false, settingsObserver);

                // "adb_enabled [0/1] int"
                context.getContentResolver().registerContentObserver(
                        android.provider.Settings.Secure.getUriFor("adb_enabled"), false,
                        settingsObserver);

            } else { // Jelly Bean MR1
                // User consent for adb installs, stored in Global
                context.getContentResolver().registerContentObserver(
                        Settings.Global.getUriFor("package_verifier_user_consent"),
                        false, settingsObserver);

                // "Always-on VPN app package name", stored in Secure
                context.getContentResolver().registerContentObserver(
                        android.provider.Settings.Secure.getUriFor("always_on_vpn_app"),
                        false, settingsObserver);

                // "Allow USB Debugging" or Developer options
                // "development_settings_enabled [0/1] int"
                context.getContentResolver().registerContentObserver(
                        Settings.Global.getUriFor("development_settings_enabled"), false,
                        settingsObserver);

                // "USB Debugging enabled [0/1] int"
                context.getContentResolver().registerContentObserver(
                        android.provider.Settings.Global.getUriFor("adb_enabled"),
                        false, settingsObserver);

                // "Include adb installs option [0/1] int"
                context.getContentResolver().registerContentObserver(
                        android.provider.Settings.Global.getUriFor("package_verifier_include_adb"),
                        false, settingsObserver);

                // "Verifier verify adb installs option [0/1] int"
                context.getContentResolver().registerContentObserver(
                        android.provider.Settings.Global
                                .getUriFor("verifier_verify_adb_installs"), false,
                        settingsObserver);

                // Auto-update the system in the background, stored in Global
                context.getContentResolver().registerContentObserver(
                        android.provider.Settings.Global.getUriFor("ota_disable_automatic_update"),
                        false, settingsObserver);

            }
        } catch (Exception e) {
            log("  init: " + e);
        }
    }

    /**
     * A null context is ignored and nothing is saved.
     */
    public void saveAuthToken(Context context, String authToken) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "zcloud", Context.MODE_PRIVATE);
            prefs.edit().putString("AUTH_TOKEN", authToken).apply();
        }
    }

    /**
     * Add a new login listener.
     *
     * @param listener New login listener.
     */
    public void addListener(LoginHandler.LoginListener listener) {
        // ensureInitialized guarantees client is non-null here.
        ensureInitialized();
        client.addListener(listener);
    }

    /**
     * Remove a login listener.
     *
     * @param listener Login listener to remove.
     */
    public void removeListener(LoginHandler.LoginListener listener) {
        ensureInitialized();
        client.removeListener(listener);
    }

    /**
     * Set the state.
     *
     * @param detectionState The state to set.
     */
    public void setDetectionState(DetectionState detectionState) {
        this.detectionState = detectionState;
    }

    public void updateDetectionState(ZCloudState cloudState, ZEngineState engineState,
                                     ZErrorState errorState) {
        updateDetectionState(cloudState, engineState, errorState, null);
    }


    void updateDetectionState(ZCloudState cloudState, ZEngineState engineState,
                              ZErrorState errorState, String licenseState) {
        // A null argument keeps the current value of that part of the state, so callers pass only
        // what they change. For example, (null, NOT_DETECTING, null) keeps the cloud and error
        // states.
        synchronized (this) {
            log("updateDetectionState: " + cloudState + "," + engineState + ","
                    + errorState);

            if (cloudState == null)
                cloudState = detectionState.cloudState;
            if (engineState == null)
                engineState = detectionState.engineState;
            if (errorState == null)
                errorState = detectionState.errorState;

            DetectionState oldState = new DetectionState(detectionState.cloudState,
                    detectionState.engineState, detectionState.errorState);
            DetectionState newState = new DetectionState(cloudState,
                    engineState, errorState, licenseState);
            detectionState = newState;

            boolean stopDetector = false;

            // Three engine transitions matter here: NOT_DETECTING or UPDATING to DETECTING records
            // a start time, and DETECTING to NOT_DETECTING or UPDATING records a stop time.
            // UPDATING straight to NOT_DETECTING is treated as a failed start, so it records a
            // stop time and asks for the detector to be stopped.
            if ((oldState.engineState == ZEngineState.NOT_DETECTING || oldState.engineState == ZEngineState.UPDATING) &&
                    newState.engineState == ZEngineState.DETECTING) {
                StatsStore.setLongStat("STAT_DETECTION_START", System.currentTimeMillis());
                ZDetection2.logMessage(ZLogLevel.DEBUG, "Engine DETECTING");
            } else if (oldState.engineState == ZEngineState.DETECTING &&
                    (newState.engineState == ZEngineState.NOT_DETECTING || newState.engineState == ZEngineState.UPDATING)) {
                StatsStore.setLongStat("STAT_DETECTION_STOP", System.currentTimeMillis());
                ZDetection2.logMessage(ZLogLevel.DEBUG, "Engine STOPPED");
            } else if (oldState.engineState == ZEngineState.UPDATING &&
                    newState.engineState == ZEngineState.NOT_DETECTING) {
                StatsStore.setLongStat("STAT_DETECTION_STOP", System.currentTimeMillis());
                stopDetector = true;
                ZDetection2.logMessage(ZLogLevel.DEBUG, "Engine failed to start. Will be stopped");
            }

            // Listeners are notified only when the state actually differs from the previous one.
            // Repeating the same update is silent.
            if (!newState.equals(oldState)) {
                ZDetection2.updateDetectionState(oldState, newState);
            }

            // The stop runs after listeners have been told of the change, so they see the failed
            // start first. If it re-enters updateDetectionState on this thread, the monitor is
            // reentrant and will not deadlock.
            if (stopDetector)
                ZDetection2.stopDetection();

        }
    }

    public void postDelayed(Runnable r, long delayMillis) {
        ThreadingHelper.getInstance().submit(r, delayMillis);
    }


    /**
     * Attempt to login using a saved auth token.
     *
     * @param authToken The auth token
     */
    public void loginWithAuthToken(String authToken) {
        log("loginWithAuthToken()");
        ensureInitialized();

        // Login requests are ignored while the cloud is already RUNNING; logout first to switch
        // accounts. The same rule holds for the other login methods.
        if (detectionState.cloudState != ZCloudState.RUNNING) {
            client.loginWithAuthToken(authToken);
        }
    }

    /**
     * Login using activation link.
     *
     * @param activationLink The activation link.
     * @param tenantId       The tenant id
     */
    void loginWithActivationLink(String activationLink, String tenantId) {

        log("loginWithActivationLink()");
        ensureInitialized();

        if (detectionState.cloudState != ZCloudState.RUNNING) {
            // Any previous session state and queued work are cleared before the activation login
            // starts.
            client.reset();
            client.clearQueue();
            client.loginWithActivationToken(tenantId, activationLink);
        }
    }

    /**
     * Used for InTune login.
     *
     * @param tenantId     The tenant id.
     * @param MDMDeviceID  The device id.
     * @param managedEmail the managed email piece of the login credentials
     */
    void loginWithInTune(String tenantId, String MDMDeviceID, String managedEmail) {
        log("loginWithInTune()");

        ensureInitialized();

        if (detectionState.cloudState != ZCloudState.RUNNING) {
            // The MDM id is saved as the device id before the client uses it, so later id lookups
            // agree with this login.
            DeviceIdHelper.getInstance().saveUniqueDeviceID(getContext(), MDMDeviceID);
            client.clearQueue();
            client.setDeviceId(MDMDeviceID);
            client.setAcceptor(getAcceptor(getContext()));
            client.loginForInTune(tenantId, MDMDeviceID, managedEmail);
        }
    }

    /**
     * Login using a security token.
     *
     * @param tenantId       The tenant id.
     * @param securityToken  The security token.
     * @param managedDomain  The managed domain.
     * @param managedEmail   The managed email.
     * @param deviceId       The device id.
     * @param subscriptionHs The HS.
     */
    void loginWithPing(String tenantId, String securityToken,
                        String managedDomain, String managedEmail, String deviceId,
                        String subscriptionHs) {
        log("loginWithPing()");
        ensureInitialized();

        if (detectionState.cloudState != ZCloudState.RUNNING) {
            client.loginWithIdToken(tenantId, securityToken, managedDomain,
                    managedEmail, deviceId, subscriptionHs);
        }
    }


    /**
     * @return The detection state
     */
    public DetectionState getDetectionState() {
        // Returns the current object. updateDetectionState replaces it rather than changing it, so
        // a caller's reference does not change under it.
        return detectionState;
    }


    /**
     * Schedule a ScanStatusTask.
     *
     * @param delayMillis delay before the task runs
     */
    public void scheduleStop(long delayMillis) {
        ThreadingHelper.getInstance().submit(new ScanStatusTask(this), delayMillis);
    }


    void unregisterReceivers(Context context) {

        context.unregisterReceiver(localeReceiver);

        // The restrictions receiver is removed under the same LOLLIPOP check used to register it.
        try {
            context.unregisterReceiver(connectivityReceiver);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                context.unregisterReceiver(restrictionsReceiver);

            context.unregisterReceiver(packageReceiver);
        } catch (Exception e) {
            log(e.toString());
        }
    }


    /**
     * Set the acceptor.
     *
     * @param acceptor The acceptor.  Use empty string to clear the acceptor
     */
    public void setAcceptor(Context context, String acceptor) {
        log("setAcceptor: " + acceptor);
        // Null and empty both store "" and set the stat to "", so no null is written. getAcceptor
        // treats "" as unset and falls back to its other sources.
        if (!TextUtils.isEmpty(acceptor)) {
            context.getSharedPreferences("zcloud",
                    Context.MODE_PRIVATE)
                    .edit()
                    .putString("COMMUNICATION_CHANNEL", acceptor).apply();
        } else {
            acceptor = "";
            context.getSharedPreferences("zcloud",
                    Context.MODE_PRIVATE)
                    .edit()
                    .putString("COMMUNICATION_CHANNEL", "").apply();
        }
        StatsStore.setStringStat("STAT_CURRENT_ACCEPTOR", acceptor);
    }

    /**
     * Logging-in using License Jwt.
     *
     * @param newJwt     The jwt.
     * @param deviceGuid pass the guid
     */
    void loginWithJwt(String newJwt, String deviceGuid) {
        log("loginWithJwt()");
        ensureInitialized();

        if (detectionState.cloudState != ZCloudState.RUNNING) {
            // If the license key is rejected, nothing is logged in and no ids are changed; the
            // refusal is reported as LoginHandler reports it. newJwt must be non-null.
            try {
                if (ConfigController.setLicenseKey(getContext(), newJwt.getBytes())) {
                    ZDetection2.setMdmId(deviceGuid);
                    client.setMdmId(deviceGuid);
                    client.setDeviceId(ZDetection2.getDeviceId(getContext()));
                    client.setAcceptor(getAcceptor(getContext()));
                    client.loginWithLicenseJwt(newJwt, deviceGuid);
                }
            } catch (LicenseException e) {
                listener.onLoginError(getContext(), e);
            }
        }
    }

    /**
     * Logging in for Good
     *
     * @param gatewayHost gateway host
     * @param port        gateway port
     * @param userName    username to use on the network
     */
    void loginWithGood(String gatewayHost, String port, String userName) {
        log("loginWithGood()");
        ensureInitialized();

        if (detectionState.cloudState != ZCloudState.RUNNING) {
            client.loginForGood(gatewayHost, port, userName);
        }
    }

    /**
     * A null context returns "", while a missing token returns null. Callers should test with
     * TextUtils.isEmpty, which covers both.
     */
    public String getAuthToken(Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "zcloud", Context.MODE_PRIVATE);
            return prefs.getString("AUTH_TOKEN", null);
        }
        return "";
    }


    void stopNativeDetection() {
        log("stopNativeDetection()");

        Zips.stopDetection();

        // Only the engine state changes; cloud and error states are kept.
        updateDetectionState(null, ZEngineState.NOT_DETECTING, null);
    }


    /**
     * Fallback order: saved channel, then ConfigController, then managed restrictions, then the
     * install referrer stat, then the built-in release or staging resource. An empty string at any
     * step counts as unset and moves on to the next source.
     */
    public String getAcceptor(Context context) {
        log("getAcceptor()");
        // Use s_preferences value if set.
        String ret = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE).getString("COMMUNICATION_CHANNEL", "");
        if (!TextUtils.isEmpty(ret)) {
            log("\tUsing saved value: " + ret);

        } else {
            // Use ret value from ConfigController if set.
            ret = ConfigController.getAcceptor();
            if (!TextUtils.isEmpty(ret)) {
                log("\tUsing value from ConfigController: " + ret);
            } else {
                // Use acceptor value from restrictions if set.
                ret = ZDetection2.getStringFromRestrictions("defaultchannel");

                if (!TextUtils.isEmpty(ret)) {
                    log("\tUsing value from RestrictionsManager: " + ret);
                } else {
                    // Use acceptor value passed on install if available.
                    ret = StatsStore.getStringStat("STAT_REFERRER_ACCEPTOR");

                    if (TextUtils.isEmpty(ret)) {
                        int resId;
                        if (Constants.defaultFlag) {
                            resId = R.string.release_acceptor;
                            log("\tUsing the release acceptor");
                        } else {
                            resId = R.string.staging_acceptor;
                            log("\tUsing the staging acceptor");
                        }

                        ret = context.getString(resId);
                    } else {
                        log("\tUsing value from Install Referrer: " + ret);
                    }
                }
            }
        }
        return ret;
    }


    void startNativeDetection() {

        log("startNativeDetection()");

        // The native call returns 1 when detection is running. It is asked again after starting
        // because startDetection may not take effect.
        int isDetectionRunning = Zips.isDetectionRunning();

        log("\tProcessing startNativeDetection -- engineState=" + detectionState.engineState);
        log("\tNative value: isDetectionRunning()=" + isDetectionRunning);

        if (isDetectionRunning != 1) {

            //The engine state is changed in updateDetectionState
            log("\tCalling native, since the native says it isn't running.");
            Zips.startDetection();
        } else {
            log("\tNot calling native, since the native says it is running.");
        }

        isDetectionRunning = Zips.isDetectionRunning();
        if (isDetectionRunning == 1) {
            // Only NOT_DETECTING is promoted to DETECTING here, so an UPDATING state is left for
            // updateDetectionState transitions to resolve.
            if (detectionState.engineState == ZEngineState.NOT_DETECTING) {
                updateDetectionState(null, ZEngineState.DETECTING, null);
            }
            // the background device checks run once detection runs
            ZDetection2.startDetectionService();
        }
    }

    void cancelLoginAttempt() {

        log("cancelLoginAttempt()");
        log("\tcloudState=" + detectionState.cloudState);

        // Cancelling acts only while authenticating or not running. A RUNNING session is left
        // untouched.
        if (detectionState.cloudState == ZCloudState.AUTHENTICATING
                || detectionState.cloudState == ZCloudState.NOT_RUNNING) {
            if (client != null) {
                client.logout();
                client.reset();
            }

            updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.LOGIN_CANCELLED);
            // Clearing the saved channel makes the next login resolve it again through the
            // fallbacks in getAcceptor.
            setAcceptor(getContext(), "");
        }
    }


    /**
     * Process a shutdown.
     */
    public void processShutdown(Context context) {
        log("processShutdown()");

        // Receivers go first so no broadcast submits work to the threading helper after it is shut
        // down.
        unregisterReceivers(context);

        // Kill the threading helper
        ThreadingHelper.getInstance().shutdown();

        try {
            if (client != null) {
                client.terminate();
                client.dispose();
                // Clearing the client makes the next ensureInitialized build a fresh one with
                // listener and acceptor.
                client = null;
            }

            // The cloud state is reported NOT_RUNNING even when no client existed.
            updateDetectionState(ZCloudState.NOT_RUNNING, null, null);
        } catch (Exception e) {
            log("\tException: " + e);
        }

        // This is in its own try so the decoy network is removed even if client teardown failed.
        try {
            new KarmaDetector(context).removeDecoyNetwork();
        } catch (Exception e) {
            log(e.toString());
        }
    }


    /**
     * Log out.
     */
    public void logout() {
        log("logout()");

        // Only the client is logged out and reset; the detection state is not updated here.
        if (client != null) {
            client.logout();
            client.reset();
        }
    }


    /**
     * Detect what type of login will be used and attempt to authenticate
     */
    public void detectLoginPath() {
        log("detectLoginPath() cloudState=" + detectionState.cloudState);
        ensureInitialized();

        if (detectionState.cloudState!= ZCloudState.RUNNING) {
            client.setAppId(ConfigController.appId);
            client.setDefaultTenantId(ZDetection2.getTenantId(getContext()));
            client.setMdmId(ZDetection2.getMdmId(getContext()));
            client.setDeviceId(ZDetection2.getDeviceId(getContext()));
            client.setAcceptor(getAcceptor(getContext()));

            // getInstance() is this same object.
            String authToken = getInstance().getAuthToken(getContext());

            // Login path priority: saved token, unless the license changed; then config-file
            // credentials; then the license JWT with an empty GUID; then tenant id. With none of
            // these, the attempt is cancelled.
            if (!ConfigController.isLicenseChanged() && !TextUtils.isEmpty(authToken)) {
                log("\tAttempt auth token login.");
                client.loginWithAuthToken(authToken);

            } else if (ConfigController.hasLicense()) {
                log("\tAttempt config login.");
                client.loginWithConfigFile(ConfigController.username,
                        ConfigController.password,
                        ConfigController.activationId);

            } else if (ConfigController.getJwt() != null) {
                log("\tAttempt JWT login.");
                client.loginWithLicenseJwt(ConfigController.getJwt(), "");

            } else if (!TextUtils.isEmpty(ConfigController.getTenantId(getContext()))){
                log("\tUse tenant and device id login.");
                client.loginWithTenantDeviceId(ConfigController.getTenantId(getContext()));

            }else{
                log("\tcancelLoginAttempt: None of the supported login flow matched, canceling login attempt.");
                cancelLoginAttempt();
            }

        }
    }
}
