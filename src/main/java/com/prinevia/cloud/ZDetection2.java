/*
 * Acts as the process-wide static entry point of the threat detection library, holding its state
 * in static fields: the application context, the service hooks, threat and state callbacks,
 * listeners, the scan controller, and the started and explicitlyShutDown flags, which all sit
 * behind one lock object. Nearly every public call first runs ensureInitialized. On the first run
 * it reads the app version, applies the license entitlement, copies bundled detection files into
 * private storage, replays saved IDs, and then starts the runner service or the login path. Login,
 * scan and identity calls then hand off to CloudManager, MalwareScanTask builders and native Zips
 * checks. After stopAllDetection, initialization stays blocked until a login, add-callback or
 * start method clears the shutdown flag.
 */
package com.prinevia.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.prinevia.MalwareScanTask;
import com.prinevia.alerts.FeatureFlags;
import com.prinevia.zips.R;
import com.prinevia.alerts.ThreatResponseManager;
import com.prinevia.logging.DebugLog;
import com.prinevia.logging.DeviceIdHelper;
import com.prinevia.logging.FileUtil;
import com.prinevia.logging.Hashes;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.logging.ZDetectionUrls;
import com.prinevia.ziap.profile.ProfileCallback;
import com.prinevia.ziap.profile.ZiapServer;
import com.prinevia.license.ConfigController;
import com.prinevia.license.Constants;
import com.prinevia.license.FeatureFlag;
import com.prinevia.location.PositionManager;
import com.prinevia.location.PositionManagerImpl;
import com.prinevia.zdetection.api.v1.DetectionState;
import com.prinevia.zdetection.api.v1.DetectionStateCallback;
import com.prinevia.zdetection.api.v1.PermissionRequiredCallback;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZLogEntry;
import com.prinevia.zdetection.api.v1.enums.ScanType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZErrorState;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.malware.MalwareScanCallback;
import com.prinevia.zdetection.api.v1.malware.MalwareScanController;
import com.prinevia.zdetection.api.v1.siteinsight.PhishingAlertCallback;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.service.ZcloudRunnerService;
import com.prinevia.zdetection.service.ZcloudServiceBinder;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.Zips;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All members are static, so every caller in the process shares the same callbacks, hooks, context
 * and flags.
 */
public class ZDetection2 {

    /**
     * Pairs a threat callback with optional filters. A null severity or type means that filter
     * accepts everything, so an entry built by the plain constructor receives every threat.
     */
    private static class ThreatCallbackEntry {
        final ThreatCallback callback;
        ThreatSeverity severity = null;
        ThreatType type = null;

        /**
         * Rejecting null here lets matches and notifyNewThreat call entry.callback without further
         * checks.
         */
        private ThreatCallbackEntry(ThreatCallback callback) {
            if (callback == null) {
                throw new NullPointerException();
            }
            this.callback = callback;
        }

        private static ThreatCallbackEntry forType(ThreatCallback callback, ThreatType type) {
            ThreatCallbackEntry entry = new ThreatCallbackEntry(callback);
            entry.type = type;
            return entry;
        }

        private static ThreatCallbackEntry forSeverity(ThreatCallback callback, ThreatSeverity severity) {
            ThreatCallbackEntry entry = new ThreatCallbackEntry(callback);
            entry.severity = severity;
            return entry;
        }

        /**
         * Checks severity first, by enum ordinal: the threat passes only if its ordinal is at
         * least the entry's. For example, an entry whose severity has ordinal 2 rejects a threat
         * with ordinal 1 and accepts one with ordinal 3. Then a null type accepts any threat, and
         * a set type needs an exact match.
         */
        boolean matches(Threat threat) {
            if ((severity != null) && (threat.getThreatSeverity().ordinal() < severity.ordinal())) {
                return false;
            } else if ((type == null) || (threat.getThreatType() == type)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Clears the shutdown flag before ensureInitialized so that initialization really runs. It
     * adds an unfiltered entry only if this callback instance is not registered yet, whatever
     * filter the existing entry has.
     */
    public static void registerThreatCallback(Context context, ThreatCallback callback) {
        synchronized (lock) {
            explicitlyShutDown = false;
            ensureInitialized(context);
            if (!hasThreatCallback(callback)) {
                threatCallbacks.add(new ThreatCallbackEntry(callback));
            }
        }
    }

    /**
     * Updates only the first ID but pushes both to Zcloud, so the second value goes out as it
     * stands, which may be null if it was never set.
     */
    public static void setTrackingId1(String id) {
        ZDetection2.trackingId1 = id;
        Zcloud.setTrackingIds(ZDetection2.trackingId1, ZDetection2.trackingId2);
    }

    /**
     * Sets the second tracking ID and, like setTrackingId1, sends both current values to Zcloud.
     */
    public static void setTrackingId(String id) {
        ZDetection2.trackingId2 = id;
        Zcloud.setTrackingIds(ZDetection2.trackingId1, ZDetection2.trackingId2);
    }

    /**
     * Fills an empty ID lazily from the managed restriction "tracking_id_1". A missing restriction
     * yields "", so the value stays empty and the lookup is repeated on every call. A value found
     * this way is cached but not sent to Zcloud.
     */
    static String getTrackingId1() {

        if (TextUtils.isEmpty(trackingId1)) {
            trackingId1 = getStringFromRestrictions("tracking_id_1");
        }

        return trackingId1;
    }

    /**
     * Same lazy restriction lookup as getTrackingId1, using the key "tracking_id_2".
     */
    static String getTrackingId() {

        if (TextUtils.isEmpty(trackingId2)) {
            trackingId2 = getStringFromRestrictions("tracking_id_2");
        }

        return trackingId2;
    }

    /**
     * Reads one string from the app's managed restrictions, on API 21 and later only. It returns
     * "" on older devices, before appContext is set, when the service is unavailable, or when the
     * key is absent. When the key exists, Bundle.getString returns null if the stored value is not
     * a String, so callers must handle both "" and null.
     */
    static String getStringFromRestrictions(String restriction) {
        logDebug("getStringFromRestrictionManager(): " + restriction);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appContext != null) {
                RestrictionsManager rm = (RestrictionsManager) appContext.getSystemService(Context.RESTRICTIONS_SERVICE);
                if (rm != null) {
                    Bundle limits = rm.getApplicationRestrictions();
                    if (limits.containsKey(restriction)) {
                        String restrictionValue = limits.getString(restriction);

                        logDebug("Using " + restriction + " from RestrictionsManager: " + restrictionValue);

                        return restrictionValue;
                    } else {
                        logDebug("RestrictionsManager does not contain: " + restriction);
                    }
                } else {
                    logDebug("\tRestrictionsManager is null");
                }
            } else {
                logDebug("\tContext is null.");
            }
        }

        return "";
    }

    /**
     * Stops zIAP.
     */
    public static void stopAllDetection(boolean cancelDatabase) {
        // Setting explicitlyShutDown makes every later ensureInitialized return at once, until a
        // login, add-callback or start method clears the flag. Resetting started means the next
        // allowed initialize runs the full startup again.
        logDebug("stopAllDetection(" + cancelDatabase + ")");

        synchronized (lock) {
            explicitlyShutDown = true;

            started = false;

            // Passing appContext means nothing is cancelled if the context was never set. Only a
            // scan stored by startScan can be stopped here.
            cancelMalwareScan(appContext);

            CloudManager.getInstance().stopNativeDetection();

            // When cancelDatabase is true, all threat callbacks are dropped and the runner service
            // is stopped; this needs appContext to be non-null. Otherwise callbacks survive, a
            // running cloud session is logged out, and an idle one is reported as NOT_RUNNING with
            // no error.
            if (cancelDatabase) {
                threatCallbacks.clear();
                appContext.stopService(new Intent(appContext, ZcloudRunnerService.class));
            } else {
                if (isCloudRunning()) {
                    logout(getAppContext());
                } else {
                    CloudManager.getInstance().updateDetectionState(ZCloudState.NOT_RUNNING, null, ZErrorState.NO_ERROR);
                }
            }
        }
    }

    /**
     * Keeps the registered threat callbacks and the runner service, and only logs out or reports
     * the stopped state.
     */
    public static void stopDetection() {
        stopAllDetection(false);
    }

