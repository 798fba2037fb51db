// Stands in for libzcloud's local VPN engine behind com.prinevia.zdetection.service.ZVpnService
// (the native library is not had): a Robolectric shadow, registered in
// src/test/resources/robolectric.properties. Its two natives keep the settings and the block and
// allow lists the app sends as JSON commands (VpnSettings.VpnCommand codes); it takes the tunnel
// (ShadowVpnBuilder's, found by the descriptor the app hands over). A run hands the filter a request
// as a browser's would pass the tunnel (request(url)); on the filter's own thread (no Looper) it is
// checked as the native filter does: a host on the allow list passes the sinkhole, one on the block
// list (a domain or its subdomain, an address in a range) or any with default block on is blocked
// and the app told (notifyBlacklisted); with phishing on, the app's own lookup decides
// (runPhishingCheck, answered by PHISHING_CHECK_RESULT), and a phishing URL is reported and alerted
// (reportPhishing, notifyPhishing). A blocked request gets the page the app wrote for the filter to
// serve in the site's place (phishing_intercept.html in the files directory it handed over).
package com.prinevia.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.prinevia.zdetection.service.ZVpnService;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(className = "com.prinevia.zdetection.service.ZVpnService", isInAndroidSdk = false)
public class ShadowZVpnService extends ShadowServiceBinding.SelfStop {

    // the app sends on its threads while the filter reads on its own
    final Set<String> blacklist = new CopyOnWriteArraySet<>();
    final Set<String> whitelist = new CopyOnWriteArraySet<>();
    final Map<String, Object> settings = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Phishing checks the filter asked the app for, by session key, until its result comes. */
    final Map<String, CompletableFuture<Boolean>> phishingChecks = new ConcurrentHashMap<>();
    boolean shutDown;
    int fd = -1;
    ShadowVpnBuilder.Tunnel tunnel;
    String filesDir;

    @RealObject
    ZVpnService vpn;

