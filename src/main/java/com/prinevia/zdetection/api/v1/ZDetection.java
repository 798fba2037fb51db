package com.prinevia.zdetection.api.v1;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.text.TextUtils;

import com.prinevia.dangerzone.DangerZoneManager;
import com.prinevia.cloud.DetectionInfoImpl;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.threat.checks.StagefrightCheck;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.license.ConfigController;
import com.prinevia.siteinsight.SiteInsightUrlScanTask;
import com.prinevia.zdetection.api.v1.dangerzone.DangerZoneController;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zips.Zips;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Main entry point of ZDetection which allows other components and features to be
 * launched.
 */
public class ZDetection
{
    // PRIVATE
    private DangerZoneManager dangerZoneManager;

    // ----------------------------------------------------------------
    // INITIALIZATION METHODS
    // ----------------------------------------------------------------

    private ZDetection() {}

    /**
     * This sets a callback that is notified when the state changes.
     *
     * @param callback the DetectionStateCallback to call when the
     *                 state changes.
     */
    public static void addDetectionStateCallback(DetectionStateCallback callback) {
        // Passes true as the flag. changeLicenseKey passes false only when it is about to log out.
        ZDetection2.addDetectionStateCallback(callback, true);
    }

    /**
     * This method sets the callback that is triggered when ZDetection
     * indicates a permission is needed.
     *
     * @param callback the callback to trigger when a permission is needed.
     */
    public static void addPermissionRequiredCallback(final PermissionRequiredCallback callback) {
        ZDetection2.setPermissionCallback(callback);
    }

    /**
     * Informs the ZDetection engine that valid app context is available.
     *
     * @param ctx the application context of the calling application.
     */
    public static void setAppContext(Context ctx) {
        ZDetection2.setAppContext(ctx);
    }

    // ----------------------------------------------------------------
    // LIFECYCLE METHODS
    // ----------------------------------------------------------------

    /**
     * This loads the ZDetection configuration.
     *
     * @param context the application's current context.
     */
    public static void initialize(final Context context) {
        ZDetection2.initialize(context, ZDetection2.getConfig());
    }

    /**
     * Sets the license key for the app
     *
     * @param context the application's current context.
     * @param license     byte array of the key
     */
    public static boolean setLicenseKey(final Context context, final byte[] license) {
        // The app context is stored before the key is handed on, so the engine has a context when
        // the license is loaded.
        ZDetection.setAppContext(context);

        return ConfigController.setLicenseKey(context, license);
    }

    /**
     * Once you have selected a new acceptor ID, call this method to update detection to
     * use the new acceptor id.
     *
     * @param context the application's current context.
     * @return true if the call was successful, and the key is valid.  False if key is invalid.
     */
    public static boolean changeLicenseKey(final Context context, final byte[] license) {
        ZDetection.setAppContext(context);
        // A rejected key returns false here and leaves any running detection as it is.
        boolean ret = ZDetection.setLicenseKey(context, license);
        if (ret) {
            // Only a running cloud session or a pending login is torn down and restarted.
            // Otherwise the new key is just stored for the next start.
            if (ZDetection2.isCloudRunning() || ZDetection2.isLoginPending()) {
                // The acceptor is read before any logout, so the listener can compare the old and
                // new acceptor afterwards.
                final String acceptorBeforeLogout = StatsStore.getStringStat("STAT_CURRENT_ACCEPTOR");
                // This is a one-shot listener. It unregisters itself on the first matching state,
                // so one key change causes at most one reset and restart.
                DetectionStateCallback updateCallback = new DetectionStateCallback() {
                    @Override
                    public void onStateChanged(DetectionState oldState, DetectionState newState) {
                        // Each of these states means the previous session has ended or failed to
                        // start. Any other transition is ignored and the listener stays
                        // registered.
                        if (newState.errorState == ZErrorState.LOGGED_OUT ||
                                newState.errorState == ZErrorState.LICENSE_EXPIRED ||
                                newState.errorState == ZErrorState.LICENSE_INVALID ||
                                newState.errorState == ZErrorState.LICENSE_LIMIT_EXCEEDED ||
                                newState.errorState == ZErrorState.AUTH_FAILED ||
                                newState.errorState == ZErrorState.LOGIN_CANCELLED) {
                            // The listener is removed before the restart, so state changes caused
                            // by the restart cannot run it a second time.
                            ZDetection2.removeDetectionStateCallback(this);
                            // the acceptor changed, so the old threats no longer apply
                            if (! TextUtils.equals(acceptorBeforeLogout, ConfigController.getAcceptor())) {
                                ZDetection2.resetThreats();
                            }
                            // restart only while the license is still valid
                            if (ConfigController.isLicenseValid()) {
                                ZDetection2.detectLoginPath(context);
                            }
                        }
                    }
                };

                // The listener is registered before logout is called, so the LOGGED_OUT transition
                // cannot be missed.
                if (ZDetection2.isCloudRunning()) {
                    ZDetection2.addDetectionStateCallback(updateCallback, false);
                    ZDetection2.logout(context);
                } else {
                    // With only a login pending, no logout is issued. The listener waits for that
                    // login to end in one of the states above.
                    ZDetection2.addDetectionStateCallback(updateCallback, true);
                }
            }
            // True means the key was accepted. Any restart happens later, from the listener.
            return true;
        }
        return false;
    }

