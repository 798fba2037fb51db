/*
 * Describes one sign-in method from the locator service: a type string, a display name and a map
 * of string parameters that LocatorResponse fills in while parsing.
 */
package com.prinevia.zips.locator;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class LocatorAuthMethod {
    private HashMap<String, String> params = new HashMap<>();
    private String name;
    private String type;

    LocatorAuthMethod(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public AuthType getAuthType() {
        return AuthType.parse(type);
    }

    /**
     * Returns null for any key never put, e.g. every key on the fallback method from
     * LocatorResponse.getPrimaryAuthMethod.
     */
    public String getParam(String name) {
        return params.get(name);
    }

    void putParam(String name, String value) {
        params.put(name, value);
    }

    @Override
    public String toString() {
        String string = "LocatorAuthMethod: name=" + name + " type=" + type;
        for(Map.Entry<String, String> entry : params.entrySet()) {
            // The client secret is left out of the log text; the other parameters follow HashMap
            // iteration order, which is not fixed.
            if ("clientSecret".equals(entry.getKey())) {
                continue;
            }
            string += " " + entry.getKey() + "/" + entry.getValue();
        }
        return string;
    }

    public enum AuthType {
        PING_IDENTITY, OKTA_IDENTITY, USER_PASS;

        @Override
        public String toString() {
            return this == PING_IDENTITY ? "PING_IDENTITY" :
                   this == OKTA_IDENTITY ? "OKTA_IDENTITY" : "USER_PASS";
        }

        public static AuthType parse(String type) {
            // Matching is exact and case-sensitive, and null or any unrecognised text falls back
            // to USER_PASS, e.g. "okta_identity" parses as USER_PASS.
            return TextUtils.equals(type, "PING_IDENTITY") ? PING_IDENTITY :
                   TextUtils.equals(type, "OKTA_IDENTITY") ? OKTA_IDENTITY : USER_PASS;
        }
    }
}