    /**
     * Removes every entry whose callback equals the argument, so a callback registered for several
     * types is removed completely. The argument must be non-null because equals is called on it.
     */
    public static void removeThreatCallback(ThreatCallback callback) {
        synchronized (lock) {
            for (Iterator<ThreatCallbackEntry> it = threatCallbacks.iterator(); it.hasNext(); ) {
                ThreatCallbackEntry entry = it.next();

                if (callback.equals(entry.callback)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Deletes every stored threat row and clears the acceptor, malware-start and manual-scan
     * stats. STAT_MALWARE_DATE, which decides the full-scan branch in startScan, is left as it is.
     */
    public static void resetThreats() {
        logDebug("reset() -- clearing threats.");

        if (getAppContext() != null) {
            getAppContext().getContentResolver().delete(ZDetectionProvider.getThreatsUri(getAppContext()), null, null);
        }

        StatsStore.setStringStat("STAT_CURRENT_ACCEPTOR", "");
        StatsStore.setLongStat("STAT_MALWARE_START", 0);
        StatsStore.setLongStat("STAT_MANUAL_MALWARE_DATE", 0);
    }

    public static void cancelLoginAttempt(Context context) {
        ensureInitialized(context);

        CloudManager.getInstance().cancelLoginAttempt();
    }

    /**
     * Returns the installed hooks only when they are a DefaultServiceDelegate or a subclass; any
     * other hooks are replaced by a fresh default instance. getDeviceId uses this as its last
     * fallback.
     */
    public static ZcloudServiceHooks getSafeConfig() {
        if (config instanceof DefaultServiceDelegate) {
            return config;
        } else {
            return new DefaultServiceDelegate();
        }
    }

    /**
     * Null until initializeWorkManager runs with a non-null context.
     */
    public static ZiapServer getWorkManager() {
        return workManager;
    }

    public static void setPermissionCallback(PermissionRequiredCallback permissionCallback) {
        ZDetection2.permissionCallback = permissionCallback;
    }

    /**
     * The message is dropped without notice while no logger exists, which is the case as long as
     * appContext is null.
     */
    public static void logMessage(ZLogLevel level, String log) {
        if (ensureLogger(appContext)) {
            logger.logEntry(level, log);
        }
    }

    public static void setPhishingAlertCallback(PhishingAlertCallback callback) {
        phishingCallback = callback;
    }

    /**
     * The request is dropped when no permission callback has been set.
     */
    public static void requestPermissions(String ... permissions) {
        if (permissionCallback != null) {
            permissionCallback.onPermissionsRequired(permissions);
        }
    }

    public static void notifyPhishingAlert(String url) {
        if (phishingCallback != null) {
            phishingCallback.onPhishingAlert(url);
        }
    }

    /**
     * Posts BackgroundChecksTask onto CloudManager with zero delay. Nothing happens until
     * appContext is known.
     */
    public static void startDetectionService() {
        if (appContext != null) {
            CloudManager.getInstance().postDelayed(new BackgroundChecksTask(), 0);
        }
    }

    /**
     * Runs the automatic background scan. Any earlier scan started here is stopped first, and the
     * scan ends early when both suspicious-APK and sideload collection are off. The stopped
     * controller stays in the field in that case. Example: with no earlier scan date, APK
     * collection on, no block stat, no local-only flag and FILTER_SCAN on, the sources are FILTER
     * and, if sideload collection is on, SIDE_LOADED. The targets are DOWNLOADS and
     * ALL_INSTALLED_APKS.
     */
    public static void startScan(Context context) {
        ensureInitialized(context);

        logDebug("startMalwareScanAsync() ");

        if (malwareScanController != null) {
            logMessage(ZLogLevel.DEBUG, "Cancelling existing async scan");

            logDebug("\tCancelling existing scan.");

            malwareScanController.stopScan();
        }

        boolean cloudApkCollect = StatsStore.getInstance(context).isCollectEnabled(ThreatType.APK_SUSPECTED);
        boolean sideloadCollect = StatsStore.getInstance(context).isCollectEnabled(ThreatType.SIDELOADED_APP);

        logMessage(ZLogLevel.DEBUG, "Suspicious detection: " + cloudApkCollect);
        logMessage(ZLogLevel.DEBUG, "Sideloaded detection: " + sideloadCollect);

        if (!cloudApkCollect && !sideloadCollect) {
            logMessage(ZLogLevel.DEBUG, "Sideload and APK are set to not collect. Not starting scan.");
            return;
        }

        logMessage(ZLogLevel.DEBUG, "Starting async scan");

        AsyncScanCallback callback = new AsyncScanCallback();

        MalwareScanTask.Builder builder = MalwareScanTask.builder(context);

        builder.setCallback(callback);

        // The main malware URL is set for every background scan; FILTER scans also get their own
        // filter URL below.
        builder.setUrl(ZDetectionUrls.getUrl("MALWARE_URL"));

        // Sideloaded apps are checked whenever that collection is on, whichever branch follows.
        if (sideloadCollect) {
            builder.addSource(MalwareScanTask.ScanSource.SIDE_LOADED);
        }

        // If we haven't done a previous sync then we will do a FULL scan.
        if (StatsStore.getLongStat("STAT_MALWARE_DATE") <= 0) {
            if (cloudApkCollect) {
                // The source is chosen in priority order: the block stat or the local-only flag
                // selects Z9, otherwise FILTER_SCAN selects FILTER with its own URL, otherwise
                // ZBLB. The same order is repeated in the else branch below.
                if (StatsStore.getBooleanStat("STAT_BLOCK_ZBLB_SCAN", false)
                        || isFeatureEnabled(FeatureFlag.RUN_APP_SCAN_LOCAL_ONLY)) {
                    builder.addSource(MalwareScanTask.ScanSource.Z9);
                } else if (FeatureFlags.isEnabled(FeatureFlags.Feature.FILTER_SCAN)) {
                    builder.setFilterUrl(ZDetectionUrls.getUrl("FILTER_SCAN_URL"));
                    builder.addSource(MalwareScanTask.ScanSource.FILTER);
                } else {
                    builder.addSource(MalwareScanTask.ScanSource.ZBLB);
                }
            }

            // NOTE: We still want to check for all installed if cloudApk detection is not enabled.
            builder.addTarget(MalwareScanTask.ScanTarget.DOWNLOADS);
            builder.addTarget(MalwareScanTask.ScanTarget.ALL_INSTALLED_APKS);

            logDebug("\tStarting full async scan...");
        } else {
            // When a date exists and this flag is on, downloads are scanned as well, and only the
            // local Z9 source is used for suspicious APKs.
            if (FeatureFlags.isEnabled(FeatureFlags.Feature.COMBINED_WHITE_BLACKLIST)) {
                logDebug("\tChecking ");

                builder.addTarget(MalwareScanTask.ScanTarget.DOWNLOADS);
                builder.addTarget(MalwareScanTask.ScanTarget.ALL_INSTALLED_APKS);

                if (cloudApkCollect)
                    builder.addSource(MalwareScanTask.ScanSource.Z9);

                logDebug("\tStarting full LOCAL async scan since we have a blacklist..");
            } else {
                // Else just check all installed APKs.
                builder.addTarget(MalwareScanTask.ScanTarget.ALL_INSTALLED_APKS);

                logDebug("\tStarting full async scan...");

                if (cloudApkCollect) {
                    if (StatsStore.getBooleanStat("STAT_BLOCK_ZBLB_SCAN", false)
                            || isFeatureEnabled(FeatureFlag.RUN_APP_SCAN_LOCAL_ONLY)) {
                        builder.addSource(MalwareScanTask.ScanSource.Z9);
                    } else if (FeatureFlags.isEnabled(FeatureFlags.Feature.FILTER_SCAN)) {
                        builder.setFilterUrl(ZDetectionUrls.getUrl("FILTER_SCAN_URL"));
                        builder.addSource(MalwareScanTask.ScanSource.FILTER);
                    } else {
                        builder.addSource(MalwareScanTask.ScanSource.ZBLB);
                    }
                }
            }
        }

        // Only this method stores its controller. That is what lets cancelMalwareScan, logout and
        // the next startScan stop it. Controllers from the manual scan methods go only to their
        // callers.
        ZDetection2.malwareScanController = builder.build().start();
    }

    /**
     * The scanDirectories argument is false, so no since-date limit is set and every listed or
     * auto-found APK is scanned.
     */
    public static MalwareScanController startMalwareScan(Context context, MalwareScanCallback callback, List<String> apkPaths, ScanType scanType) {
        return startMalwareScanInternal(context, callback, apkPaths, scanType, false);
    }

    /**
     * Scans the given files with the caller's callback directly. It returns null when the list is
     * null and otherwise always starts a task, even with no source added when suspicious-app
     * collection is off. Unlike startMalwareScanInternal, it never adds the SIDE_LOADED source.
     */
    public static MalwareScanController startMalwareFileScan(Context context, MalwareScanCallback callback, List<File> apkPaths, ScanType scanType, final boolean scanDirectories) {
        ensureInitialized(context);

        logDebug("startMalwareFileScan(" + scanType + ")");

        if (apkPaths != null) {

            MalwareScanTask.Builder builder = MalwareScanTask.builder(context);

            builder.setCallback(callback);

            // Scan sources are only added when suspicious-app collection is enabled.
            if (StatsStore.getInstance(context).isCollectEnabled(ThreatType.APK_SUSPECTED)) {
                // LOCAL uses only Z9 and SERVER only HTTP. Any other value, including null, uses
                // both.
                if (scanType == ScanType.LOCAL) {
                    builder.addSource(MalwareScanTask.ScanSource.Z9);

                    logMessage(ZLogLevel.DEBUG, "\tStarting local-only manual scan");
                } else if (scanType == ScanType.SERVER) {
                    builder.addSource(MalwareScanTask.ScanSource.HTTP);

                    logMessage(ZLogLevel.DEBUG, "\tStarting remote-only manual scan");
                } else {

                    logMessage(ZLogLevel.DEBUG, "\tStarting remote and local manual scan");

                    builder.addSource(MalwareScanTask.ScanSource.HTTP);
                    builder.addSource(MalwareScanTask.ScanSource.Z9);
                }
            } else {
                logMessage(ZLogLevel.DEBUG, "Scan for suspicious apps disabled");
            }

            // Without directory scanning the task is marked incremental; with it, the task scans
            // in full.
            if (!scanDirectories) {
                builder.setIncrementalScan(true);
            }
            builder.setUrl(ZDetectionUrls.getUrl("MALWARE_URL"));

            for (File file : apkPaths) {
                builder.addFile(file);
            }

            return builder.build().start();
        }

        return null;
    }

    /**
     * Runs a manual scan. A null or empty path list means an automatic scan of downloads and all
     * installed APKs; otherwise only the given paths are scanned. SIDE_LOADED is always a source,
     * and the caller's callback is wrapped in DelegatingScanCallback.
     */
    public static MalwareScanController startMalwareScanInternal(Context context, MalwareScanCallback callback, List<String> apkPaths, ScanType scanType, final boolean scanDirectories) {
        ensureInitialized(context);


        boolean autoScan = (apkPaths == null) || (apkPaths.size() == 0);

        logDebug("startMalwareScan(" + scanType + ")");

        logDebug("\tincrementalScan=" + scanDirectories);

        DelegatingScanCallback delegatingCallback = new DelegatingScanCallback(callback);
        MalwareScanTask.Builder builder = MalwareScanTask.builder(context);

        builder.setCallback(delegatingCallback);
        builder.addSource(MalwareScanTask.ScanSource.SIDE_LOADED);

        // With scanDirectories set, the task gets the time stored as the last manual scan date,
        // which resetThreats sets to 0.
        if (scanDirectories) {
            // Only scan what changed since the last manual scan.
            long lastScanTimestamp = StatsStore.getLongStat("STAT_MANUAL_MALWARE_DATE");

            builder.setSinceDate(lastScanTimestamp);
        }

        // -----
        // Setup the server side scan
        if (StatsStore.getInstance(context).isCollectEnabled(ThreatType.APK_SUSPECTED)) {
            // Source choice matches startMalwareFileScan: LOCAL gives Z9, SERVER gives HTTP,
            // anything else gives both. Nothing is added here when suspicious-APK collection is
            // off.
            if (scanType == ScanType.LOCAL) {
                builder.addSource(MalwareScanTask.ScanSource.Z9);

                logMessage(ZLogLevel.DEBUG, "Starting local-only manual scan");
            } else if (scanType == ScanType.SERVER) {
                builder.addSource(MalwareScanTask.ScanSource.HTTP);

                logMessage(ZLogLevel.DEBUG, "Starting remote-only manual scan");
            } else {
                logMessage(ZLogLevel.DEBUG, "Starting remote and local manual scan");

                builder.addSource(MalwareScanTask.ScanSource.HTTP);
                builder.addSource(MalwareScanTask.ScanSource.Z9);
            }
        } else {
            logMessage(ZLogLevel.DEBUG, "Malware detection is disabled.");
        }

        builder.setUrl(ZDetectionUrls.getUrl("MALWARE_URL"));

        // -----
        // Determine if a custom list of APKs are provided.
        if (autoScan) {
            // NOTE: We still want to check for all installed if cloudApk detection is not enabled.
            builder.addTarget(MalwareScanTask.ScanTarget.DOWNLOADS);
            builder.addTarget(MalwareScanTask.ScanTarget.ALL_INSTALLED_APKS);
        } else {
            // Paths are passed as strings, unlike startMalwareFileScan, which adds File objects.
            for (String apkPath : apkPaths) {
                builder.addPath(apkPath);
            }
        }

        return builder.build().start();
    }

    // NOTE : This only stops a running scan. Use stopAllDetection for stopping zIAP.
    public static void cancelMalwareScan(Context context) {
        logDebug("cancelMalwareScan()");

        // The context only gates the call. The controller reference is kept after stopScan, so a
        // second call stops it again.
        if (context != null) {
            if (malwareScanController != null) {
                logMessage(ZLogLevel.DEBUG, "Cancelling existing async scan");

                logDebug("\tCancelling existing scan.");

                malwareScanController.stopScan();
            }
        }
    }

    public static DetectionState getCurrentState() {
        return CloudManager.getInstance().getDetectionState();
    }


    /**
     * Not deduplicated: adding the same callback twice makes it fire twice on each change. With
     * notifyImmediately, the current state is sent as both the old and the new state.
     */
    public static void addDetectionStateCallback(DetectionStateCallback callback, boolean notifyImmediately) {
        logDebug("addDetectionStateCallback(" + callback + ")");

        stateCallbacks.add(callback);

        if (notifyImmediately) {
            callback.onStateChanged(CloudManager.getInstance().getDetectionState(), CloudManager.getInstance().getDetectionState());
        }
    }

    public static void setSubscriptionListener(SubscriptionListener listener) {
        subscriptionListener = listener;
    }

    public static void setStatusListener(UrlListener listener) {
        statusListener = listener;
    }

    public static void setProfileListener(StatusListener listener) {
        profileListener = listener;
    }

    /**
     * Runs each matching callback on the caller's thread while the lock is held. Because the list
     * is a plain ArrayList traversed by a for-each, a callback must not add or remove threat
     * callbacks from inside onThreat: the list would change during the loop and throw
     * ConcurrentModificationException.
     */
    public static void notifyNewThreat(Uri threatUri, Threat threat) {
        synchronized (lock) {
            logMessage(ZLogLevel.WARNING, "Threat: " + threat.getHumanThreatName());
            logDebug("notifyNewThreat: " + threat.getHumanThreatName() + " callbacks:" + threatCallbacks.size());
            for (ThreatCallbackEntry entry : threatCallbacks) {
                boolean allowed = entry.matches(threat);
                logDebug("filter.allows(...):" + allowed);
                if (allowed) {
                    entry.callback.onThreat(threatUri, threat);
                }
            }
        }
    }

    public static void notifyCommandUrl(String url) {
        synchronized (lock) {
            if (statusListener != null) {
                statusListener.onCommandUrl(url);
            }
        }
    }

    /**
     * Only forwards the type to the subscription listener; the type is not stored, so it is lost
     * if no listener is set.
     */
    public static void setLicenseType(LicenseType type) {
        synchronized (lock) {
            if (subscriptionListener != null) {
                subscriptionListener.onLicenseChanged(type);
            }
        }
    }

    /**
     * configStore is only created by ensureConfigStore, so this needs initialize or
     * resetConfigStore to have run first.
     */
    public static ThreatSeverity getSeverity(ThreatType type) {
        return getConfigStore().getSeverity(type.getValue());
    }

    /**
     * Sets the numeric limit, while setLogLevel sets the enum level. Both are skipped when no
     * logger can be created.
     */
    public static void setLogLevelValue(Context context, int level) {
        if (ensureLogger(context)) {
            logger.setLimit(level);
        }
    }

    public static void setLogLevel(Context context, ZLogLevel level) {
        if (ensureLogger(context)) {
            logger.setLevel(level);
        }
    }

    /**
     * May return null when no logger exists yet and appContext is still null.
     */
    public static DebugLog getLogger() {
        ensureLogger(appContext);

        return logger;
    }

    /**
     * Returns a new empty list, not null, when no logger can be built.
     */
    public static List<ZLogEntry> getLogEntries(Context context) {
        if (ensureLogger(context)) {
            return logger.getEntries();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * The request is skipped with only a debug line when the callback is null or no work manager
     * exists yet.
     */
    public static void requestProfile(ProfileCallback callback) {
        logDebug("requestZiapProfile: ");
        if (callback == null || workManager == null) {
            logDebug("\tBypassing....");
        } else {
            logDebug("\tRequested...");
            workManager.requestProfile(callback);
        }
    }

    /**
     * Null until ensureConfigStore has run.
     */
    public static ThreatResponseManager getConfigStore() {
        return configStore;
    }

    /**
     * A copy-on-write list lets updateDetectionState iterate without the lock while other threads
     * add or remove callbacks, with no ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<DetectionStateCallback> stateCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Guards the threat callback list, the started and explicitlyShutDown flags in initialize and
     * stopAllDetection, and reads of config and appContext through their getters.
     */
    private static final Object lock = new Object();
    /**
     * Every access shown here happens inside synchronized(lock).
     */
    private static final List<ThreatCallbackEntry> threatCallbacks = new ArrayList<>();
    private static ThreatResponseManager configStore;
    private static SubscriptionListener subscriptionListener;
    private static StatusListener profileListener;
    private static UrlListener statusListener;
    private static PhishingAlertCallback phishingCallback;
    private static PermissionRequiredCallback permissionCallback;
    private static PositionManager positionManager;

    private static String trackingId1;
    private static String trackingId2;

    /**
     * setAppContext sets this only while it is null, but initialize overwrites it with its own
     * context argument.
     */
    static Context appContext = null;

    /**
     * Starts as the default delegate. setupDetectionConfiguration replaces it only while it is
     * still exactly that class.
     */
    private static ZcloudServiceHooks config = new DefaultServiceDelegate();

    private static boolean started = false;

    public enum InitVersion {INITIAL_VERSION, NEW_VERSION, SAME_VERSION}


    /**
     * Set by initialize before extractAssets reads it. It stays null for callers that reach
     * extractAssets without initializing.
     */
    private static InitVersion initVersion;
    /**
     * The last entitlement applied. setupEntitlement compares against it to report a change.
     */
    private static String entitlement = null;
    private static EmulatorChecker licenseChecker = null;
    private static boolean explicitlyShutDown = false;


    private static ZiapServer workManager;
    private static DebugLog logger;
    /**
     * Package-private and written only by startScan.
     */
    static MalwareScanController malwareScanController;

    /**
     * Takes effect only while the current hooks are still exactly DefaultServiceDelegate. Once
     * custom hooks are installed, later calls are ignored.
     */
    public static void setServiceHooks(ZcloudServiceHooks hooks) {
        setupDetectionConfiguration(hooks);
    }

    public static String getAcceptor(Context context) {
        return CloudManager.getInstance().getAcceptor(context);
    }

    /**
     * Like the other login methods, this clears the shutdown flag first so that ensureInitialized
     * actually starts the library.
     */
    public static void loginWithPing(Context context, String server, String agentName, String codeToken, String pushToken, String client, String clientVersion) {
        explicitlyShutDown = false;
        ensureInitialized(context);
        CloudManager.getInstance().loginWithPing(server, agentName, codeToken, pushToken, client, clientVersion);
    }

    /**
     * The request is ignored unless the hooks ask for a foreground service. Otherwise the action
     * runs on the bound runner service.
     */
    public static void setServiceEnabled(Context context, final boolean enable) {

        ensureInitialized(context);

        if (getConfig().shouldRunForeground()) {
            ZcloudServiceBinder.runOnZcloudService(context, new ServiceEnabledAction(enable));
        }
    }

    public static void removeDetectionStateCallback(DetectionStateCallback callback) {
        stateCallbacks.remove(callback);
    }

    public static void loginWithGood(Context context, String activationPackage, String trackingId1, String trackingId2) {
        explicitlyShutDown = false;
        ensureInitialized(context);

        CloudManager.getInstance().loginWithGood(activationPackage, trackingId1, trackingId2);
    }

    /**
     * Compares the exact class, not instanceof. A subclass of DefaultServiceDelegate therefore
     * counts as custom here and blocks further replacement, while getSafeConfig would still return
     * it. A null argument leaves the hooks unchanged.
     */
    private static void setupDetectionConfiguration(ZcloudServiceHooks config) {
        if (config == null) {
            logDebug("\tPassed in a null reference. Ignoring.");
        } else {
            if (ZDetection2.config.getClass() == DefaultServiceDelegate.class) {
                logDebug("setupDetectionConfiguration() ");
                logDebug("\tPrevious configuration was Default.");

                ZDetection2.config = config;
            }
        }
    }

    /**
     * Same flag as isStarted. It turns false again after stopAllDetection.
     */
    public static boolean isInitialized() {
        return started;
    }

    public static boolean isCloudRunning() {
        return CloudManager.getInstance().getDetectionState().cloudState == ZCloudState.RUNNING;
    }

    /**
     * An empty or null URL falls back to the commands URL from the config store, which must
     * already exist.
     */
    public static void readCommands(String url) {
        logDebug("readCommands()");
        String commandsUrl = TextUtils.isEmpty(url) ? getConfigStore().getCommandsUrl() : url;

        PushNotifier.notifyCommandsUrl(commandsUrl);
    }

    /**
     * Passes the current hooks, so the hook setup inside initialize never changes them. Repeated
     * calls only re-check the shutdown flag and the config store, then return at the started
     * check.
     */
    public static void ensureInitialized(Context context) {
        initialize(context, config);
    }

    /**
     * Returns true as soon as any signing key of the package is reported as whitelisted (result
     * 1). Otherwise it falls back to the file-level whitelist for the path. Example: a package
     * with two keys, where only the second returns 1, is whitelisted without the file check.
     */
    public static boolean isAppWhiteListed(String path) {
        ensureInitialized(appContext);

        String packageName = FileUtil.getPackageNameFromPath(path);

        logDebug("isAppWhiteListed(): ");
        logDebug("\tfilePath: " + path);
        logDebug("\tpackageName: " + packageName);

        List<PublicKey> keys = FileUtil.getPublicKeys(appContext, packageName);

        for (PublicKey key : keys) {
            logDebug("\tPublicKey: " + Hashes.toHex(key.getEncoded()));

            byte[] keyHash = FileUtil.encodeKey(key);

            int found = Zips.isSignatureOnWhitelist(keyHash, true);

            if (found == 1) {
                logDebug("\tPublic Key is Whitelisted.");

                return true;
            }
        }

        logDebug("\tNo public key whitelisted.");

        logDebug("\tChecking the consumer whitelist.");

        return (Zips.isFileOnWhitelist(path) == 1);
    }

    /**
     * Only a native result of exactly 1 counts as blacklisted; any other value returns false.
     */
    public static boolean isBlacklisted(String path) {
        ensureInitialized(appContext);

        return Zips.isFileOnBlacklist(path) == 1;
    }

    /**
     * Only the first non-null context is kept. A later call cannot replace it, although initialize
     * can.
     */
    public static void setAppContext(Context context) {
        if (appContext == null) {
            appContext = context;
        }
    }

    /**
     * Reads under the lock, although many methods in this class read appContext directly.
     */
    public static Context getAppContext() {
        synchronized (lock) {
            return appContext;
        }
    }

    /**
     * The acceptor goes both to ConfigController and to CloudManager, which receives appContext
     * and may get null before initialization.
     */
    public static void setAcceptor(String newAcceptor) {
        logDebug("setAcceptor: " + newAcceptor);
        ConfigController.setAcceptor(newAcceptor);
        CloudManager.getInstance().setAcceptor(appContext, newAcceptor);
    }

    /**
     * Matches by identity, ignoring any filter. register, addThreatCallback and
     * addThreatCallbackForSeverity therefore add nothing for a callback already present in any
     * form.
     */
    private static boolean hasThreatCallback(ThreatCallback callback) {
        for (ThreatCallbackEntry entry : threatCallbacks) {
            if (entry.callback == callback) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the callback and type pair. Example: a callback first added unfiltered (type null)
     * can still be added for a specific type, because null does not equal that type.
     */
    private static boolean hasThreatCallback(ThreatCallback callback, ThreatType type) {
        for (ThreatCallbackEntry entry : threatCallbacks) {
            if (entry.callback == callback && entry.type == type) {
                return true;
            }
        }
        return false;
    }

    public static void loginWithInTune(Context context, String threatCallback, String upn, String accessToken) {
        explicitlyShutDown = false;
        ensureInitialized(context);
        CloudManager.getInstance().loginWithInTune(threatCallback, upn, accessToken);
    }

    /**
     * Always updates ConfigController. The ID is saved only once appContext exists. If the save
     * reports a change while the cloud session is not running, the stored auth token is reset so
     * that the next login uses the new ID.
     */
    public static void setDeviceId(String deviceId) {
        logDebug("setDeviceId: " + deviceId);

        ConfigController.setDeviceId(deviceId);

        if ((appContext != null) &&
                DeviceIdHelper.getInstance().saveUniqueDeviceID(appContext, deviceId)) {
            logDebug("\tID changed.");

            if (!isCloudRunning()) {
                logDebug("\tResetting auth token since we are not actively logged in yet.");
                DeviceIdHelper.getInstance().resetAuthToken(appContext);
            }
        }
    }

    /**
     * Tries each source in turn and stops at the first non-empty one: the saved ID,
     * ConfigController, the "uuid" restriction, the current hooks, and finally getSafeConfig. When
     * the current hooks are the default, that last step asks the same object again.
     */
    public static String getDeviceId(Context context) {

        String deviceId = DeviceIdHelper.getInstance().getDeviceId(context);

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = ConfigController.deviceId;
        }

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getStringFromRestrictions("uuid");
        }

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = config.getDeviceId(context);
        }

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getSafeConfig().getDeviceId(context);
        }
        return deviceId;
    }

    /**
     * Same flow as setDeviceId, applied to the MDM ID, including the auth token reset when not
     * logged in.
     */
    public static void setMdmId(String mdmId) {
        logDebug("setMdmId: " + mdmId);

        ConfigController.setMdmId(mdmId);

        if ((appContext != null) &&
                DeviceIdHelper.getInstance().saveUniqueMdmID(appContext, mdmId)) {
            logDebug("\tID changed.");

            if (!isCloudRunning()) {
                logDebug("\tResetting auth token since we are not actively logged in yet.");
                DeviceIdHelper.getInstance().resetAuthToken(appContext);
            }
        }
    }

    /**
     * Has a shorter chain than getDeviceId: the saved ID, ConfigController, then the "MDMDeviceID"
     * restriction. The hooks are not asked, so the result may be empty or null.
     */
    public static String getMdmId(Context context) {

        String deviceId = DeviceIdHelper.getInstance().getMdmId(context);

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = ConfigController.mdmId;
        }

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = getStringFromRestrictions("MDMDeviceID");
        }

        return deviceId;
    }


    public static void setTenantId(String tenantId) {
        logDebug("setTenantId: " + tenantId);
        ConfigController.setTenantId(tenantId);
    }

    /**
     * Stops at the first non-empty value from ConfigController, the "tenantid" restriction, or the
     * stored customer name stat. It then uses the packaged tenant_id string resource, or "" when
     * the context is null.
     */
    public static String getTenantId(Context context) {

        String tenantId = ConfigController.getTenantId(context);

        if (!TextUtils.isEmpty(tenantId)) {
            return tenantId;
        }

        tenantId = getStringFromRestrictions("tenantid");

        if (!TextUtils.isEmpty(tenantId)) {
            return tenantId;
        }

        tenantId = StatsStore.getStringStat("STAT_CUSTOMER_NAME");

        if (!TextUtils.isEmpty(tenantId)) {
            return tenantId;
        }

        if (null != context) {
            tenantId = context.getString(R.string.tenant_id);
        } else {
            tenantId = "";
        }

        return tenantId;
    }

    /**
     * Stops only the scan stored by startScan, then logs out through CloudManager. A null context
     * skips both steps.
     */
    public static void logout(Context context) {
        logDebug("logout()");

        if (context != null) {
            if (malwareScanController != null) {
                logMessage(ZLogLevel.DEBUG, "Cancelling existing async scan");

                logDebug("\tCancelling existing scan.");

                malwareScanController.stopScan();
            }

            logMessage(ZLogLevel.DEBUG, "Logging out");

            CloudManager.getInstance().logout();
        }
    }

    /**
     * An empty token makes hasAuthToken return false. Resetting the login date to 0 marks that no
     * login has been recorded.
     */
    public static void clearAuthToken(Context context) {
        logDebug("clearAuthToken()");

        CloudManager.getInstance().saveAuthToken(context, "");
        StatsStore.setLongStat("STAT_LOGIN_DATE", 0);
    }

    public static void notifyFcmToken(Context context, String token) {
        PushNotifier.notifyFcmToken(context, token);
    }

    /**
     * With a valid license it returns the cached entitlements, which may be null. Otherwise it
     * tries to load the saved license and returns its entitlements on success. null means no
     * entitlement is known.
     */
    public static String getLicenseEntitlement(Context context) {
        if (ConfigController.isLicenseValid()) {
            if (ConfigController.entitlements != null) {
                return ConfigController.entitlements;
            }
        } else {
            logDebug("setupEntitlement: haven't set license yet. try saved license.");
            if (ConfigController.loadSavedLicense(context)) {
                logDebug("setupEntitlement: using saved license.");
                return ConfigController.entitlements;
            }
        }
        return null;
    }

    public static void runIntegrityCheck(Context context, boolean process) {
        ensureInitialized(context);

        logDebug("Calling Zips.checkDeviceIntegrity");
        Zips.checkDeviceIntegrity(process);
    }

    /**
     * Keeps the current cloud and engine states and clears the error to NO_ERROR. The old state
     * passed on is read before updateDetectionState stores the new one.
     */
    public static void refreshDetectionState() {
        DetectionState newState = new DetectionState(getCurrentState().cloudState,
                getCurrentState().engineState,
                ZErrorState.NO_ERROR, null);

        updateDetectionState(getCurrentState(), newState);
    }

    /**
     * The new state is stored before notifying, so callbacks that call getCurrentState see it.
     * Callbacks run on the caller's thread without the lock.
     */
    public static void updateDetectionState(DetectionState oldState, DetectionState state) {
        logDebug("updateDetectionState(): old=" + oldState + " new=" + state);

        CloudManager.getInstance().setDetectionState(state);

        for (DetectionStateCallback callback : stateCallbacks) {
            logDebug("\tNotifying: " + callback);
            callback.onStateChanged(oldState, state);
        }
    }

    /**
     * Created lazily from the first context passed in. Later contexts are ignored, and creation is
     * not synchronized.
     */
    public static PositionManager getPositionManager(Context context) {

        if (positionManager == null) {
            positionManager = new PositionManagerImpl(context);
        }

        return positionManager;
    }

    public static void loginWithActivationLink(Context context, String tenant, String activationLink) {
        explicitlyShutDown = false;
        ensureInitialized(context);
        CloudManager.getInstance().loginWithActivationLink(tenant, activationLink);
    }

    public static void login(Context applicationContext, String tenant, String Jwt) {
        explicitlyShutDown = false;
        ensureInitialized(applicationContext);
        CloudManager.getInstance().loginWithJwt(tenant, Jwt);
    }

    /**
     * Runs a standalone scan with its own native context, independent of initialize. It opens the
     * context, copies only zdb.bin, checks the signing keys of every listed package and sends
     * non-whitelisted packages to the native quick scan. The finally block always destroys the
     * context, even when a step throws. The result is an empty array on failure or when the native
     * call returns null.
     */
    public static String[] runQuickMalwareScan(Context context) {

        logDebug("runQuickMalwareScan");

        String[] threats = new String[]{};

        try {
            String dataDir = context.getFilesDir().getAbsolutePath();
            logDebug("runQuickMalwareScan: file folder=" + dataDir);
            Zcloud.init_context_no_safe(dataDir);

            extractAssets(context, Arrays.asList("zdb.bin"));

            List<String> packages = new ArrayList<>();
            List<String> files = new ArrayList<>();

            for (String packageName : FileUtil.listPackages(context, false)) {
                List<PublicKey> publicKeys = FileUtil.getPublicKeys(context, packageName);

                String apkPath = FileUtil.getApkPath(context, packageName);

                try {
                    // Each non-whitelisted key adds the package once more. Example: a package with
                    // two non-whitelisted keys is listed twice. One with a whitelisted key and a
                    // non-whitelisted key is still listed once, because of the second key.
                    for (PublicKey key : publicKeys) {
                        if (Zips.isSignatureOnWhitelist(FileUtil.encodeKey(key), false) == 1) {
                            logDebug("\trunQuickMalwareScan: Public Key is Whitelisted=" + packageName);
                        } else {
                            packages.add(packageName);
                            files.add(apkPath);
                        }
                    }
                } catch (Exception zipsError) {
                    Logger.logErrorException("runQuickMalwareScan", zipsError);
                }
            }

            // Package names are logged only when Constants.defaultFlag is false.
            if (!Constants.defaultFlag) {
                for (String app : packages) {
                    logDebug("\tAdding app : " + app);
                }
            }

            threats = Zips.runQuickScan(packages.toArray(new String[0]), files.toArray(new String[0]));
        } catch (Exception e) {
            Logger.logErrorException("runQuickMalwareScan", e);
        } finally {
            Zcloud.destroy_context_no_safe();
        }

        return threats == null ? new String[]{} : threats;
    }

    /**
     * The work package comes from the "activation_package" restriction or, if that is empty, this
     * app's own package. An existing manager for a different package is stopped and replaced; one
     * for the same package is kept.
     */
    public static void initializeWorkManager(Context context) {
        if (context != null) {
            String workPackage = getStringFromRestrictions("activation_package");

            if (TextUtils.isEmpty(workPackage)) {
                workPackage = context.getPackageName();
            }

            if ((workManager != null) && (!TextUtils.equals(workPackage, workManager.getPackageName()))) {
                logDebug("\tDisposing old WorkManager since the package name changed.");
                workManager.stop();

                workManager = null;
            }

            logDebug("initializeWorkManager(): " + workPackage);

            if (workManager == null) {
                workManager = new ZiapServer(context, workPackage);
            }
        }
    }

    /**
     * Decides whether the bundled zdb file should replace the installed copy. Both files are read
     * past three bytes and a discarded 4-byte int, then a little-endian 4-byte timestamp is read
     * from each. The asset stream (oldZdbFile) supplies newTimestamp and the installed copy
     * supplies oldTimestamp. Example: installed 100 and bundled 120 means copy; equal values mean
     * keep. A missing installed file or any read error leaves shouldCopy true.
     */
    private static boolean shouldCopyZdb(Context context, String file) {

        boolean shouldCopy = true;

        boolean alreadyHasZdb = context.getFileStreamPath(file).exists();

        if (alreadyHasZdb) {
            int oldTimestamp = 0;
            int newTimestamp = 0;

            DataInputStream oldZdbFile = null;
            DataInputStream whaleZdbFile = null;

            try {

                oldZdbFile = new DataInputStream(context.getAssets().open("zdetection/" + file));

                whaleZdbFile = new DataInputStream(context.openFileInput(file));

                // Skip three header bytes and the following int, then compare the little-endian timestamps.
                oldZdbFile.readUnsignedByte();
                oldZdbFile.readUnsignedByte();
                oldZdbFile.readUnsignedByte();

                whaleZdbFile.readUnsignedByte();
                whaleZdbFile.readUnsignedByte();
                whaleZdbFile.readUnsignedByte();

                oldZdbFile.readInt();
                whaleZdbFile.readInt();

                // One buffer serves both reads, since readFully overwrites all four bytes before
                // each value is decoded.
                byte[] bytes = new byte[4];
                oldZdbFile.readFully(bytes);
                newTimestamp = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

                whaleZdbFile.readFully(bytes);
                oldTimestamp = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();

                logDebug("zdb old timestamp : " + oldTimestamp);
                logDebug("zdb new timestamp : " + newTimestamp);

                if (oldTimestamp >= newTimestamp) {
                    logDebug("zdb old timestamp is newer, do not extract");
                    shouldCopy = false;
                } else {
                    logDebug("zdb new timestamp is newer, do extract");
                }
            } catch (Exception parseError) {

                Logger.logErrorException("zdb error parsing", parseError);

                logMessage(ZLogLevel.DEBUG, "zdb error parsing " + file);

                logDebug("zdb error parsing, do extract");
            } finally {
                // Both streams are closed separately, so a failure closing one still lets the
                // other close, and close errors never change the result.
                if (oldZdbFile != null) {
                    try {
                        oldZdbFile.close();
                    } catch (Throwable t) {
                        // ignore
                    }
                }
                if (whaleZdbFile != null) {
                    try {
                        whaleZdbFile.close();
                    } catch (Throwable t) {
                        // ignore
                    }
                }
            }
        } else {
            logDebug("zdb no existing zdb.bin, do extract");
        }

        return shouldCopy;
    }

    /**
     * The detector is created once under the class lock on EmulatorDetector. The check itself runs
     * outside the lock, using the first context's detector.
     */
    public static boolean isEmulator(Context context) {
        synchronized (EmulatorDetector.class) {
            if (licenseChecker == null) {
                licenseChecker = new EmulatorDetector(context);
            }
        }

        return licenseChecker.isEmulator(context);
    }

    /**
     * Returns true if either coarse or fine location is granted. A null argument falls back to
     * appContext. No context, or an exception from the check, gives false.
     */
    public static boolean hasLocationPermission(Context context) {
        if (context == null) {
            context = getAppContext();
        }

        boolean granted = false;

        if (context != null) {
            try {
                if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    return granted;
                }
                granted = true;
            } catch (Exception e) {
                // ignore
            }
        }

        return granted;
    }

    /**
     * Starts zIAP.
     */
    public static void initialize(Context context, ZcloudServiceHooks config) {
        synchronized (lock) {

            if (explicitlyShutDown) {
                logDebug("zIAP is explicitly shut down. call start detection to explicity start again.");

                // we have shutdown explicitly.
                return;
            }

            ensureConfigStore(context);

            setupDetectionConfiguration(config);

            if (started) {
                return;
            }

            started = true;

            logDebug("init(): configuration:" + config.getClass().getName());
            logDebug("\tStarting ZcloudRunnerService.");

            appContext = context;

            // Must run before extractAssets, which reads initVersion to decide whether .zee9 files
            // are copied again.
            initVersion = readInitVersion(context);

            // The entitlement is applied to Zips before assets are copied and before CloudManager
            // starts.
            setupEntitlement(context);

            extractAssets(context);

            // Replays IDs set before startup through the setters, now that appContext exists, so
            // they are saved and can reset the auth token.
            if (!TextUtils.isEmpty(ConfigController.deviceId)) {
                setDeviceId(ConfigController.deviceId);
            }

            if (!TextUtils.isEmpty(ConfigController.mdmId)) {
                setMdmId(ConfigController.mdmId);
            }

            CloudManager.getInstance().initialize(context);

            initializeWorkManager(context);

            // On API 26 and later a background app must use startForegroundService. Without a
            // foreground service, the login path is detected directly.
            if (ZDetection2.config.shouldRunForeground()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    logDebug("\tStarting foreground.");
                    context.startForegroundService(new Intent(context, ZcloudRunnerService.class));
                } else {
                    logDebug("\tStarting service.");
                    context.startService(new Intent(context, ZcloudRunnerService.class));
                }
            } else {
                CloudManager.getInstance().detectLoginPath();
            }

            logMessage(ZLogLevel.DEBUG, "ZDetection initialized");

            // Set the time for full malware scans.
            StatsStore.setLongStat("STAT_MALWARE_START", (malwareScanController == null) ? 0 : System.currentTimeMillis());
        }
    }

