/*
 * Handles package add and remove broadcasts. New apps are scanned for malware and sideloading, and
 * threats belonging to uninstalled apps are marked mitigated. onReceive drops emulator and
 * pre-initialization intents, then, under a class-wide lock, lazily creates a single-thread
 * executor and submits a PackageChangeTask, so tasks submitted to one receiver run one at a time.
 * handleAdded picks scan sources from collection settings, stats and feature flags, adds every
 * package of the intent's UID, clears threats of apps that are now whitelisted, and runs the
 * resulting MalwareScanTask. handleRemoved mitigates logged threats whose package matches and
 * whose file is gone, then lifts Knox restrictions on that package.
 */
package com.prinevia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.prinevia.alerts.FeatureFlags;
import com.prinevia.alerts.SignatureWhitelist;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.FileUtil;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.logging.ZDetectionUrls;
import com.prinevia.license.FeatureFlag;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.threats.ThreatUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Responds to package intents: scans newly added apps and mitigates threats of removed apps.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    /**
     * Counts the tasks this receiver has submitted; it is incremented under the class-wide lock.
     */
    int pendingCount = 0;

    /**
     * Created on first use in onReceive; its one thread runs this receiver's tasks in submission
     * order.
     */
    ExecutorService executor;

    static void logError(String log) {
        Logger.logWarning("PackageAddedReceiver: " + log);
    }

    static void logInfo(String log) {
        Logger.logInfo("PackageAddedReceiver: " + log);
    }


    final void handleRemoved(Context context, Intent intent) {
        logInfo("\tdoRemovedCheck: " + intent);
        // The removed package name is the scheme-specific part of the intent's data URI, so an
        // intent without one is ignored.
        if (intent == null || intent.getData() == null) {
            logInfo("\t\tIntent isn't valid. Ignoring.");
            return;
        }

        try {
            String packageName = intent.getData().getEncodedSchemeSpecificPart();
            logInfo("\t\tRemoved package: package=" + packageName);

            boolean packageRemoved = false;
            List<Threat> logThreats = ThreatUtil.getAllAppThreats();
            logInfo("\t\tThreat Log: count=" + logThreats.size());
            // A threat is treated as uninstalled only when its package matches and its malware
            // file no longer exists; a threat whose file is still on disk stays active.
            for (Threat threat : logThreats) {

                // Mark removed files as uninstalled
                if (TextUtils.equals(threat.getPackageName(), packageName)) {
                    if (!FileUtil.fileExists(threat.getMalwarePath())) {
                        logInfo("\t\t\tUninstalled an app in the app list event! : " + threat.getPackageName());
                        threat.setAppMitigated(context, Threat.AppMitigationReason.UNINSTALLED);
                        packageRemoved = true;
                    }
                }
            }

            // The whitelist refresh and the three Knox allowances run once, and only if at least
            // one threat was mitigated.
            if (packageRemoved) {
                SignatureWhitelist.instance.refresh(context);

                KnoxManager.allowPackageTraffic(context, packageName);
                KnoxManager.allowApp(context, packageName);
                KnoxManager.enableApp(context, packageName);
            }
        } catch (Exception e) {
            Logger.logErrorException("Exception in doRemovedCheck()", e);
        }
    }



    final void handleAdded(Context context, Intent intent) {
        try {
            int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);

            logInfo("\tdoAddedCheck: " + intent);

            PackageManager pm = context.getPackageManager();

            // One UID can map to several packages, and each of them is added to the same scan.
            // When none come back, nothing is scanned or refreshed.
            String[] packages = pm.getPackagesForUid(uid);
            if (packages == null || packages.length == 0) {
                return;
            }

            MalwareScanTask.Builder scanTaskBuilder = MalwareScanTask.builder(context);

            //
            // Only filter scan the new app if it is enabled for collection.
            //
            boolean scannedApps = false;
            // Malware scanning requires APK_SUSPECTED collection. The source is Z9 when
            // STAT_BLOCK_ZBLB_SCAN or the local-only flag is set, otherwise FILTER with the filter
            // URL when that feature is on, otherwise ZBLB. For example, with collection on, no
            // block stat, local-only off and FILTER_SCAN on, the builder gets FILTER and
            // FILTER_SCAN_URL.
            if(StatsStore.getInstance(context).isCollectEnabled(ThreatType.APK_SUSPECTED)) {
                MalwareScanTask.ScanSource mode;
                //
                // STAT_BLOCK_ZBLB_SCAN or local-only app scanning force the Z9 scanning.
                //
                if (StatsStore.getBooleanStat("STAT_BLOCK_ZBLB_SCAN", false) || ZDetection2.isFeatureEnabled(FeatureFlag.RUN_APP_SCAN_LOCAL_ONLY)) {
                    mode = MalwareScanTask.ScanSource.Z9;
                } else {
                    //
                    // Default to zbLB scanning
                    //

                    // Use the filter scanning service instead of zbLB
                    if (FeatureFlags.isEnabled(FeatureFlags.Feature.FILTER_SCAN)) {
                        scanTaskBuilder.setFilterUrl(ZDetectionUrls.getUrl("FILTER_SCAN_URL"));
                        mode = MalwareScanTask.ScanSource.FILTER;
                    } else {
                        mode = MalwareScanTask.ScanSource.ZBLB;
                    }
                }
                scanTaskBuilder.addSource(mode);
                scannedApps = true;
            }

            //
            // Only scan for sideloaded if it is enabled for collection
            //
            if(StatsStore.getInstance(context).isCollectEnabled(ThreatType.SIDELOADED_APP)) {
                //
                // If sideloaded detection is enabled, perform a check as well.
                //
                scanTaskBuilder.addSource(MalwareScanTask.ScanSource.SIDE_LOADED);
                // Sideload detection is added independently of the malware source, so addSource
                // may be called twice on the same builder.
                scannedApps = true;
            }

            logInfo("\t\tScanning newly added package(s): " + packages.length);
            for (String packageName : packages) {

                // getApplicationInfo throws for a package that is gone by now. The outer catch
                // then ends the whole check, skipping any packages not yet added and the scan
                // itself.
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
                scanTaskBuilder.addApp(info);
                logInfo("\t\tPackage: " + packageName);
                logInfo("\t\tPath: " + info.publicSourceDir);

                //
                // If this app is now whitelisted, we need to remove any existing threats
                // affecting this app.
                //
                if(ZDetection2.isAppWhiteListed(info.publicSourceDir) &&
                        !ZDetection2.isBlacklisted(info.publicSourceDir)) {

                    // For an app that is whitelisted and not blacklisted by its APK path, each
                    // active APK_SUSPECTED or SIDELOADED_APP threat with the same package is
                    // marked NOT_MALICIOUS and deleted.
                    List<Threat> threats = ThreatUtil.getActiveThreats(
                            Arrays.asList(ThreatType.APK_SUSPECTED, ThreatType.SIDELOADED_APP));

                    for (Threat threat : threats) {
                        if (TextUtils.equals(threat.getPackageName(), packageName)) {
                            threat.setAppMitigated(context, Threat.AppMitigationReason.NOT_MALICIOUS);
                            ThreatUtil.deleteThreat(context, threat);
                        }
                    }
                }
            }

            // Update the last malware scan date if one was recorded.
            if (StatsStore.getLongStat("STAT_MALWARE_DATE") > 0L) {
                // The date moves to now only if a positive time is already stored, so a device
                // that never recorded a scan keeps 0.
                StatsStore.setLongStat("STAT_MALWARE_DATE", System.currentTimeMillis());
            }

            //
            // Refresh the signature whitelist.
            //
            SignatureWhitelist.instance.refresh(context);

            //
            // Only run the scan if a scan mode was set.
            //
            if(scannedApps) {
                // Build the Scan Task and run it.
                MalwareScanTask task = scanTaskBuilder.build();

                // The task is built and run synchronously in this method, and only when a source
                // was added. The whitelist refresh above happens either way.
                task.run();
            }

        } catch (Exception e) {
            Logger.logErrorException("Malware check error", e);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {


        logInfo("zIPS PackageAddedreceiver has been called: " + intent.getAction());


        //
        // Do not perform scanning actions on emulators
        //
        if (ZDetection.isEmulator(context)) {
            logInfo("Device is emulator, ignoring");
            return;
        }

        if (!ZDetection2.isInitialized()) {
            logError("PackageAddedReceiver received intent but zdetection not yet started, ignoring");
            return;
        }

        //
        // Make sure receivers are synchronized and kept sequential.
        //
        synchronized (PackageChangeReceiver.class) {
            // The class-wide lock guards the lazy executor creation and the counter, so concurrent
            // calls cannot create two executors for one receiver.
            if(executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
            pendingCount++;

            // submit returns at once, so onReceive does none of the package work itself.
            executor.submit(new PackageChangeTask(this,intent,context));
        }

    }
}
