package com.prinevia.zdetection.threats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import nl.qbusict.cupboard.QueryResultIterable;
import com.prinevia.InstanceHolder;
import com.prinevia.ZDetectionSQLOpenHelper;
import com.prinevia.cloud.ZDetection2;
import com.prinevia.logging.FileUtil;
import com.prinevia.logging.Logger;
import com.prinevia.logging.StatsStore;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.db.model.Threat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that read threats through the content provider and check whether app malware is
 * still present. Methods without a context parameter use ZDetection2.getAppContext().
 */
public class ThreatUtil {
    private static final String TAG = "ThreatUtil";

    /**
     * Only the database model Threat is deleted; any other api Threat is ignored without error.
     * The app-threats URI is notified whatever kind of threat was deleted.
     */
    public static void deleteThreat(Context context, com.prinevia.zdetection.api.v1.Threat threat) {
        if ((threat instanceof Threat)) {
            info("deleteThreat: "+threat.getHumanThreatName());
            ZDetectionSQLOpenHelper helper = new ZDetectionSQLOpenHelper(context);
            InstanceHolder.getInstance().withDatabase(helper.getWritableDatabase()).delete(threat);
            context.getContentResolver().notifyChange(ZDetectionProvider.getThreatAppsUri(context), null);
            // A close failure is only logged, because the delete has already been done.
            try {
                helper.close();
            }catch(Exception e) {
                info("Exception closing DB: "+e);
            }
        }
    }

    /**
     * Gets a list of active threats for the given ThreatType
     * @param threatType the threat type
     * @return a list of active threats
     */
    public static List<Threat> getActiveThreats(ThreatType threatType) {
        // Mitigated threats are dropped here in memory, and each one kept is logged.
        List<Threat> threatList = getAllThreats(threatType);
        List<Threat> finalThreatList = new ArrayList<>();

        for (Threat threat: threatList) {
            if (!threat.isMitigated()) {
                printThreat(threat);
                finalThreatList.add(threat);
            }
        }
        return finalThreatList;
    }

    /**
     * Gets a list of active threats for all the given ThreatTypes
     * @param threatTypes the threat types
     * @return a list of active threats
     */
    public static List<Threat> getActiveThreats(List<ThreatType> threatTypes) {
        // Results are appended in the order of threatTypes. An empty list gives an empty result.
        List<Threat> finalList = new ArrayList<>();
        for (ThreatType currentType: threatTypes) {
            List<Threat> threatsForCurrentType = getActiveThreats(currentType);
            finalList.addAll(threatsForCurrentType);
        }
        return finalList;
    }

    /**
     * Gets all active threats
     * @return a list of active threats
     */
    public static List<Threat> getAllActiveThreats() {
        List<Threat> allActiveThreats = new ArrayList<>();
        List<Threat> allThreats = getAllThreats();
        for (Threat threat: allThreats) {
            if (!threat.isMitigated()) {
                allActiveThreats.add(threat);
            }
        }
        return allActiveThreats;
    }

    /**
     * Gets all app threats
     * @return a list of app threats
     */
    public static List<Threat> getAllAppThreats() {
        return InstanceHolder.getInstance().
                withContext(ZDetection2.getAppContext()).
                query(ZDetectionProvider.getThreatAppsUri(ZDetection2.getAppContext()), Threat.class).
                list();
    }

    /**
     * Gets all mitigated threats
     * @return a list of mitigated threats
     */
    public static List<Threat> getAllMitigatedThreats() {
        List<Threat> allMitigatedThreats = new ArrayList<>();
        List<Threat> allThreats = getAllThreats();
        for (Threat threat: allThreats) {
            if (threat.isMitigated()) {
                allMitigatedThreats.add(threat);
            }
        }
        return allMitigatedThreats;
    }