    public static boolean isStarted() {
        return started;
    }

    public static boolean isLoginPending() {
        return getCurrentState().cloudState == ZCloudState.AUTHENTICATING;
    }

    /**
     * Logs in again along the standard login path. A listener, when given, also receives the
     * outcome of this and later logins.
     */
    public static void queueStandardLogin(Context context, LoginHandler.LoginListener listener) {
        if (listener != null) {
            CloudManager.getInstance().addListener(listener);
        }
        detectLoginPath(context);
    }

    /**
     * The device's management lets this copy share its activation (share_activation_data) and it
     * holds one, so the personal profile can enroll with it.
     */
    public static boolean isPersonalEnrolled() {
        // Both parts depend on appContext: without it the restriction reads false, and
        // isActivated(null) returns false.
        return getShareActivationData() && isActivated(appContext);
    }

    /**
     * Needs API 21 or later, a known appContext, and the managed-users system feature.
     */
    public static boolean isAfwSupported() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (appContext != null)
                && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
    }

    /**
     * Drops the threat response matrix held in memory and loads it again from storage.
     */
    public static void resetConfigStore(Context context) {
        configStore = null;
        ensureConfigStore(context);
    }

    /**
     * The private files directory, handed to the native init next to the external storage path.
     */
    static String getInitConfig() {
        // appContext must already be set, since it is dereferenced directly.
        return appContext.getFilesDir().getAbsolutePath();
    }

