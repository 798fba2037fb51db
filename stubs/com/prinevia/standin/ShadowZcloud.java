// Stands in for libzcloud, the native library behind com.prinevia.zips.Zcloud (not had): a
// Robolectric shadow, registered in src/test/resources/robolectric.properties, giving each native
// the program calls a plain body. It keeps what the app sets, hands logins to the console stand-in
// (Console) and answers in the native return codes, passes what the app sends to the console, and
// turns a reported detection into the engine's report-attack event, with the responses the console's
// policy gave its type, as the engine would.
// Zcloud's static block runs as written: Robolectric makes System.loadLibrary a no-op in the
// classes it instruments, and the block also makes the command and event dispatchers, which a
// shadow __staticInitializer__ would skip; its setApp(0) reaches the shadow below.
package com.prinevia.standin;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.ProtoZcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = "com.prinevia.zips.Zcloud", isInAndroidSdk = false)
public class ShadowZcloud {

    /** What the app set (tenant, acceptor, ids, paths, versions), by the setter's name. */
    static final Map<String, String> values = new ConcurrentHashMap<>();
    static volatile boolean sessionOpen;
    static volatile int phishingRevision;
    /** Detections queued for the app as reported attacks and not yet handled. */
    static final Set<ZipsZcloud.zEventThreatDetected> reporting = ConcurrentHashMap.newKeySet();

    static String value(String key) {
        String v = values.get(key);
        return v == null ? "" : v;
    }

    @Implementation protected static void setApp(int app) { values.put("app", String.valueOf(app)); }
    @Implementation protected static void setAgentType(int agent) { values.put("agentType", String.valueOf(agent)); }
    @Implementation protected static void setTenantId(String tenantId) { values.put("tenant", tenantId == null ? "" : tenantId); }
    @Implementation protected static void setUniqueDeviceId(String id) { values.put("deviceId", id == null ? "" : id); }
    @Implementation protected static void setUniqueMdmId(String id) { values.put("mdmId", id == null ? "" : id); }
    @Implementation protected static void setLocalPath(String path) { values.put("localPath", path); }
    @Implementation protected static void setVerboseLevel(int level) { values.put("verbose", String.valueOf(level)); }

    @Implementation
    protected static void setTrackingIds(String a, String b) {
        values.put("trackingId1", a == null ? "" : a);
        values.put("trackingId2", b == null ? "" : b);
    }

    @Implementation
    protected static void setVersion(String version, String major, String minor, String revision) {
        values.put("version", version + "/" + major + "/" + minor + "/" + revision);
    }

    @Implementation
    protected static void setSecureCommunicationChannel(String uri, String certPath) {
        values.put("acceptor", uri == null ? "" : uri);
        values.put("certPath", certPath);
    }

    /** The engine counts each network state it is told of as one network check. */
    @Implementation
    protected static void setConnectionState(int state, String ssid, String bssid) {
        values.put("connection", state + "/" + ssid + "/" + bssid);
        ShadowZips.count(ShadowZips.networkChecks, 1);
    }

    @Implementation
    protected static void init2(String sdcard, String config, String params) {
        values.put("sdcard", sdcard);
        values.put("initConfig", String.valueOf(config));
        values.put("initParams", String.valueOf(params));
    }

    /** The policy the engine starts with is the one the console gives. */
    @Implementation
    protected static void checkDefaultTRM() {
        Console.sendPolicy();
    }

    @Implementation protected static void init_context_no_safe(String dir) { values.put("scanContext", dir); }
    @Implementation protected static void destroy_context_no_safe() { values.remove("scanContext"); }

    @Implementation
    protected static void terminate() {
        sessionOpen = false;
    }

    @Implementation
    protected static void logout() {
        if (sessionOpen) Console.loggedOut(value("tenant"), value("deviceId"));
        sessionOpen = false;
    }

    /** Forgets the session and the pins and certificates kept for it. */
    @Implementation
    protected static void clearUserData() {
        sessionOpen = false;
        values.remove("certs");
        values.remove("pins");
        phishingRevision = 0;
        ShadowZips.rooted = false;
    }

    @Implementation protected static void notifyScreenOn() { values.put("screenOnAt", String.valueOf(System.currentTimeMillis())); }

    // Logins: the console answers; a token opens the session and brings the console's commands.

    @Implementation protected static String login(String user, String password) { return answer(Console.login("user", user, password)); }
    @Implementation protected static String login(String token) { return answer(Console.login("token", token)); }
    @Implementation protected static String loginWithActivationId(String id) { return answer(Console.login("activation", id)); }
    @Implementation protected static String loginWithJWT(String jwt) { return answer(Console.login("licence", jwt)); }
    @Implementation protected static String loginForGood(String token) { return answer(Console.login("good", token)); }
    @Implementation protected static String loginWithInTune(String user, String token) { return answer(Console.login("intune", user, token)); }

