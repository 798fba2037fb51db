package com.prinevia.command;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.InstanceHolder;
import com.prinevia.ZipsEventHandler;
import com.prinevia.alerts.WifiHelper;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatResponse;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.internal.ZipsInternal;

import java.io.File;
import java.util.List;

/**
 * Handles report-attack events: decides whether the threat is kept, then stores it, notifies
 * listeners and runs the responses it lists. Subclasses supply the four device actions.
 */
public abstract class ReportAttackCommand implements ZipsEventHandler
 {
    private static void logReport(String srt, Object... args) {
        Logger.logInfo("ReportAttack: " + srt, args);
    }

    /**
     * Decides whether a reported threat should be stored and acted on.
     *
     * For malware threats the report is skipped for whitelisted apks, for apks that are no longer
     * installed or downloaded, and when an existing threat is newer than the current apk.
     */
    private boolean shouldProcessThreat(Context context, Threat threat) {
        // Threats other than APK_SUSPECTED always pass; only the malware branch below can set this
        // to false.
        boolean ret = true;

        //only need to perform this check for MalwareThreats
        if ( (threat.threatInternalId == ThreatType.APK_SUSPECTED.getValue())) {
            String packageName = threat.getPackageName();
            String source = threat.getMalwareSource();

            logReport("\tPackage: " + packageName);
            logReport("\tSource: " + source);
            logReport("\tDetected Locally: " + threat.getDetectedLocally());
            logReport("\tPath: " + threat.getMalwarePath());

            // make sure the package name is not empty before checking whitelisted and blacklisted
            if (!TextUtils.isEmpty(packageName)) {
                String fileName = threat.getMalwarePath();

                final boolean whitelisted = ZDetection2.isAppWhiteListed(fileName);
                final boolean blacklisted = ZDetection2.isBlacklisted(fileName);

                logReport("\twhitelisted: " + whitelisted);
                logReport("\tblacklisted: " + blacklisted);

                // Skipped only when whitelisted and not blacklisted, so a package on both lists is
                // still processed.
                if (!(whitelisted && !blacklisted)) {

                    //check to see if this threat exists
                    Threat existingThreat = ThreatUtil.getLatestAppThreat(packageName, threat.getMalwarePath(), ThreatType.APK_SUSPECTED);
                    boolean exists = existingThreat != null;

                    //current threat time (time of detection)
                    long threatTime = exists ? existingThreat.getAttackTime() : 0;

                    logReport("\tThreat exists: " + exists);
                    logReport("\tThreat time: " + StatsStore.formatDate(context, threatTime));

                    //compare the existing threat time with the time of the current apk,
                    // a threat newer than the current apk does not need to be processed again
                    //check if app is installed
                    if (ThreatUtil.isInstalledMalware(threat)) {
                        try {
                            PackageManager packageManager = context.getPackageManager();
                            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                            // Uses the later of install and update time. For example, with install
                            // at 1000 and update at 5000 this gives 5000: an existing threat at
                            // 4000 is processed again, one at 6000 is not.
                            long lastUpdateTime = Math.max(packageInfo.firstInstallTime, packageInfo.lastUpdateTime);
                            logReport("\tAPK time: " + StatsStore.formatDate(context, lastUpdateTime));
                            // Equal times count as processed.
                            ret = threatTime <= lastUpdateTime;
                            logReport("\tProcess threat: " + ret);
                        } catch (PackageManager.NameNotFoundException e) {
                            ret = false;
                            logReport("\tAPK is no longer installed. Ignoring Report");
                        }
                        //check if app is in downloads
                    } else if (ThreatUtil.isDownloadedMalware(threat)) {
                        File file = new File(threat.getMalwarePath());
                        if (file.exists()) {
                            ret = threatTime <= file.lastModified();
                            logReport("\tAPK time: " + StatsStore.formatDate(context, file.lastModified()));
                            logReport("\tProcess threat: " + ret);
                        } else {
                            ret = false;
                            logReport("\tAPK is no longer in downloads. Ignoring Report");
                        }
                    }
                } else {
                    ret = false;
                    logReport("\tThis apk is white listed. Don't process threat.");
                }
            } else {
                ret = false;
                logReport("\tThreat for malware has no package value. Ignoring Report.");
            }
        }



        return ret;
    }

    /**
     * Only the two malicious website types are marked mitigated; other threats are left as they
     * are.
     */
    private void mitigateWebsiteThreat(Context context, Threat threat) {
        if ( (threat.getThreatType() == ThreatType.MALICIOUS_WEBSITE) || (threat.getThreatType() == ThreatType.MALICIOUS_WEBSITE_OPENED)) {
            logReport("Mitigating: " + threat.getThreatType().name());
            threat.setMitigated(context);
        }
    }

    @Override
    public ZipsInternal.zips_event_names getEventName() {
        return ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK;
    }

    /**
     * Device actions are called only from handleEvent, and only when BLOCK_ANDROID_ACTIONS is
     * absent.
     */
    abstract void disconnectWifi(Context context);
    abstract void applyNetworkSinkhole(Context context, String threatUuid);
    abstract void killProcess(Context context, String packageName, int pid);
    abstract void disconnectBluetooth();

    @Override
    public void handleEvent(Context context, ZipsInternal.zIPSEvent event, String module) {
        ZipsInternal.zEventReportAttack actionReportAttack = event.getActionReportAttack();
        // The SSID is read at event time and is used only by the KNOX_BLOCK_WIFI_SSID response.
        String ssid = WifiHelper.getSsid(context);
        // Set to -1 when the report has no host attack; killProcess only kills positive pids.
        int hostAttackProcessPid = actionReportAttack.getExternalThreat().hasHostAttack() ?
                actionReportAttack.getExternalThreat().getHostAttack().getProcessPid() : -1;

        Threat threat = Threat.create(context, actionReportAttack);
        String ppName = threat.getPackageName();
        logReport("handle():");
        logReport("\tUUID: " + threat.getThreatUUID());
        logReport("\tType: " + threat.getThreatType().name());
        logReport("\tCategory: " + threat.getThreatCategory().name());
        logReport("\tSeverity: " + threat.getThreatSeverity().name());
        logReport("\tPackage: " + ppName);

        //check if we should process the threat
        if (shouldProcessThreat(context, threat)) {
            // The threat is stored before any response runs, and the returned URI is what
            // listeners are notified with.
            Uri persistedUri = InstanceHolder.getInstance().withContext(context).put(ZDetectionProvider.getThreatsUri(context), threat);
            List<ThreatResponse> responses = threat.getResponseList();
            for (ThreatResponse threatResponse : responses)
                logReport("\tResponse: " + threatResponse.name());
            ZDetection2.notifyNewThreat(persistedUri, threat);

            //device actions are skipped when BLOCK_ANDROID_ACTIONS is set
            if (responses.contains(ThreatResponse.BLOCK_ANDROID_ACTIONS) == false) {
                if (responses.contains(ThreatResponse.DISABLE_BLUETOOTH)) {
                    disconnectBluetooth();
                }

                if (responses.contains(ThreatResponse.DISCONNECT_WIFI)) {
                    disconnectWifi(context);
                }

                if (responses.contains(ThreatResponse.KILL_PROCESS)) {
                    killProcess(context, ppName, hostAttackProcessPid);
                }

                if (responses.contains(ThreatResponse.NETWORK_SINKHOLE)) {
                    applyNetworkSinkhole(context, threat.getThreatUUID());
                }
            }

            if (responses.contains(ThreatResponse.KNOX_ACTION_NETWORK)) {
                logReport("\tApplying KNOX Firewall to package " + ppName);
                KnoxManager.denyPackageTraffic(context, ppName);
            }

            if (responses.contains(ThreatResponse.KNOX_BLOCK_ALL_NETWORK)) {
                logReport("\tApplying KNOX_BLOCK_ALL_NETWORK threat response");
                KnoxManager.denyAllTraffic(context);
            }

            if (responses.contains(ThreatResponse.KNOX_BLOCK_BLUETOOTH)) {
                logReport("\tApplying KNOX_BLOCK_BLUETOOTH threat response");
                KnoxManager.disableBluetooth(context);
            }

            if (responses.contains(ThreatResponse.KNOX_BLOCK_CELLULAR_DATA)) {
                logReport("\tApplying KNOX_BLOCK_CELLULAR_DATA threat response");
                KnoxManager.disableCellularData(context);
            }

            if (responses.contains(ThreatResponse.KNOX_BLOCK_PHONECALLS)) {
                logReport("\tApplying KNOX_BLOCK_PHONECALLS threat response");
                KnoxManager.restrictToEmergencyCalls(context);
            }

            if (responses.contains(ThreatResponse.KNOX_BLOCK_SMS)) {
                logReport("\tApplying KNOX_BLOCK_SMS threat response");
                KnoxManager.blockSms(context);
            }

            if (responses.contains(ThreatResponse.KNOX_BLOCK_WIFI_SSID)) {
                logReport("\tApplying KNOX_BLOCK_WIFI_SSID threat response for ssid " + ssid);
                KnoxManager.blockWifiNetwork(context, ssid);
            }

            if (responses.contains(ThreatResponse.KNOX_DISABLE_APP)) {
                logReport("\tApplying KNOX_DISABLE_APP threat response for package " + ppName);
                KnoxManager.disableApplication(context, ppName);
            }

            if (responses.contains(ThreatResponse.KNOX_UNINSTALL_APP)) {
                logReport("\tApplying KNOX_UNINSTALL_APP threat response with KEEP DATA ON for package " + ppName);
                KnoxManager.uninstallApplication(context, ppName, true);
            }

            // Runs after every response and only for threats that passed shouldProcessThreat.
            mitigateWebsiteThreat(context, threat);
        }
    }

}