    /**
     * Returns whether ZDetection is available on this device.
     * @param context the application's current context.
     * @return true, always.
     */
    public static boolean isZDetectionAvailable(final Context context) {
        // The context is ignored.
        return true;
    }

    /**
     * Checks the device's integrity.  Does nothing on an emulator.
     * <p>
     * If a callback is given, the check runs on a new thread and the callback is
     * notified when it has completed.
     *
     * @param appContext the application's current context.
     * @param callback notified when the check has completed, may be null.
     */
    public static void checkDeviceIntegrity(final Context appContext, final DeviceCheckCallback callback) {
        // On an emulator neither the check nor the callback runs. Callers must not wait on
        // onCompleted there.
        if (isEmulator(appContext)) {
            Logger.logInfo("Device is emulator, ignoring");
            return;
        }

        if (callback != null) {
            // With a callback, the check runs on a new plain thread and onCompleted is called on
            // that thread, not the main thread.
            new Thread(new Runnable() {
                public void run() {
                    ZDetection2.runIntegrityCheck(appContext, true);
                    // This is reached only if runIntegrityCheck returns normally. An exception
                    // ends the thread without notifying the callback.
                    callback.onCompleted();
                }
            }).start();
        } else {
            // With no callback, the check runs synchronously on the caller's thread.
            ZDetection2.runIntegrityCheck(appContext, false);
        }

    }

    /**
     * Sets properties for the ZDetection engine.
     * <p/>
     * The configuration object allows developers the ability to define the
     * notification to display when Detection is running, provide Detection
     * with a custom device id, and other customizations to Detection.
     *
     * @param configurationParam Configuration Object.
     */
    public static void setConfiguration(ZiapDetectionConfiguration configurationParam) {
        ZDetection2.setServiceHooks(configurationParam);
    }

    /**
     * Start the ZDetection engine, using the current application configuration set.
     *
     * @param context the application's current context.
     */
    public static void startDetecting(final Context context) {
        ZDetection2.detectLoginPath(context);
    }

    /**
     * Stops ZDetection core.  After calling this method, you'll need to restart
     * detection via {@link #startDetecting}
     */
    public static void stopDetecting() {
        // stop(false) leaves the engine restartable. shutdownZIAPEngine passes true instead.
        ZDetection2.stopAllDetection(false);
    }

    /**
     * Adds a ThreatCallback that handles individual threat detection events.
     *
     * @param callback the ThreatCallback to add.
     */
    public static void detectAllThreats(final Context context, ThreatCallback callback) {
        // Unlike the type-specific detect methods, this registers the callback even on an
        // emulator.
        ZDetection2.addThreatCallback(context, callback);
    }