    /**
     * The certificates of the current hooks, handed to the native init.
     */
    static String getInitParams() {
        // Uses getConfig, so the hooks are read under the lock.
        return getConfig().getSupportedCertificates();
    }

    /**
     * Clears the shutdown flag so that initialization proceeds, then starts native detection
     * through CloudManager.
     */
    public static void startNativeDetection(Context context) {
        logDebug("startNativeDetection()");
        explicitlyShutDown = false;
        ensureInitialized(context);
        CloudManager.getInstance().startNativeDetection();
    }

    public static void detectLoginPath(Context context) {
        explicitlyShutDown = false;
        ensureInitialized(context);
        CloudManager.getInstance().detectLoginPath();
    }

    public static StatusListener getProfileListener() {
        return profileListener;
    }

    /**
     * Compares the installed versionCode with the one saved in the "ziap_version" preferences,
     * where -1 means none was saved. Example: saved 41 and current 42 gives NEW_VERSION and saves
     * 42, so the next start gives SAME_VERSION. If the package lookup fails, SAME_VERSION is
     * returned, so .zee9 files are not copied again.
     */
    private static InitVersion readInitVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ziap_version", Context.MODE_PRIVATE);

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            int currentVersionCode = info.versionCode;
            int lastVersionCode = prefs.getInt("saved_app_version", -1);

