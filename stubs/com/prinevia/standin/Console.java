// Stands in for the management console (a server that commands devices; not rebuilt), reached only
// through the native stand-ins ShadowZcloud and ShadowZips. It accepts or refuses logins by what its
// settings file holds (console.properties on the test class path, or the file the system property
// console.settings names; re-read on each use, so a run can change it), sends its policy, app
// settings and cloud URLs as protocol bytes through Zcloud.cloudCommand / Zcloud.runnerEvent on the
// engine's own thread, lets a run queue any other console command, and keeps what the app sends
// (in memory, and as lines in target/console/received.log, or under the directory console.dir names).
package com.prinevia.standin;

import com.google.protobuf.MessageLite;
import com.prinevia.ProtoZcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Console {

    private Console() {}

    private static final Map<String, String> overrides = new ConcurrentHashMap<>();
    private static final List<ProtoZcloud.NotificationEnvelope> events = new CopyOnWriteArrayList<>();
    private static final List<ProtoZcloud.ZCloudCommand> commands = new CopyOnWriteArrayList<>();
    private static final AtomicInteger commandIds = new AtomicInteger();
    private static final AtomicInteger pending = new AtomicInteger();
    /** The engine's thread: everything the native side hands to the app arrives on it. */
    private static final ExecutorService engine = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "zcloud-engine");
        t.setDaemon(true);
        return t;
    });
    private static volatile String sessionToken;
    /** The responses the last threat-response policy sent gave each threat type. */
    private static final Map<ZipsZcloud.threat_type, List<ZipsZcloud.response_type>> sentResponses = new ConcurrentHashMap<>();

    // Settings.

    static Properties settings() {
        Properties p = new Properties();
        String path = System.getProperty("console.settings");
        try (InputStream in = path != null ? new FileInputStream(path) : Console.class.getResourceAsStream("/console.properties")) {
            if (in != null) p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        p.putAll(overrides);
        return p;
    }

    public static String setting(String key, String fallback) {
        return settings().getProperty(key, fallback).trim();
    }

    /** Changes one setting for this run (until reset). */
    public static void set(String key, String value) {
        overrides.put(key, value);
    }

    private static List<String> list(String key) {
        String v = setting(key, "");
        return v.isEmpty() ? Collections.emptyList() : Arrays.asList(v.split("\\s*,\\s*"));
    }

    static boolean listed(String key, String value) {
        return !value.isEmpty() && entry(key, value) != null;
    }

    /** What the list's entry for value carries after a '|' ("" when nothing), or null when value is not listed. */
    static String entry(String key, String value) {
        for (String entry : list(key)) {
            String[] f = entry.split("\\|", 2);
            if (f[0].equals(value)) return f.length > 1 ? f[1] : "";
        }
        return null;
    }

    private static File dir() {
        File d = new File(System.getProperty("console.dir", "target/console"));
        d.mkdirs();
        return d;
    }

    // Logins, answered in the native return codes: a token, "-1" refused, "-2" unreachable,
    // "-3" expired, "-4" over the licence limit.

    static String login(String kind, String... creds) {
        if (!Boolean.parseBoolean(setting("online", "true"))) return "-2";
        // a token login is judged by its token: one this console issued (to a device of a tenant it served)
        if (kind.equals("token")) return issuedToken(creds[0]) ? open(creds[0]) : "-1";
        String tenant = ShadowZcloud.value("tenant");
        if (!tenant.isEmpty() && !listed("tenants", tenant)) return "-1";
        String id;
        String known;
        switch (kind) {
            case "user":
                if (creds[0].isEmpty() && creds[1].isEmpty()) {
                    // the device's own login: its tenant vouches for it
                    return tenant.isEmpty() ? "-1" : open(issue());
                }
                id = creds[0] + ":" + creds[1];
                known = "users";
                break;
            case "activation": id = creds[0]; known = "activation.ids"; break;
            case "licence": return "-1"; // licences are the vendor's to issue: this console knows none
            case "good": id = creds[0]; known = "good.tokens"; break;
            case "intune": id = creds[0]; known = "intune.users"; break;
            case "iam": id = creds[3]; known = "iam.users"; break;
            default: return "-1";
        }
        if (id == null) return "-1";
        if (listed("expired", id)) return "-3";
        if (listed("blocked", id)) return "-4";
        // an iam login also passes with an id token the sign-in stand-in issued for this e-mail
        return listed(known, id) || kind.equals("iam") && LocalServices.signedFor(creds[2], id) ? open(issue()) : "-1";
    }

    private static String open(String token) {
        sessionToken = token;
        return token;
    }

    private static String issue() {
        String token = "console-" + UUID.randomUUID();
        append("tokens", token);
        return token;
    }

    static boolean issuedToken(String token) {
        return issued().contains(token);
    }

    /**
     * The local HTTPS services when the settings want them (http.standins=true), started on first
     * use; their certificate and key pin are what the native side hands the app to trust.
     */
    static LocalServices localServices() {
        if (!Boolean.parseBoolean(setting("http.standins", "false"))) return null;
        LocalServices services = LocalServices.start();
        ShadowZcloud.values.put("certs", services.certificatePem());
        ShadowZcloud.values.put("pins", "127.0.0.1\n" + services.publicKeyPin());
        return services;
    }

    private static List<String> issued() {
        File f = new File(dir(), "tokens");
        try {
            return f.exists() ? Files.readAllLines(f.toPath()) : Collections.emptyList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The app logged out: its session token is no longer good. */
    static void loggedOut(String tenant, String deviceId) {
        List<String> tokens = new ArrayList<>(issued());
        tokens.remove(sessionToken);
        try {
            Files.write(new File(dir(), "tokens").toPath(), tokens);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sessionToken = null;
    }

    /** What the console sends a device that has just logged in (a phishing policy only when phishing.policy names one). */
    static void afterLogin() {
        sendPolicy(false);
        send(ZipsZcloud.zips_command_names.COMMAND_UPDATE_APP_SETTINGS, ZipsZcloud.zIPSCommand.newBuilder()
                .setUpdateAppSettings(ZipsZcloud.zCommandUpdateAppSettings.newBuilder()
                        .setDetectionEngineState(Boolean.parseBoolean(setting("app.detection", "true")))
                        .setDangerzoneEnabled(Boolean.parseBoolean(setting("app.dangerzone", "false")))
                        .setCogitoEnabled(Boolean.parseBoolean(setting("app.cogito", "false")))
                        .setCogitoThreshold(Float.parseFloat(setting("app.cogito.threshold", "0.5"))))
                .build());
        ZipsInternal.zEventUpdateCloudUrls.Builder urls = ZipsInternal.zEventUpdateCloudUrls.newBuilder()
                .setDangerzoneEnabled(Boolean.parseBoolean(setting("app.dangerzone", "false")));
        LocalServices services = localServices();
        if (services != null) {
            urls.setDangerZoneUrl(services.url("/dangerzone/")).setMalwareFilterScanUrl(services.url("/filter"));
        }
        postInternal(ZipsInternal.zips_event_names.EVENT_UPDATE_CLOUD_URLS, ZipsInternal.zIPSEvent.newBuilder()
                .setActionUpdateCloudUrls(urls).build());
        List<String> phishing = list("phishing.policy");
        if (!phishing.isEmpty()) {
            send(ZipsZcloud.zips_command_names.COMMAND_UPDATE_PHISHING_POLICY, ZipsZcloud.zIPSCommand.newBuilder()
                    .setUpdatePhishingPolicy(ZipsZcloud.UpdatePhishingPolicy.newBuilder()
                            .setLocalVpn(phishing.contains("local_vpn")).setUrlSharing(phishing.contains("url_sharing"))
                            .setAllowEndUserControl(phishing.contains("allow_end_user_control"))
                            .setRemoteContentInspection(phishing.contains("remote_content_inspection"))).build());
        }
    }

    static void sendPolicy() {
        sendPolicy(true);
    }

    /**
     * The threat-response policy: collection on for the types in trm.collect ("*" for all), each
     * type's severity from trm.severity.TYPE (else trm.severity), responses from trm.responses.TYPE.
     */
    static void sendPolicy(boolean bundled) {
        ZipsZcloud.TRMUpdate.Builder trm = ZipsZcloud.TRMUpdate.newBuilder().setBundledTrm(bundled)
                .setCustomerInfo(ZipsZcloud.CustomerInfo.newBuilder().setName(setting("customer", "")));
        List<String> collect = list("trm.collect");
        for (ZipsZcloud.threat_type type : ZipsZcloud.threat_type.values()) {
            if (!collect.contains("*") && !collect.contains(type.name())) continue;
            trm.addThreatCollect(ZipsZcloud.ThreatCollect.newBuilder().setThreat(type).setCollect(true));
            trm.addThreatSeverity(ZipsZcloud.ThreatSeverity.newBuilder().setThreat(type).setSeverity(
                    ZipsZcloud.ThreatSeverity.Severity.valueOf(setting("trm.severity." + type.name(), setting("trm.severity", "IMPORTANT")))));
            List<String> responses = list("trm.responses." + type.name());
            if (!responses.isEmpty()) {
                ZipsZcloud.ThreatResponse.Builder r = ZipsZcloud.ThreatResponse.newBuilder().setThreat(type);
                for (String name : responses) r.addResponses(ZipsZcloud.response_type.valueOf(name));
                trm.addThreatResponses(r);
            }
        }
        for (String feature : list("trm.features")) trm.addSupportedFeatures(ZipsZcloud.SupportedFeatures.valueOf(feature));
        // a console that serves the malware filter has its apps looked up there
        if (Boolean.parseBoolean(setting("http.standins", "false"))) trm.addSupportedFeatures(ZipsZcloud.SupportedFeatures.MALWARE_FILTER_SCAN_SUPPORT);
        send(ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE, ZipsZcloud.zIPSCommand.newBuilder().setTrmUpdate(trm).build());
    }

    /** The responses the policy sent gives a threat type (none when it sent none). */
    static List<ZipsZcloud.response_type> responses(ZipsZcloud.threat_type type) {
        return sentResponses.getOrDefault(type, Collections.emptyList());
    }

    // Commands and events to the app: queued on the engine's thread.

    /** Queues a zIPS console command (lock, wipe, sinkhole settings, phishing policy, ...); a threat-response policy sets the responses of later reported attacks. */
    public static void send(ZipsZcloud.zips_command_names name, ZipsZcloud.zIPSCommand body) {
        if (name == ZipsZcloud.zips_command_names.COMMAND_SET_THREAT_RESPONSE) {
            sentResponses.clear();
            for (ZipsZcloud.ThreatResponse r : body.getTrmUpdate().getThreatResponsesList()) sentResponses.put(r.getThreat(), r.getResponsesList());
        }
        deliver(ProtoZcloud.ZCloudCommand.newBuilder().setHeader(ProtoZcloud.CommandPayload.newBuilder()
                .setCommandId("console-" + commandIds.incrementAndGet())
                .setCommandType(ProtoZcloud.CloudCommandType.ZIPS_COMMAND).setZipsCommand(name))
                .setZipsCmd(body).build());
    }

    /** Queues a session command (logout, login response, subscription state, error, ...). */
    public static void sendGeneric(ProtoZcloud.CommandType type, ProtoZcloud.CommandMessage body) {
        deliver(ProtoZcloud.ZCloudCommand.newBuilder().setHeader(ProtoZcloud.CommandPayload.newBuilder()
                .setCommandId("console-" + commandIds.incrementAndGet())
                .setCommandType(ProtoZcloud.CloudCommandType.GENERIC_COMMAND).setGenericType(type))
                .setGeneralCmd(body).build());
    }

    /** Whitelists an access point (ssid, bssid or "*", threat type number or "*") and tells the app. */
    public static void whitelistAccessPoint(String ssid, String bssid, String threatType) {
        String entries = setting("ap.whitelist", "");
        set("ap.whitelist", (entries.isEmpty() ? "" : entries + ",") + ssid + "|" + bssid + "|" + threatType);
        send(ZipsZcloud.zips_command_names.COMMAND_WHITELIST_ACCESS_POINTS, ZipsZcloud.zIPSCommand.getDefaultInstance());
    }

    static boolean accessPointWhitelisted(String bssid, String ssid, int threatType) {
        for (String entry : list("ap.whitelist")) {
            String[] f = entry.split("\\|", -1);
            if (f.length == 3 && f[0].equals(ssid) && (f[1].equals("*") || f[1].equalsIgnoreCase(bssid))
                    && (f[2].equals("*") || f[2].equals(String.valueOf(threatType)))) return true;
        }
        return false;
    }

    private static void deliver(ProtoZcloud.ZCloudCommand command) {
        onEngine("cloudCommand", command);
    }

    /** An event the engine raises inside the app (report attack, cloud URLs, tampering check, ...). */
    public static void postInternal(ZipsInternal.zips_event_names name, ZipsInternal.zIPSEvent event) {
        onEngine("runnerEvent", ProtoZcloud.NotificationEnvelope.newBuilder()
                .setEvent(ProtoZcloud.EventMessage.newBuilder()
                        .setCategory(ProtoZcloud.EventCategory.ZIPS_INTERNAL_EVENT).setZipsInternalEventName(name))
                .setZipsInternalEvent(event).build());
    }

    /** Calls Zcloud's Java entry point by name with the message's bytes, as the native code does through JNI. */
    private static void onEngine(String entryPoint, MessageLite message) {
        byte[] bytes = message.toByteArray();
        onEngine(() -> {
            try {
                Class.forName("com.prinevia.zips.Zcloud").getMethod(entryPoint, byte[].class).invoke(null, (Object) bytes);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Zcloud." + entryPoint, e);
            }
        });
    }

    /** The engine's own work (its checks), queued on its thread after what is queued already. */
    static void onEngine(Runnable work) {
        pending.incrementAndGet();
        engine.execute(() -> {
            try {
                work.run();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** Waits until the engine has handed the app everything queued so far (and what that queued). */
    public static void awaitIdle() throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        while (pending.get() > 0) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("engine still busy");
            Thread.sleep(10);
        }
    }

    // What the app sent.

    static void received(ProtoZcloud.NotificationEnvelope event) {
        events.add(event);
        append("received.log", "event " + event.getEvent().getCategory() + " " + event.toString().replace('\n', ' '));
    }

    static void received(ProtoZcloud.ZCloudCommand command) {
        commands.add(command);
        append("received.log", "command " + command.getHeader().getCommandType() + " " + command.toString().replace('\n', ' '));
    }

    /** Events the app sent: threat detections and mitigations, command results, push tokens. */
    public static List<ProtoZcloud.NotificationEnvelope> events() {
        return Collections.unmodifiableList(events);
    }

    /** Commands the app sent: installed-app lists, its settings, the commands URL. */
    public static List<ProtoZcloud.ZCloudCommand> commands() {
        return Collections.unmodifiableList(commands);
    }

    // Phishing databases the console serves: plain entries in the settings, handed out as the
    // hex lines of the downloaded lists (SHA-256 for the black- and whitelist, its first 4 bytes
    // for safe browsing).

    static int phishingRevision() {
        return Integer.parseInt(setting("phishing.revision", "0"));
    }

    static String phishingList(String key) {
        StringBuilder sb = new StringBuilder();
        for (String entry : list(key)) {
            String hex = ShadowZips.hex(sha256(entry));
            sb.append(key.endsWith("safebrowsing") ? hex.substring(0, 8) : hex).append('\n');
        }
        return sb.toString();
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void append(String file, String line) {
        try {
            Files.write(new File(dir(), file).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void reset() {
        try {
            awaitIdle();
        } catch (InterruptedException | IllegalStateException e) {
            // what is still running finishes into the next run's records
        }
        overrides.clear();
        events.clear();
        commands.clear();
        sessionToken = null;
        sentResponses.clear();
        LocalServices.stop();
    }
}