    /**
     * Adds a ThreatCallback that handles critical threat detection events.
     *
     * @param context the application's current context
     * @param callback the ThreatCallback to add.
     */
    public static void detectCriticalThreats(final Context context, ThreatCallback callback) {
        // On an emulator the callback is never registered, so it will not be called.
        if (isEmulator(context)) {
            Logger.logInfo("Device is emulator, ignoring");
            return;
        }

        ZDetection2.addThreatCallbackForSeverity(context, ThreatSeverity.CRITICAL, callback);
    }

    /**
     * Registers the given ThreatCallback to receive updates when the
     * device's integrity becomes compromised.  The definition of "compromised" for
     * this method is when any of the following occur:
     * <p>
     * <ul>
     *     <li>A threat with ThreatType.DEVICE_ROOTED threat is discovered</li>
     *     <li>A threat with ThreatType.RUNNING_AS_ROOT threat is discovered</li>
     *     <li>A threat with ThreatType.SYSTEM_TAMPERING threat is discovered</li>
     *     <li>A threat with ThreatType.STAGEFRIGHT_EXPLOIT threat is discovered</li>
     * </ul>
     *
     * @param context the application's current context.
     * @param callback the ThreatCallback to add.
     */
    public static void detectDeviceCompromised(final Context context, ThreatCallback callback) {
        if (isEmulator(context)) {
            Logger.logInfo("Device is emulator, ignoring");
            return;
        }

        // One callback is registered once per type and may be invoked for any of the four.
        ZDetection2.addThreatCallbackForType(context, ThreatType.DEVICE_ROOTED, callback);
        ZDetection2.addThreatCallbackForType(context, ThreatType.RUNNING_AS_ROOT, callback);
        ZDetection2.addThreatCallbackForType(context, ThreatType.SYSTEM_TAMPERING, callback);
        ZDetection2.addThreatCallbackForType(context, ThreatType.STAGEFRIGHT_EXPLOIT, callback);
    }

    /**
     * Registers the given ThreatCallback to receive updates when the
     * device detects a rogue network. The definition of "Rogue Network" for
     * this method is when any of the following occur:
     *
     * <ul>
     *     <li>A threat with ThreatType.ROGUE_ACCESS_POINT threat is discovered</li>
     *     <li>A threat with ThreatType.ARP_MITM threat is discovered</li>
     *     <li>A threat with ThreatType.ICMP_REDIR_MITM threat is discovered</li>
     *     <li>A threat with ThreatType.SSL_STRIP threat is discovered</li>
     * </ul>
     *
     * @param context the application's current context.
     * @param callback the ThreatCallback to add.
     */
    public static void detectRogueNetwork(final Context context, ThreatCallback callback) {
        if (isEmulator(context)) {
            Logger.logInfo("Device is emulator, ignoring");
            return;
        }

        ZDetection2.addThreatCallbackForType(context, ThreatType.SSL_STRIP, callback);
        ZDetection2.addThreatCallbackForType(context, ThreatType.ROGUE_ACCESS_POINT, callback);
        ZDetection2.addThreatCallbackForType(context, ThreatType.ICMP_REDIR_MITM, callback);
        ZDetection2.addThreatCallbackForType(context, ThreatType.ARP_MITM, callback);
    }

    /**
     * Registers the given ThreatCallback to receive updates when the
     * device's integrity becomes compromised.  The definition of "compromised" for
     * this method is when the following occur:
     * <p>
     * <ul>
     *     <li>A threat with ThreatType.SSL_MITM threat is discovered</li>
     * </ul>
     *
     * @param context the application's current context.
     * @param callback the ThreatCallback to add.
     */
    public static void detectRogueSSLCert(final Context context, ThreatCallback callback) {
        if (isEmulator(context)) {
            Logger.logInfo("Device is emulator, ignoring");
            return;
        }

        ZDetection2.addThreatCallbackForType(context, ThreatType.SSL_MITM, callback);
    }

