// Stands in for libzcloud's local VPN engine behind com.prinevia.zdetection.service.ZVpnService
// (the native library is not had): a Robolectric shadow, registered in
// src/test/resources/robolectric.properties. Its two natives keep the settings and the block and
// allow lists the app sends as JSON commands (VpnSettings.VpnCommand codes); it takes the tunnel
// (ShadowVpnBuilder's, found by the descriptor the app hands over) and forwards or blocks nothing.
package com.prinevia.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@Implements(className = "com.prinevia.zdetection.service.ZVpnService", isInAndroidSdk = false)
public class ShadowZVpnService extends ShadowVpnService {

    final Set<String> blacklist = new LinkedHashSet<>();
    final Set<String> whitelist = new LinkedHashSet<>();
    final Map<String, Object> settings = new LinkedHashMap<>();
    final Map<String, Boolean> phishingResults = new LinkedHashMap<>();
    boolean shutDown;
    int fd = -1;
    ShadowVpnBuilder.Tunnel tunnel;
    String filesDir;

    /** The tunnel the engine took, or null before the descriptor came or after shutdown. */
    public ShadowVpnBuilder.Tunnel tunnel() {
        return tunnel;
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
                case 14: phishingResults.put(cmd.optString("Url"), cmd.optBoolean("IsPhishing")); break; // PHISHING_CHECK_RESULT
                case 15: shutDown = true; fd = -1; tunnel = null; break;      // SHUTDOWN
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
        try {
            JSONArray list = new JSONArray(commands);
            for (int i = 0; i < list.length(); i++) runApiCommandbyJNI(list.get(i).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("commands are not a JSON array", e);
        }
    }
}
