/*
 * Sorts app-related threats into buckets and answers which ones are still active.
 * AppThreatClassifier creates an instance and passes each unmitigated logged threat to addThreat.
 * addThreat keeps only the newest threat per type-and-path key and files it into at most one of
 * four lists: downloaded malware, installed malware, sideloaded apps or out-of-compliance apps.
 * The query methods read those lists. The active-threat methods keep IMPORTANT and CRITICAL
 * severities, while the malware and sideload getters return unmitigated files or package names
 * without repeats. Instance state is plain fields and collections with no locking.
 */
package com.prinevia.zdetection.threats;

import android.text.TextUtils;

import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.FileUtil;
import com.prinevia.logging.Logger;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.knox.KnoxManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppThreatClassification {
    private static final String TAG = "AppThreatClassification";

    /**
     * Newest threat for each key built in addThreat. It holds every accepted threat, including
     * suspected APKs whose path is neither a download nor an installed APK; those land in no
     * bucket list.
     */
    private Map<String, Threat> malwareList = new HashMap<>();
    /**
     * The four bucket lists hold only threats currently stored in malwareList. addThreat removes a
     * replaced threat from all of them before filing its successor.
     */
    private List<Threat> installedMalware = new ArrayList<>();
    private List<Threat> downloadedMalware = new ArrayList<>();
    private List<Threat> installedSideloaded = new ArrayList<>();
    private List<Threat> installedOoc = new ArrayList<>();

    /**
     * Package-private, so only code in this package, such as AppThreatClassifier, creates
     * instances.
     */
    AppThreatClassification() {}

    /**
     * Collects the downloaded malware with IMPORTANT severity first, then CRITICAL, and leaves out
     * any other severity. The three methods below apply the same two-pass filter to their own
     * bucket, so results are ordered by severity, then by insertion order.
     */
    private List<Threat> getActiveDownloadedMalware() {
        List<Threat> activeMalwareThreatList = new ArrayList<>();
        activeMalwareThreatList.addAll(getThreatsBySeverity(downloadedMalware, ThreatSeverity.IMPORTANT));
        activeMalwareThreatList.addAll(getThreatsBySeverity(downloadedMalware, ThreatSeverity.CRITICAL));
        return activeMalwareThreatList;
    }

    private List<Threat> getActiveInstalledMalware() {
        List<Threat> activeMalwareThreatList = new ArrayList<>();
        activeMalwareThreatList.addAll(getThreatsBySeverity(installedMalware, ThreatSeverity.IMPORTANT));
        activeMalwareThreatList.addAll(getThreatsBySeverity(installedMalware, ThreatSeverity.CRITICAL));
        return activeMalwareThreatList;
    }

    private List<Threat> getActiveInstalledOoc() {
        List<Threat> activeMalwareThreatList = new ArrayList<>();
        activeMalwareThreatList.addAll(getThreatsBySeverity(installedOoc, ThreatSeverity.IMPORTANT));
        activeMalwareThreatList.addAll(getThreatsBySeverity(installedOoc, ThreatSeverity.CRITICAL));
        return activeMalwareThreatList;
    }

    private List<Threat> getActiveInstalledSideLoaded() {
        List<Threat> activeMalwareThreatList = new ArrayList<>();
        activeMalwareThreatList.addAll(getThreatsBySeverity(installedSideloaded, ThreatSeverity.IMPORTANT));
        activeMalwareThreatList.addAll(getThreatsBySeverity(installedSideloaded, ThreatSeverity.CRITICAL));
        return activeMalwareThreatList;
    }

    /**
     * Linear filter that compares the enum by identity. It returns a new list, which is empty when
     * no threat matches or the input is empty.
     */
    private List<Threat> getThreatsBySeverity(List<Threat> threats, ThreatSeverity severity) {
        List<Threat> filteredList = new ArrayList<>();
        Iterator<Threat> iterator = threats.iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (threat.getThreatSeverity() == severity) {
                filteredList.add(threat);
            }
        }
        return filteredList;
    }

    private static void info(String message, Object... objects) {
        Logger.logInfo(TAG + ": " + message, objects);
    }

    private boolean isAppSideloaded(Threat threat) {
        return threat.getThreatType() == ThreatType.SIDELOADED_APP;
    }

    /**
     * Downloaded and installed malware are told apart only by where the malware path points, as
     * judged by FileUtil. If a suspected APK matches both, addThreat files it as downloaded,
     * because that check comes first.
     */
    private boolean isMalwareDownloaded(Threat threat) {
        return (threat.getThreatType() == ThreatType.APK_SUSPECTED)
                && (FileUtil.isDownloadedFilePath(threat.getMalwarePath()));
    }

    private boolean isMalwareInstalled(Threat threat) {
        return (threat.getThreatType() == ThreatType.APK_SUSPECTED)
                && (FileUtil.isInstalledApkPath(threat.getMalwarePath()));
    }

    private boolean isOocApp(Threat threat) {
        return threat.getThreatType() == ThreatType.OUT_OF_COMPLIANCE_APP;
    }

    /**
     * Stores a threat under its key and files it into at most one bucket. The local booleans
     * shadow the list fields of the same names, so the lists are reached through this.
     */
    void addThreat(Threat threat) {
        String packageName = threat.getPackageName();
        boolean installedMalware = isMalwareInstalled(threat);
        boolean downloadedMalware = isMalwareDownloaded(threat);
        boolean isSideloadedApp = isAppSideloaded(threat);
        boolean isOutOfComplianceApp = isOocApp(threat);

        info("addThreat(" + packageName + ")");

        // The path part of the key falls back from the malware path, to the package's APK path, to
        // the threat's file path. This lets threats without a malware path still group by package
        // or file.
        String malwarePath = threat.getMalwarePath();
        if (TextUtils.isEmpty(malwarePath)) {
            malwarePath = FileUtil.getApkPath(packageName);
        }

        if (TextUtils.isEmpty(malwarePath)) {
            malwarePath = threat.getFilePath();
        }

        // Only the latest threat per type and path is kept
        String key = "key:" + threat.getThreatType() + "-" + malwarePath;

        info("\tkey=" + key);

        // A threat replaces the stored one only when it is strictly newer. With equal attack times
        // the first one seen stays: stored time 100 and new time 100 keeps the stored threat,
        // while new time 101 replaces it.
        Threat existingThreat = malwareList.get(key);
        if (existingThreat == null || existingThreat.getAttackTime() < threat.getAttackTime()) {
            info("\tPut it in the threat (" + key + ")");
            malwareList.put(key, threat);
            // The replaced threat is dropped from every bucket, since the new one may land in a
            // different bucket or in none.
            if (existingThreat != null) {
                this.downloadedMalware.remove(existingThreat);
                this.installedMalware.remove(existingThreat);
                this.installedSideloaded.remove(existingThreat);
                this.installedOoc.remove(existingThreat);
            }

            // Downloaded malware is filed without any Knox check. The installed categories below
            // consult Knox only when it is enabled.
            if (downloadedMalware) {
                this.downloadedMalware.add(threat);
            } else if (installedMalware || isSideloadedApp || isOutOfComplianceApp) {
                // When Knox is enabled and has this package disabled, the threat stays in
                // malwareList but goes into no bucket, so it is never reported as active.
                if (KnoxManager.isEnabled()) {
                    if (KnoxManager.isAppEnabled(ZDetection2.getAppContext(), packageName)) {
                        // Each of the three flags requires a different threat type, so at most one
                        // of them is true here.
                        if (!installedMalware) {
                            if (isSideloadedApp) {
                                this.installedSideloaded.add(threat);
                            } else if (isOutOfComplianceApp) {
                                this.installedOoc.add(threat);
                            }
                        } else {
                            this.installedMalware.add(threat);
                        }
                    } else {
                        info("\tNot active threat - Knox has this package disabled: " + packageName);
                    }
                } else {
                    // Same filing as the Knox branch above, but without the package check.
                    if (!installedMalware) {
                        if (isSideloadedApp) {
                            this.installedSideloaded.add(threat);
                        } else if (isOutOfComplianceApp) {
                            this.installedOoc.add(threat);
                        }
                    } else {
                        this.installedMalware.add(threat);
                    }
                }
            }
        }
    }

    /**
     * Equal when both hold equal keyed maps of newest threats; the bucket lists are not compared.
     */
    public boolean equals(AppThreatClassification other) {
        return this == other || malwareList.equals(other.malwareList);
    }

    /**
     * Concatenates the four active buckets in a fixed order: downloaded, installed malware,
     * sideloaded, then out of compliance. Mitigation is not checked here, which relies on
     * AppThreatClassifier adding only unmitigated threats.
     */
    public Collection<Threat> getActiveThreats() {
        info("getActiveThreats()");
        List<Threat> activeMalwareThreatList = new ArrayList<>();
        activeMalwareThreatList.addAll(getActiveDownloadedMalware());
        activeMalwareThreatList.addAll(getActiveInstalledMalware());
        activeMalwareThreatList.addAll(getActiveInstalledSideLoaded());
        activeMalwareThreatList.addAll(getActiveInstalledOoc());
        return activeMalwareThreatList;
    }

    /**
     * Narrows the active threats to one severity. Any severity other than IMPORTANT or CRITICAL
     * always yields an empty list.
     */
    public List<Threat> getActiveThreats(ThreatSeverity severity) {
        List<Threat> filteredList = new ArrayList<>();
        Collection<Threat> list = getActiveThreats();

        for (Threat threat : list) {
            if (threat.getThreatSeverity() == severity) {
                filteredList.add(threat);
            }
        }

        return filteredList;
    }

    /**
     * Returns one File per distinct malware path among unmitigated downloaded threats, in bucket
     * order. alreadyAddeds records each path taken so that repeats are skipped.
     */
    public List<File> getDownloadedMalware() {
        info("getDownloadedMalware():");

        List<File> downloadedMalware = new ArrayList<>();
        List<String> alreadyAddeds = new ArrayList<>();

        Iterator<Threat> iterator = this.downloadedMalware.iterator();
        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (!threat.isMitigated()) {
                info("\tthreat: " + threat.getMalwarePath());

                if (!alreadyAddeds.contains(threat.getMalwarePath())) {
                    info("\tAdding: " + threat.getMalwarePath());
                    alreadyAddeds.add(threat.getMalwarePath());
                    downloadedMalware.add(new File(threat.getMalwarePath()));
                } else {
                    info("\tAlready added this file.");
                }
            }
        }

        return downloadedMalware;
    }

    /**
     * Returns the distinct package names of unmitigated installed malware, in bucket order. The
     * contains check on the result list skips repeats.
     */
    public List<String> getInstalledMalware() {
        info("getInstalledMalware():");

        List<String> installedMalware = new ArrayList<>();
        Iterator<Threat> iterator = this.installedMalware.iterator();

        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (!threat.isMitigated()) {
                info("\tthreat: " + threat.getPackageName());

                if (!installedMalware.contains(threat.getPackageName())) {
                    installedMalware.add(threat.getPackageName());
                }
            }
        }

        return installedMalware;
    }

    /**
     * Same filtering and de-duplication as getInstalledMalware, applied to the sideloaded bucket.
     */
    public List<String> getInstalledSideLoaded() {
        info("getInstalledSideLoaded():");

        List<String> installedSideloaded = new ArrayList<>();
        Iterator<Threat> iterator = this.installedSideloaded.iterator();

        while (iterator.hasNext()) {
            Threat threat = iterator.next();
            if (!threat.isMitigated()) {
                info("\tthreat: " + threat.getPackageName());

                if (!installedSideloaded.contains(threat.getPackageName())) {
                    installedSideloaded.add(threat.getPackageName());
                }
            }
        }

        return installedSideloaded;
    }

    /**
     * Returns the map's live values view. Later addThreat calls show through it, and removing from
     * it removes from malwareList.
     */
    public Collection<Threat> getThreats() {
        return malwareList.values();
    }

    public boolean hasActiveCriticalThreat() {
        return hasActiveThreat(ThreatSeverity.CRITICAL);
    }

    /**
     * True when at least one active threat has the given severity. It builds the full filtered
     * list to decide.
     */
    public boolean hasActiveThreat(ThreatSeverity severity) {
        List<Threat> threats = getActiveThreats(severity);
        return threats.size() > 0;
    }
}