    @Implementation
    protected static String loginWithIam(String accessToken, String provider, String idToken, String email) {
        return answer(Console.login("iam", accessToken, provider, idToken, email));
    }

    private static String answer(String code) {
        if (code != null && !code.startsWith("-")) {
            sessionOpen = true;
            Console.afterLogin();
        }
        return code;
    }

    // App to console.

    @Implementation
    protected static void notifyCommand(byte[] data) {
        try {
            Console.received(ProtoZcloud.ZCloudCommand.parseFrom(data));
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("not a ZCloudCommand", e);
        }
    }

    /** A threat detection comes back to the app, off the caller's thread, as EVENT_REPORT_ATTACK. */
    @Implementation
    protected static void notifyEvent(byte[] data) {
        ProtoZcloud.NotificationEnvelope env;
        try {
            env = ProtoZcloud.NotificationEnvelope.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("not a NotificationEnvelope", e);
        }
        Console.received(env);
        if (env.getEvent().getCategory() == ProtoZcloud.EventCategory.ZIPS_EVENT
                && env.getEvent().getZipsEventName() == ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED) {
            reportAttack(env.getZipsEvent().getThreatDetected());
        }
    }

    /** A detection the engine made itself: sent to the console and reported to the app. */
    static void detected(ZipsZcloud.zEventThreatDetected detection) {
        Console.received(ProtoZcloud.NotificationEnvelope.newBuilder().setEvent(ProtoZcloud.EventMessage.newBuilder()
                .setCategory(ProtoZcloud.EventCategory.ZIPS_EVENT).setZipsEventName(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED))
                .setZipsEvent(ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(detection)).build());
        reportAttack(detection);
    }

    /** An equal detection already queued for the app, not yet handled there, is not reported again. */
    static void reportAttack(ZipsZcloud.zEventThreatDetected detection) {
        if (!reporting.add(detection)) return;
        Console.postInternal(ZipsInternal.zips_event_names.EVENT_REPORT_ATTACK, ZipsInternal.zIPSEvent.newBuilder()
                .setActionReportAttack(ZipsInternal.zEventReportAttack.newBuilder().setExternalThreat(detection)
                        .addAllResponses(Console.responses(detection.getType())))
                .build());
        Console.onEngine(() -> reporting.remove(detection));
    }

    // Certificates and pins the console handed over (Console keeps them here).

    @Implementation
    protected static String readCerts() {
        Console.localServices();
        return value("certs");
    }

    @Implementation
    protected static String[] readPublicKeyHashes() {
        Console.localServices();
        String pins = value("pins");
        return pins.isEmpty() ? new String[0] : pins.split("\t");
    }

    // Phishing databases: a newer revision at the console is written to the local path as the
    // downloaded hex lists the app's update handler converts.

    @Implementation
    protected static void updatePhishingDB() {
        int revision = Console.phishingRevision();
        if (revision <= phishingRevision || value("localPath").isEmpty()) return;
        phishingRevision = revision;
        String[][] lists = {{"sinsight.dat", "phishing.blacklist"}, {"sinsight2.dat", "phishing.whitelist"},
                {"sinsight3.dat", "phishing.safebrowsing"}};
        for (String[] list : lists) {
            String lines = Console.phishingList(list[1]);
            if (lines.isEmpty()) continue;
            File file = new File(value("localPath"), list[0]);
            try {
                Files.write(file.toPath(), lines.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("can't write " + file, e);
            }
            Console.postInternal(ZipsInternal.zips_event_names.EVENT_NOTIFY_PHISHING_UPDATED, ZipsInternal.zIPSEvent.newBuilder()
                    .setActionNotifyPhishingDBUpdate(ZipsInternal.zEventNotifyPhishingDBUpdate.newBuilder()
                            .setDbPath(file.getAbsolutePath()).setRevision(revision))
                    .build());
        }
    }

    @Implementation
    protected static String getPhishingDBRevisionNumber() {
        return String.valueOf(phishingRevision);
    }

    /** Vulnerable when the security patch level (yyyy-MM-dd) is older than the console's cut-off. */
    @Implementation
    protected static boolean isOSVulnerable(String secPatchLevel, String versionRelease) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return format.parse(secPatchLevel).before(format.parse(Console.setting("os.patch.cutoff", "2018-01-01")));
        } catch (ParseException e) {
            return true;
        }
    }

    @Resetter
    public static void reset() {
        values.clear();
        sessionOpen = false;
        phishingRevision = 0;
        reporting.clear();
        ShadowZips.reset();
        Console.reset();
    }
}