    /**
     * Registers the given ThreatCallback to receive updates when the
     * device's integrity becomes compromised.  The definition of "compromised" for
     * this method is when the following occur:
     * <p>
     * <ul>
     *     <li>A threat with ThreatType.APK_SUSPECTED threat is discovered</li>
     *     <li>A threat with ThreatType.SUSPICIOUS_IPA threat is discovered</li>
     * </ul>
     *
     * @param context the application's current context.
     * @param callback the ThreatCallback to add.
     */
    public static void detectMaliciousApp(final Context context, ThreatCallback callback) {
        if (isEmulator(context)) {
            Logger.logInfo("Device is emulator, ignoring");
            return;
        }

        // Registers the same callback for both the Android and the iOS app threat types.
        ZDetection2.addThreatCallbackForType(context, ThreatType.APK_SUSPECTED, callback);
        ZDetection2.addThreatCallbackForType(context, ThreatType.SUSPICIOUS_IPA, callback);
    }

    /**
     * Removes a ThreatCallback from the list of listeners.
     *
     *@param callback the callback to remove
     */
    public static void stopDetecting(ThreatCallback callback) {
        ZDetection2.removeThreatCallback(callback);
    }

    /**
     * This removes a listening DetectionStateCallback.
     *
     * @param callback the DetectionStateCallback to remove.
     */
    public static void removeDetectionStateCallback(DetectionStateCallback callback) {
        ZDetection2.removeDetectionStateCallback(callback);
    }

    /**
     * Starts a malware scan of the device.
     *
     * @param context  the application's current context.
     * @param scanType the type of scan that should be run.
     * @param callback the MalwareScanCallback to receive events.
     * @return the controller of the started scan.
     */
    public static MalwareScanController startMalwareScan(final Context context,
                                                         final ScanType scanType,
                                                         final MalwareScanCallback callback) {
        // Defaults to not forcing a definition update.
        return startMalwareScan(context, scanType, callback, false);
    }

    /**
     * Starts a malware scan of the device.
     *
     * @param context  the application's current context.
     * @param scanType the type of scan that should be run.
     * @param callback the MalwareScanCallback to receive events.
     * @param forceDef whether to force an update of the malware definitions.
     * @return the controller of the started scan.
     */
    public static MalwareScanController startMalwareScan(final Context context,
                                                         final ScanType scanType,
                                                         final MalwareScanCallback callback,
                                                         final boolean forceDef) {
        return ZDetection2.startMalwareScanInternal(context, callback, null, scanType, forceDef);
    }

    /**
     * Starts a local and server malware scan of the device.
     *
     * @param context  the application's current context.
     * @param callback the MalwareScanCallback to receive events.
     * @return the controller of the started scan.
     */
    public static MalwareScanController startMalwareScan(final Context context,
                                                         final MalwareScanCallback callback) {
        // Defaults to a LOCAL_AND_SERVER scan without forcing a definition update.
        return startMalwareScan(context, ScanType.LOCAL_AND_SERVER, callback, false);
    }

    /**
     * Runs a quick malware scan.
     *
     * @return the result of the scan.
     */
    public static String[] runQuickMalwareScan(final Context context) {
        return ZDetection2.runQuickMalwareScan(context);
    }

    /**
     * Creates a tester that can simulate threats.
     *
     * @return a new ZDetectionTester.
     */
    public static ZDetectionTester createZDetectionTester() {
        return new ZDetectionTester();
    }


    // ----------------------------------------------------------------
    // DANGER ZONE
    // ----------------------------------------------------------------

    /**
     * Gets the controller that can be used to drive DangerZone.
     *
     * @param context the application's current context.
     * @return the DangerZoneController interface.
     */
    public static DangerZoneController getDangerZoneController(final Context context) {
        // The manager is created once, with the context of the first call. Later calls ignore
        // their context and return the same instance.
        if (getInstance().dangerZoneManager == null) {
            getInstance().dangerZoneManager = new DangerZoneManager(context);
        }

        return getInstance().dangerZoneManager;
    }

    // ----------------------------------------------------------------
    // SITE INSIGHT
    // ----------------------------------------------------------------