    /**
     * Gets all network threats
     * @return a list of network threats
     */
    public static List<Threat> getAllNetworkThreats() {
        return InstanceHolder.getInstance().
                withContext(ZDetection2.getAppContext()).
                query(ZDetectionProvider.getThreatNetworkUri(ZDetection2.getAppContext()), Threat.class).
                list();
    }

    /**
     * Gets all the threats
     * @return a list of all current threats
     */
    public static List<Threat> getAllThreats() {
        return InstanceHolder.getInstance().
                withContext(ZDetection2.getAppContext()).
                query(ZDetectionProvider.getThreatsUri(ZDetection2.getAppContext()), Threat.class).
                list();
    }

    /**
     * Gets a list of threats for the given cursor
     * @param cursor the cursor
     * @return a list of threats
     */
    public static List<Threat> getAllThreats(Cursor cursor) {
        return InstanceHolder.getInstance().withCursor(cursor).list(Threat.class);
    }

    /**
     * Gets a list of threats for the given ThreatType
     * @param threatType the threat type
     * @return a list of threats
     */
    public static List<Threat> getAllThreats(ThreatType threatType) {
        // The type filter is the integer value of the ThreatType, appended as a path segment of
        // the threat-type URI.
        return InstanceHolder.getInstance().
                withContext(ZDetection2.getAppContext()).
                query(ZDetectionProvider.getThreatTypeUri(ZDetection2.getAppContext()).
                   buildUpon().
                   appendPath(Integer.toString(threatType.getValue())).
                   build(),
                  Threat.class).
                list();
    }


    /**
     * Get the current threat for the given cursor
     * @param cursor a cursor that should be on a row of a threat
     * @return a Threat instance for the current cursor position
     */
    public static Threat getCurrentThreat(Cursor cursor) {
        return InstanceHolder.getInstance().withCursor(cursor).get(Threat.class);
    }

    /**
     * Gets the last detected threat. It doesn't consider threat level or mitigated status.
     * @param context the context to use to make the query
     * @return the last detection or null if there are none stored in the database
     */
    public static Threat getLastThreat(Context context) {
        // The first row returned by the threats URI is taken as the last threat. The iterator is
        // closed before returning.
        QueryResultIterable<Threat> it = InstanceHolder.getInstance().
                                           withContext(context).
                                           query(ZDetectionProvider.getThreatsUri(context), Threat.class).query();
        Threat result = it.get();
        it.close();
        return result;
    }


    /**
     * Get the latest (active, unmitigated, and still installed or downloaded) app or sideloaded app threat
     * for the given package name and path.
     * @param packageName the package name
     * @param path the path
     * @param zThreatType the zThreatType of threat to query for
     * @return a Threat or null if one is not found for the given params
     */
    public static Threat getLatestAppThreat(String packageName, String path,
                                            ThreatType zThreatType) {

        info("getLatestAppThreat("+packageName+","+path+","+zThreatType+")");
        Threat latestThreat = null;

        // Keeps the newest threat per package name. A later threat with an equal attack time does
        // not replace the one already stored.
        Map<String, Threat> packageToLastThreatMap = new HashMap<>();

        List<ThreatType> filterThreatTypes = Arrays.asList(ThreatType.APK_SUSPECTED, ThreatType.SIDELOADED_APP);
        List<Threat> activeAppThreats = getActiveThreats(filterThreatTypes);
        for(Threat threat: activeAppThreats) {
            info("\tThreat: "+threat.getThreatType()+" package="+threat.getPackageName()+" path="+threat.getMalwarePath());
            if (threat.getThreatType() == zThreatType) {
                // An empty or null path matches any malware path. Otherwise the paths must be
                // equal.
                if (TextUtils.isEmpty(path) || TextUtils.equals(path, threat.getMalwarePath())) {
                    if (!threat.isMitigated()) {
                        boolean appInstalled = isInstalledMalware(threat);
                        boolean appFileExists = isDownloadedMalware(threat);

                        info("\tInstalled: "+appInstalled);
                        info("\tDownloaded: "+appFileExists);

                        // A threat counts only while its app is still installed or its file still
                        // exists on disk.
                        if (appInstalled || appFileExists) {
                            Threat lastStoredThreat = packageToLastThreatMap.get(threat.getPackageName());
                            if (lastStoredThreat == null || threat.getAttackTime() > lastStoredThreat.getAttackTime()) {
                                packageToLastThreatMap.put(threat.getPackageName(), threat);
                            }
                        }
                    }
                }
                else {
                   info("\tPaths are not equal...");
                }
            }
        }

        // Threats of other packages are collected but only this package's entry is returned. Null
        // when none qualify.
        latestThreat = packageToLastThreatMap.get(packageName);
        return latestThreat;
    }

