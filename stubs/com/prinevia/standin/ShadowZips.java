// Stands in for libzcloud's detection engine behind com.prinevia.zips.Zips (not had): a Robolectric
// shadow, registered in src/test/resources/robolectric.properties. It keeps the engine's running
// flag and entitlements, counts the checks it is given, looks files, signatures and access points
// up in the lists the console stand-in (Console) holds, and posts the tampering check event back
// to the app the way the engine does.
package com.prinevia.standin;

import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@Implements(className = "com.prinevia.zips.Zips", isInAndroidSdk = false)
public class ShadowZips {

    static volatile boolean running;
    static volatile String entitlements = "";
    /** The engine's last integrity check found root (and reported it). */
    static volatile boolean rooted;
    /** Each check the engine ran: {time, count}. */
    static final List<long[]> deviceChecks = new CopyOnWriteArrayList<>();
    static final List<long[]> networkChecks = new CopyOnWriteArrayList<>();
    static final List<long[]> appChecks = new CopyOnWriteArrayList<>();

    static void count(List<long[]> checks, long n) {
        checks.add(new long[]{System.currentTimeMillis(), n});
    }

    /** The checks of the last {@code days} days. */
    private static long counted(List<long[]> checks, int days) {
        long since = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        long sum = 0;
        for (long[] c : checks) if (c[0] >= since) sum += c[1];
        return sum;
    }

    static void reset() {
        running = false;
        entitlements = "";
        rooted = false;
        deviceChecks.clear();
        networkChecks.clear();
        appChecks.clear();
    }

    @Implementation
    protected static void startDetection() {
        running = true;
        Console.onEngine(ShadowZips::integrityCheck);
    }

    @Implementation protected static void stopDetection() { running = false; }
    @Implementation protected static int isDetectionRunning() { return running ? 1 : 0; }
    @Implementation protected static void setEntitlements(String psn) { entitlements = psn == null ? "" : psn; }

    @Implementation protected static long getDeviceCounter(int days) { return counted(deviceChecks, days); }
    @Implementation protected static long getNetworkCounter(int days) { return counted(networkChecks, days); }
    @Implementation protected static long getAppsCounter(int days) { return counted(appChecks, days); }
    @Implementation protected static void addScannedAppCount(int count) { count(appChecks, count); }

    /** Asked by the app: the engine runs its integrity check on its own thread. */
    @Implementation
    protected static void checkDeviceIntegrity(boolean evadeMode) {
        Console.onEngine(ShadowZips::integrityCheck);
    }

    /**
     * The engine's tampering check runs in the app (EVENT_CHECK_SYSTEM_TAMPERING); a rooted device is
     * reported once, to the console and the app, and mitigated when a later check finds no root.
     */
    private static void integrityCheck() {
        count(deviceChecks, 1);
        Console.postInternal(ZipsInternal.zips_event_names.EVENT_CHECK_SYSTEM_TAMPERING, ZipsInternal.zIPSEvent.getDefaultInstance());
        List<String> reasons = rootReasons();
        boolean wasRooted = rooted;
        rooted = !reasons.isEmpty();
        if (rooted && !wasRooted) {
            ShadowZcloud.detected(ZipsZcloud.zEventThreatDetected.newBuilder()
                    .setType(ZipsZcloud.threat_type.DEVICE_ROOTED)
                    .setJsonJailbreakReasons(new org.json.JSONArray(reasons).toString()).build());
        } else if (wasRooted && !rooted) {
            Console.postInternal(ZipsInternal.zips_event_names.EVENT_SEND_MITIGATE_THREAT, ZipsInternal.zIPSEvent.newBuilder()
                    .setActionSendMitigateThreat(ZipsInternal.zEventSendMitigateThreat.newBuilder()
                            .setThreatType(ZipsZcloud.threat_type.DEVICE_ROOTED.getNumber())).build());
        }
    }

    @Implementation
    protected static int isRootedOrJailbroken() {
        return rootReasons().isEmpty() ? 0 : 1;
    }

    /** su binaries on the usual paths, or a build signed with test keys. */
    private static List<String> rootReasons() {
        List<String> reasons = new ArrayList<>();
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/data/local/xbin/", "/data/local/bin/"}) {
            if (new File(dir + "su").exists()) reasons.add(dir + "su");
        }
        if (android.os.Build.TAGS != null && android.os.Build.TAGS.contains("test-keys")) reasons.add("test-keys");
        return reasons;
    }

    // Lists the console holds: file SHA-256s and signing-key hashes (hex).

    @Implementation
    protected static int isFileOnBlacklist(String path) {
        return Console.listed("files.blacklist", fileHash(path)) ? 1 : 0;
    }

    /**
     * The engine's scan of one APK: a file on the blacklist is answered with a suspected-APK detection naming the
     * family its entry gives (hash|family; the match is exact, so scored 1), a clean one with nothing.
     */
    @Implementation
    protected static byte[] scanApk(String path) {
        count(appChecks, 1);
        String family = Console.entry("files.blacklist", fileHash(path));
        if (family == null) return null;
        ZipsZcloud.zEventThreatDetected.Builder detection = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.APK_SUSPECTED).setAppFilehash(fileHash(path));
        if (!family.isEmpty()) {
            detection.addMalwareClassifications(ZipsZcloud.zEventThreatDetected.MalwareClassification.newBuilder().setFamily(family).setScore(1));
        }
        return detection.build().toByteArray();
    }

    @Implementation
    protected static int isFileOnWhitelist(String path) {
        return Console.listed("files.whitelist", fileHash(path)) ? 1 : 0;
    }

    @Implementation
    protected static int isSignatureOnWhitelist(byte[] keyHash, boolean checkVersion) {
        return Console.listed("signatures.whitelist", hex(keyHash)) ? 1 : 0;
    }

    /** Arguments by position as every caller passes them: bssid (or ""), ssid, threat type. */
    @Implementation
    protected static boolean isNetworkWhitelisted(String bssid, String ssid, int threatType) {
        return Console.accessPointWhitelisted(bssid, ssid, threatType);
    }

    /** The files whose hash is on the console's blacklist, by package; each counts as one app checked. */
    @Implementation
    protected static String[] runQuickScan(String[] packages, String[] apkPaths) {
        List<String> threats = new ArrayList<>();
        for (int i = 0; i < apkPaths.length; i++) {
            if (Console.listed("files.blacklist", fileHash(apkPaths[i]))) threats.add(packages[i]);
        }
        count(appChecks, apkPaths.length);
        return threats.toArray(new String[0]);
    }

    /** No local classifier model stands in, so no URL is classed phishing by it. */
    @Implementation
    protected static boolean runPhishingScan(String url) {
        return false;
    }

    /** 100 less 10 for each dangerous permission the APK asks for, never below 0. */
    @Implementation
    protected static int getPrivacyScoreApk(String path) {
        android.content.pm.PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        android.content.pm.PackageInfo info = pm.getPackageArchiveInfo(path, android.content.pm.PackageManager.GET_PERMISSIONS);
        int dangerous = 0;
        if (info != null && info.requestedPermissions != null) {
            for (String p : info.requestedPermissions) {
                try {
                    if ((pm.getPermissionInfo(p, 0).protectionLevel & android.content.pm.PermissionInfo.PROTECTION_MASK_BASE)
                            == android.content.pm.PermissionInfo.PROTECTION_DANGEROUS) dangerous++;
                } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
                    // a permission the device doesn't define weighs nothing
                }
            }
        }
        return Math.max(0, 100 - 10 * dangerous);
    }

    static String fileHash(String path) {
        if (path == null) return "";
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            return hex(md.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