    public static void scanUrl(String url, boolean serverLookup, UrlScanResultIF callback) {
        // A null or empty URL does nothing, and the callback is never invoked.
        if (!TextUtils.isEmpty(url)) {
            List<String> list = new ArrayList<>();
            list.add(url);
            scanUrls(list, serverLookup, callback);
        }
    }

    public static void scanUrls(List<String> urls, boolean serverLookup, UrlScanResultIF callback) {
        // A null or empty list starts no task, and the callback is never invoked.
        if (null != urls && urls.size() > 0) {
            SiteInsightUrlScanTask task = new SiteInsightUrlScanTask(urls, callback, serverLookup);

            // THREAD_POOL_EXECUTOR lets several scans run in parallel instead of queuing on
            // AsyncTask's default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // ----------------------------------------------------------------
    // STAGEFRIGHT
    // ----------------------------------------------------------------

    /**
     * Runs checks that determine if the current device is vulnerable to StageFright
     * exploits.
     */
    public static VulnerabilityResult isStagefrightVulnerable(final Context context) {
        VulnerabilityResult result;
        // Each entry in the map is filled in by the checks.
        HashMap<String, Boolean> vulnerabilityHashMap = new HashMap<String, Boolean>();
        try {
            // run stageFright check to check if the device is vulnerable.
            StagefrightCheck.runChecks(vulnerabilityHashMap, context);
            result = new VulnerabilityResult(vulnerabilityHashMap);
        } catch (Exception ex) {
            result = new VulnerabilityResult(ex);
        }
        return result;
    }

    // ----------------------------------------------------------------
    // OTHER
    // ----------------------------------------------------------------

    /**
     * Gets all logs available from the ZDetection engine.
     *
     * @param context the application's current context.
     *
     * @return a list of logs for the current ZDetection engine
     */
    public static List<ZLogEntry> getLogs(final Context context){
        return ZDetection2.getLogEntries(context);
    }

    /**
     * Determines if adb is enabled, a debugger is connected or the device looks like an emulator.
     *
     * @return true if any of these holds.
     */
    public static boolean isDebugged(final Context context) {
        // ADB_ENABLED is read as 1 for on, with 0 as the default when the setting is missing.
        boolean adb = (Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1);

        // The non-short-circuit | evaluates every check, but the result is the same as with ||.
        // This flag also becomes true when a debugger is attached.
        boolean emulator = Build.FINGERPRINT.startsWith("generic")
            | "google_sdk".equals(Build.PRODUCT) | "goldfish".equals(Build.HARDWARE)
            | Debug.isDebuggerConnected();
        return adb | emulator;
    }

    /**
     * Determine if the app is running inside an emulator.
     *
     * @param ctx Application Context.
     *
     * @return boolean true if the device is an emulator.
     */
    public static boolean isEmulator(final Context ctx) {
        // checkDeviceIntegrity and the detect methods all rely on this decision, not on the
        // heuristics in isDebugged.
        return ZDetection2.isEmulator(ctx);
    }

    /**
     * Sets tracking ids, each cut to at most 128 characters.
     */
    @Deprecated
    public static void setTrackingIds(String key, String value) {
        // Each string is cut to its first 128 characters, so a 200-character key keeps 128 and a
        // 10-character key is unchanged. A null key or value throws NullPointerException.
        ZDetection2.setTrackingIds(key.substring(0, key.length() > 128 ? 128 : key.length()),
                value.substring(0, value.length() > 128 ? 128 : value.length()));
    }

    /**
     * Allows to add tracking ids to the ZDetection engine.
     *
     * @param key key for the tracking id (i.e. MyCustomerId)
     * @param value value for the tracking id (i.e. 43d88f70)
     *
     * @deprecated use {@link #setSafeTrackingIds(String, String)} instead.
     */
    @Deprecated
    public static void setCustomTags(String key, String value) {
        // Unlike setTrackingIds, key and value are passed on uncut.
        ZDetection2.setTrackingIds(key, value);
    }

    /**
     * Allows to add tracking ids to the ZDetection engine.
     *
     * @param key key for the tracking id.
     * @param value value for the tracking id.
     *
     * @return the result reported by the engine.
     */
    public static boolean setSafeTrackingIds(String key, String value) {
        // Passed on uncut, and the engine's result is returned.
        return ZDetection2.setTrackingIds(key, value);
    }

    /**
     * method to allow customers to specify a unique Id
     *
     * @param deviceId unique id to save into datastore
     */
    @Deprecated
    public static void setDeviceId(String deviceId) {
        ZDetection2.setDeviceId(deviceId);
    }


    /**
     * Sets the license key for the app
     *
     * @param license     byte array of the key
     * @param from_pilot  boolean passed from pilot
     *
     * @deprecated Use {@link #setLicenseKey(android.content.Context, byte[])}
     * to also set the app context for you.
     *
     * @return true if success, false otherwise
     */
    @Deprecated
    public static boolean setLicenseKey(byte[] license, boolean from_pilot) {
        // Unlike setLicenseKey(Context, byte[]), this does not store an app context first.
        return ConfigController.loadLicenseKey(license, from_pilot);
    }

    /**
     * sets the log level
     *
     * @param logLevel the level of logging to capture
     */
    public static void setLogLevel(final Context appContext,final ZLogLevel logLevel) {
        ZDetection2.setLogLevel(appContext,logLevel);
    }

    /**
     * This allows the customer to set the mdm deviceId associated with the device from their mdm server.
     */
    public static void setMdmId(final String mdmId) {
        ZDetection2.setMdmId(mdmId);
    }

    /**
     * Determines if the device is rooted or jailbroken.
     * <p>
     * Note: This only does quick checks.  For more details, use
     * {@link #getDetectionDetailedInfo(android.content.Context)}
     *
     * @param context the application's current context.
     * @return true if the device is rooted or jailbroken.
     */
    public static boolean isRootedOrJailbroken(final Context context) {
        // Only the value 1 counts as rooted. Any other value returns false.
        return Zips.isRootedOrJailbroken() == 1;
    }


    /**
     * This is used to acquire the ZDetection version number.
     *
     * @return the current ZDetection version
     */
    public static String getSdkVersion() {
        // Concatenates to "4.10.1.9708-Multi".
        return "4"
                + "."
                + "10.1"
                + "."
                + "9708"
                + "-" + "Multi";
    }


    /**
     * This gets low level information about the detection engine.
     *
     * @param context must be a valid app context.
     *
     * @return the device information for the given context.
     * @throws java.lang.IllegalArgumentException when context is null
     *                                            or when ZDetection#setAppContext has not yet been called
     */
    public static ZDetectionInfo getDetectionDetailedInfo(final Context context) {
        // Both the stored engine context from setAppContext and the argument must be non-null.
        if (ZDetection2.getAppContext() == null || context == null) {
            throw new IllegalArgumentException("Detection engine is not initialized or context is invalid.");
        }

        return new DetectionInfoImpl(context);
    }


    /**
     * run a privacy scan of the apk file to determine privacy issues.
     *
     * @param filePath of the apk to scan
     *
     * @return privacy score. Returns -1 if the file is missing
     */
    public static int getPrivacyScore(final String filePath) {
        // A missing path returns -1 without the native call. A directory passes exists() and is
        // handed on.
        return new File(filePath).exists() ? Zips.getPrivacyScoreApk(filePath) : -1;
    }

    /**
     * This is used to attempt to shutdown the engine completely.
     */
    public static void shutdownZIAPEngine() {
        // stop(true), unlike stopDetecting's stop(false).
        ZDetection2.stopAllDetection(true);
    }

    // ----------------------------------------------------------------
    // METHODS
    // ----------------------------------------------------------------

    private static ZDetection getInstance() {
        // Lazily created. Its only state is the DangerZone manager.
        if (instance == null) {
            instance = new ZDetection();
        }

        return instance;
    }

    // CREATE ONLY SINGLETON
    private static ZDetection instance;
}