    /**
     * Get a Threat with the given UUID
     * @param context the context
     * @param threatUUID the UUID of the Threat
     * @return the Threat or null
     */
    public static Threat getThreat(Context context, String threatUUID) {
        // Looks the threat up by the "uuid" path segment followed by threatUUID.
        return InstanceHolder.getInstance().
                           withContext(context).
                           get(ZDetectionProvider.getThreatsUri(context).
                             buildUpon().
                             appendPath("uuid").
                             appendPath(threatUUID).build(),
                             Threat.class);
    }

    private static void info(String msg, Object... args) {
        Logger.logInfo(TAG+": "+msg, args);
    }

    /**
     * True only when the malware path passes FileUtil.isValidPath and a file exists there. A null
     * threat gives false.
     */
    public static boolean isDownloadedMalware(Threat threat) {
        boolean result = false;
        if (threat != null && FileUtil.isValidPath(threat.getMalwarePath())) {
            File file = new File(threat.getMalwarePath());
            result = file.exists();
        }
        return result;
    }

    /**
     * Determine if a given app malware is currently installed.
     * @param threat the Threat to check for
     * @return true - the malware is installed
     *         false - the malware is not installed
     */
    public static boolean isInstalledMalware(Threat threat) {
        boolean result = false;
        // Only the two app threat types are checked. Every other type reports not installed.
        if (threat != null && (threat.getThreatType() == ThreatType.APK_SUSPECTED || threat.getThreatType() == ThreatType.SIDELOADED_APP)) {
            try {
                PackageManager pm = ZDetection2.getAppContext().getPackageManager();
                // Flags 0 requests no extra package data. A missing package throws
                // NameNotFoundException, which is mapped to false.
                ApplicationInfo ai = pm.getApplicationInfo(threat.getPackageName(), 0);
                result = (ai != null);
            }
            catch (PackageManager.NameNotFoundException e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Logs the threat's fields; a null threat is ignored.
     */
    private static void printThreat(Threat threat) {
        if (threat != null) {
            info("  * ================================================");
            info("  * Name:\t\t"+threat.getMalwareName());
            info("  * ThreatType:\t\t"+threat.getThreatType());
            info("  * isMitigated:\t"+threat.isMitigated());
            info("  * Package:\t\t"+threat.getPackageName());
            info("  * Malware Path:\t"+threat.getMalwarePath());
            info("  * Source:\t\t"+threat.getMalwareSource());
            info("  * Locally Detected:\t"+threat.getDetectedLocally());
            info("  * Attack Time:\t"+ StatsStore.formatDate(ZDetection2.getAppContext(), threat.getAttackTime()));
        }
    }

    public static void printThreatsInstalled() {
        info("printThreatsInstalled()");
        ThreatUtil.printThreatsInstalled(getAllAppThreats());
    }

    /**
     * Only non-null entries are printed and counted.
     */
    private static void printThreatsInstalled(List<Threat> threatsInstalled) {
        info("  ***************************************************");
        info("  * printThreatsInstalled()");
        int threatCount = 0;
        for (Threat threat: threatsInstalled) {
            if (threat != null) {
                ThreatUtil.printThreat(threat);
                threatCount++;
            }
        }
        info("  * Threats in log:\t"+threatCount);
        info("  ***************************************************");
    }
}