            logDebug("currentVersionCode: " + currentVersionCode);
            logDebug("lastVersionCode: " + lastVersionCode);

            InitVersion versionState = lastVersionCode == -1 ? InitVersion.INITIAL_VERSION : lastVersionCode == currentVersionCode ? InitVersion.SAME_VERSION : InitVersion.NEW_VERSION;

            // Writes only on a change, so repeated starts of the same version do no preference
            // write.
            if (currentVersionCode != lastVersionCode) {
                prefs.edit().putInt("saved_app_version", currentVersionCode).apply();
            }

            logDebug("Returning: " + versionState);

            return versionState;
        } catch (PackageManager.NameNotFoundException e) {
            return InitVersion.SAME_VERSION;
        }
    }

    public static ZcloudServiceHooks getConfig() {
        synchronized (lock) {
            return config;
        }
    }

    /**
     * Any non-null entitlement is pushed to Zips. The return value is true when it differs from
     * the last one applied, which includes the first non-null value after null. null followed by
     * null returns false, because TextUtils.equals treats two nulls as equal.
     */
    public static boolean setupEntitlement(Context context) {
        String entlmnt = getLicenseEntitlement(context);
        boolean restart = false;
        if (entlmnt != null) {
            Zips.setEntitlements(entlmnt);
        }
        if (!TextUtils.equals(entitlement, entlmnt)) {
            logDebug("setupEntitlement: new entitlement=" + entlmnt);
            entitlement = entlmnt;
            restart = true;
        }
        return restart;
    }

    /**
     * Any one of these makes the device count as activated: a stored auth token, a valid license,
     * a license key, or all three of acceptor, device ID and tenant ID being non-empty. A null
     * context returns false.
     */
    public static boolean isActivated(Context context){
        if (context != null) {
            boolean hasToken = hasAuthToken(context);
            if (hasToken) {
                return true;
            }

            if (ConfigController.isLicenseValid()) {
                return true;
            }
            if (ConfigController.hasLicenseKey()) {
                return true;
            }
            String acceptor = getAcceptor(context);
            boolean accepterIsEmpty = TextUtils.isEmpty(acceptor);
            String deviceId = getDeviceId(context);
            boolean deviceIdIsEmpty = TextUtils.isEmpty(deviceId);
            String tennatId = getTenantId(context);
            boolean tenantIdIsEmpty = TextUtils.isEmpty(tennatId);
            if(!accepterIsEmpty && !deviceIdIsEmpty && !tenantIdIsEmpty){
                return true;
            }
        }else{
            logDebug("Context is null.");
        }
        return false;
    }

    /**
     * Reads AUTH_TOKEN from the "zcloud" preferences. The context must be non-null, and null or ""
     * both count as no token.
     */
    public static boolean hasAuthToken(Context context) {
        logDebug("hasAuthToken()");
        SharedPreferences settings = context.getSharedPreferences("zcloud", Context.MODE_PRIVATE);

        String authToken = settings.getString("AUTH_TOKEN", null);

        return !TextUtils.isEmpty(authToken);
    }

    /**
     * With no work manager yet, the app is treated as the personal profile.
     */
    public static boolean isPersonalProfile() {
        if (workManager == null) {
            logDebug("isPersonalProfile():  null, true");

            return true;
        } else {
            logDebug("isPersonalProfile(): " + workManager.isPersonal());
            return workManager.isPersonal();
        }
    }

    /**
     * With no work manager yet, the app is treated as not the work profile.
     */
    public static boolean isWorkProfile() {
        if (workManager == null) {
            logDebug("isWorkProfile():  null, false");

            return false;
        } else {
            logDebug("isWorkProfile(): " + workManager.isWork());
            return workManager.isWork();
        }
    }

    /**
     * With no work manager yet, the work profile is reported as not configured.
     */
    public static boolean isWorkProfileConfigured() {
        if (workManager == null) {
            logDebug("isWorkProfileConfigured():  null, false");

            return false;
        } else {
            logDebug("isWorkProfileConfigured(): " + workManager.isAfwConfigured());
            return workManager.isAfwConfigured();
        }
    }

    /**
     * Returns false unless API 21 or later, appContext is known and the restriction is present. A
     * present key then uses Bundle.getBoolean, which gives false for a value that is not boolean.
     */
    public static boolean getShareActivationData() {
        boolean shareActivationData = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appContext != null) {
                RestrictionsManager rm = (RestrictionsManager) appContext.getSystemService(Context.RESTRICTIONS_SERVICE);
                if (rm != null) {
                    Bundle limits = rm.getApplicationRestrictions();
                    if (limits.containsKey("share_activation_data")) {
                        shareActivationData = limits.getBoolean("share_activation_data");
                    }
                }
            }
        }

        logDebug("getShareActivationData(): " + shareActivationData);
        return shareActivationData;
    }

    /**
     * Add threat callback
     */
    public static void addThreatCallback(Context context, ThreatCallback callback) {
        synchronized (lock) {
            explicitlyShutDown = false;
            ensureInitialized(context);
            if (!hasThreatCallback(callback)) {
                threatCallbacks.add(new ThreatCallbackEntry(callback));
            }
        }
    }

    /**
     * Add threat callback for given threat type
     */
    public static void addThreatCallbackForType(Context context, ThreatType threatType, ThreatCallback callback) {
        synchronized (lock) {
            explicitlyShutDown = false;
            ensureInitialized(context);
            if (!hasThreatCallback(callback, threatType)) {
                threatCallbacks.add(ThreatCallbackEntry.forType(callback, threatType));
            }
        }
    }

    /**
     * Add threat callback for given threat severity
     */
    public static void addThreatCallbackForSeverity(Context context, ThreatSeverity threatSeverity, ThreatCallback callback) {
        synchronized (lock) {
            explicitlyShutDown = false;
            ensureInitialized(context);
            if (!hasThreatCallback(callback)) {
                threatCallbacks.add(ThreatCallbackEntry.forSeverity(callback, threatSeverity));
            }
        }
    }

    /**
     * The first non-null context creates the logger, and later contexts are ignored. The result is
     * false only while no logger could be made.
     */
    private static boolean ensureLogger(Context context) {
        if ((logger == null) && (context != null)) {
            logger = new DebugLog(context);
        }

        return (logger != null);
    }

    public static DetectionState getDetectionState() {
        return getCurrentState();
    }

    /**
     * Created once and not synchronized outside initialize. resetConfigStore nulls the field so
     * that this builds it again.
     */
    public static void ensureConfigStore(Context context) {
        if (configStore == null) {
            configStore = new ThreatResponseManager(context);
        }
    }

    /**
     * Every internal debug line gets the same prefix, so they can be filtered together in the log.
     */
    static void logDebug(String message) {
        Logger.logInfo("ZDetectionInternal: " + message);
    }

    public static boolean isFeatureEnabled(FeatureFlag flag) {
        return ConfigController.isFeatureEnabled(flag);
    }

    /**
     * Lists every file in the "zdetection" asset folder. A listing failure is only logged, and
     * nothing is copied.
     */
    private static void extractAssets(Context context) {

        logDebug("extractAllAsessets()");

        try {
            List<String> assets = Arrays.asList(context.getAssets().list("zdetection"));

            extractAssets(context, assets);
        } catch (Exception e) {
            logDebug("\tException: " + e);
        }
    }

    /**
     * Sets the native local path first, even when the list is empty. A missing file is always
     * copied. An existing zdb.bin is copied when shouldCopyZdb says so, and an existing .zee9 file
     * is copied unless initVersion is SAME_VERSION; a null initVersion does not count as SAME.
     * Other existing files are never copied again. A copied database seeds its download-date stat
     * if it was still 0.
     */
    private static void extractAssets(Context context, List<String> assets) {
        try {

            Zcloud.setLocalPath(context.getFilesDir().getAbsolutePath());
            if (assets == null || assets.size() == 0) {
                logDebug("extractAssets(): There are no assets included in the library.");
                return;
            }

            logDebug("\tInitVersionStatus: " + initVersion);

            for (String file : assets) {
                logDebug("\tFile: " + file);

                if (!TextUtils.isEmpty(file)) {
                    boolean extracted = false;

                    if (context.getFileStreamPath(file).exists()) {
                        if (file.endsWith("zdb.bin")) {
                            if (shouldCopyZdb(context, file)) {
                                logDebug("Zdb asset should be copied");
                                extracted = extractFile(context, file);
                            } else {
                                logDebug("Not copying zdb asset - File exists and is newer: " + file);
                            }
                        }
                        if (file.endsWith(".zee9")) {
                            if(initVersion == InitVersion.SAME_VERSION) {
                                logDebug("Not copying zee9 asset - Already copied for this app version. initVersion:" + initVersion);
                            } else {
                                logDebug("zee9 asset should be copied. initVersion:" + initVersion);
                                extracted = extractFile(context, file);
                            }
                        }
                    } else {
                        extracted = extractFile(context, file);
                    }

                    logDebug("\textractedFile: File=" + file);
                    logDebug("\textractedFile: extracted=" + extracted);

                    if (extracted) {
                        // A newly copied zdb.bin seeds its date only when none is stored, and
                        // resets the download count to 0 at the same time.
                        if (file.endsWith("zdb.bin")) {
                            long zdbDate = StatsStore.getLongStat("STAT_ZBLB_DOWNLOAD_DATE");

                            if (zdbDate == 0) {
                                logDebug("\tDefaulting ZBLB DB download date to now.");

                                StatsStore.setLongStat("STAT_ZBLB_DOWNLOAD_COUNT", 0);
                                StatsStore.setLongStat("STAT_ZBLB_DOWNLOAD_DATE", System.currentTimeMillis());
                            }
                        }
                        if (file.endsWith(".zee9")) {
                            // The file name decides the stat: names containing "cogito" use the
                            // Cogito date, and every other .zee9 file uses the Z9 date.
                            if (file.contains("cogito")) {
                                long zblbDbDownloadDate = StatsStore.getLongStat("STAT_COGITO_DOWNLOAD_DATE");
                                if (zblbDbDownloadDate == 0) {
                                    logDebug("\tDefaulting Cogito DB download date to now.");

                                    StatsStore.setLongStat("STAT_COGITO_DOWNLOAD_DATE", System.currentTimeMillis());
                                }
                            } else {
                                long z9DbDownloadDate = StatsStore.getLongStat("STAT_Z9_DOWNLOAD_DATE");
                                if (z9DbDownloadDate == 0) {
                                    logDebug("\tDefaulting Z9 DB download date to now.");

                                    StatsStore.setLongStat("STAT_Z9_DOWNLOAD_DATE", System.currentTimeMillis());
                                }
                            }
                        }
                    } else {
                        logDebug("\tFile was not extracted: " + file);
                    }
                }
            }
        } catch (Exception e) {
            logDebug(e.toString());
            Logger.logErrorException("Error extracting assets", e);
        }
    }

    private static boolean extractFile(Context context, String file) {
        logDebug("extractFile(): " + file);

        byte[] buf = new byte[4096];

        File fileStreamPath = context.getFileStreamPath(file);

        InputStream is = null;
        FileOutputStream os = null;

        try {
            logDebug("Extracting file: " + file + " to" + fileStreamPath.getAbsolutePath());

            is = context.getAssets().open("zdetection/" + file);

            os = context.openFileOutput(file, Context.MODE_PRIVATE);

            int bytesRead;
            // read returns -1 at the end of the stream. It would return 0 only for a zero-length
            // buffer, which cannot happen here.
            while ((bytesRead = is.read(buf)) > 0) {
                os.write(buf, 0, bytesRead);
            }

            return true;
        } catch (Exception e) {
            logDebug("\tException: " + e);

            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable t) {
                    // ignore
                }
            }
            if (os != null) {
                try {
                    os.close();

                } catch (Throwable t) {
                    // ignore
                }
            }
        }
    }

    /**
     * Each ID may be at most 128 characters; 129 throws before any field changes. A null argument
     * throws NullPointerException from length(). On success both IDs are stored, sent to Zcloud,
     * and true is returned.
     */
    public static boolean setTrackingIds(String trackingId1, String trackingId2) {

        if ((trackingId1.length() > 128) || (trackingId2.length() > 128)) {
            throw new IllegalArgumentException("String is too long. String length must be less than or equal to 128");
        }

        ZDetection2.trackingId1 = trackingId1;
        ZDetection2.trackingId2 = trackingId2;

        Zcloud.setTrackingIds(ZDetection2.trackingId1, ZDetection2.trackingId2);

        return true;
    }

}