    /** The engine holding the tunnel: the native filter is one per process. */
    private static volatile ShadowZVpnService filter;
    private static final AtomicInteger sessions = new AtomicInteger();
    private static final ExecutorService filterThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "zvpn-filter");
        t.setDaemon(true);
        return t;
    });

    /** The filter's answer to a request: its verdict, and for a blocked request the page served in the site's place. */
    public static final class Answer {
        public final String verdict;
        /** The blocked page the app wrote (phishing_intercept.html in its files), as the browser receives it; null on PASS. */
        public final String page;

        Answer(String verdict, String page) {
            this.verdict = verdict;
            this.page = page;
        }
    }

    /**
     * Hands the filter a request for url, as a browser's request passes the tunnel. Its verdict:
     * SINKHOLE (blocked by the sinkhole), PHISHING (the app found it phishing and was told) or PASS;
     * a blocked request is answered with the app's blocked page.
     */
    public static Future<Answer> request(String url) {
        ShadowZVpnService engine = filter;
        if (engine == null) throw new IllegalStateException("no VPN tunnel is up");
        return filterThread.submit(() -> {
            String verdict = engine.check(url);
            return new Answer(verdict, verdict.equals("PASS") ? null
                    : new String(Files.readAllBytes(new File(engine.filesDir, "phishing_intercept.html").toPath()), StandardCharsets.UTF_8));
        });
    }

    private String check(String url) throws Exception {
        String host = URI.create(url).getHost();
        if (!listed(whitelist, host) && (listed(blacklist, host) || Boolean.TRUE.equals(settings.get("DefaultBlock")))) {
            vpn.notifyBlacklisted(listed(blacklist, host) ? host : "default");
            return "SINKHOLE";
        }
        if (!Boolean.TRUE.equals(settings.get("EnablePhishing"))) return "PASS";
        String session = "session-" + sessions.incrementAndGet();
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        phishingChecks.put(session, result);
        vpn.runPhishingCheck(session, url);
        if (!result.get(30, TimeUnit.SECONDS)) return "PASS";
        boolean allowContinue = !Boolean.TRUE.equals(settings.get("ActionBlock"));
        vpn.reportPhishing(session, url, allowContinue);
        vpn.notifyPhishing(session, url, allowContinue);
        return "PHISHING";
    }

    /** Whether the host is a listed domain or below one, or a numeric address in a listed ip/mask range. */
    private static boolean listed(Set<String> list, String host) throws UnknownHostException {
        for (String entry : list) {
            int slash = entry.indexOf('/');
            if (slash < 0 && (host.equalsIgnoreCase(entry) || host.toLowerCase().endsWith("." + entry.toLowerCase()))) return true;
            if (slash > 0 && host.matches("[0-9.]+") && entry.matches("[0-9./]+")) {
                String mask = entry.substring(slash + 1);
                long bits = mask.contains(".") ? ipv4(mask) : mask.isEmpty() ? 0xffffffffL : (0xffffffffL << (32 - Integer.parseInt(mask))) & 0xffffffffL;
                if ((ipv4(host) & bits) == (ipv4(entry.substring(0, slash)) & bits)) return true;
            }
        }
        return false;
    }

    private static long ipv4(String address) throws UnknownHostException {
        long value = 0;
        for (byte b : InetAddress.getByName(address).getAddress()) value = value << 8 | (b & 0xff);
        return value;
    }

    /** The tunnel the engine took, or null before the descriptor came or after shutdown. */
    public ShadowVpnBuilder.Tunnel tunnel() {
        return tunnel;
    }

    /** The engine holding the tunnel, or null while no tunnel is up. */
    public static ShadowZVpnService filter() {
        return filter;
    }

    /** The sinkhole's block list the app sent (ADD_BLACKLIST: domains, and address ranges as ip/mask). */
    public Set<String> blocklist() {
        return blacklist;
    }

    /** The settings the app sent (SETTINGS and SET_DEFAULT_BLOCK commands). */
    public Map<String, Object> settings() {
        return settings;
    }

    @Implementation
    protected String runApiCommandbyJNI(String apiCommand) {
        try {
            JSONObject cmd = new JSONObject(apiCommand);
            switch (cmd.getInt("Type")) {
                case 3: addAll(blacklist, cmd); break;                        // ADD_BLACKLIST
                case 4: addAll(whitelist, cmd); break;                        // ADD_WHITELIST
                case 6: settings.put("DefaultBlock", cmd.opt("DefaultBlock")); break; // SET_DEFAULT_BLOCK
                case 9: blacklist.clear(); whitelist.clear(); break;          // CLEAR_LISTS
                case 14:                                                      // PHISHING_CHECK_RESULT
                    CompletableFuture<Boolean> check = phishingChecks.remove(cmd.optString("SessionKey"));
                    if (check != null) check.complete(cmd.optBoolean("IsPhishing"));
                    break;
                case 15:                                                      // SHUTDOWN
                    shutDown = true; fd = -1; tunnel = null;
                    if (filter == this) filter = null;
                    break;
                case 16:                                                      // SETTINGS
                    for (java.util.Iterator<String> keys = cmd.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!key.equals("Type")) settings.put(key, cmd.get(key));
                    }
                    break;
                default: return new JSONObject().put("Result", "unknown command").toString();
            }
            return new JSONObject().put("Result", "ok").toString();
        } catch (JSONException e) {
            return "{\"Result\":\"bad command\"}";
        }
    }

    private static void addAll(Set<String> list, JSONObject cmd) throws JSONException {
        for (String key : new String[]{"Domains", "Ips"}) {
            JSONArray items = cmd.optJSONArray(key);
            for (int i = 0; items != null && i < items.length(); i++) {
                Object item = items.get(i);
                // domains are strings; address ranges are {"ip", "mask"}
                list.add(item instanceof JSONObject ? ((JSONObject) item).optString("ip") + "/" + ((JSONObject) item).optString("mask") : item.toString());
            }
        }
    }

    /** Takes the tun descriptor and applies the start-up commands; returns at once. */
    @Implementation
    protected void sendFDbyJNI(int fd, String filesDir, String commands) {
        this.fd = fd;
        this.tunnel = ShadowVpnBuilder.tunnel(fd);
        this.filesDir = filesDir;
        shutDown = false;
        filter = this;
        try {
            JSONArray list = new JSONArray(commands);
            for (int i = 0; i < list.length(); i++) runApiCommandbyJNI(list.get(i).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("commands are not a JSON array", e);
        }
    }
}
