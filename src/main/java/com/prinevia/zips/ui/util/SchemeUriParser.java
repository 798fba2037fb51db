/*
 * Reads a scheme URI, taken from an Intent's data or a raw string, and classifies it as an
 * activation, OAuth response or login URI. The Intent constructor also decodes the part after the
 * scheme into host and query, which feed isLoginUri() and getAcceptorUrl(). The String constructor
 * skips that step, so host and query stay empty for it. The token and MDM id come from the raw
 * URI's own query parameters, not from the decoded parts.
 */
package com.prinevia.zips.ui.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.prinevia.logging.Logger;

/**
 * Helper class meant to keep track of all the logic related to ZIPS URI Schemes.
 */
public class SchemeUriParser {
    private String uri = "";
    private String host = "";
    private String query = "";
    private Intent intent;

    public SchemeUriParser(Intent intent) {
        // A null intent or data string becomes an empty URI, so the checks below need no null
        // tests.
        this.uri = (intent != null && intent.getDataString() != null) ? intent.getDataString() : "";
        this.intent = intent;
        parseUri();
    }

    public SchemeUriParser(String uri) {
        // No decoding happens here, so for this instance isLoginUri() is false and
        // getAcceptorUrl() returns an empty string.
        this.uri = uri;
    }

    private String buildAcceptorUrl(String acceptorPrefix) {
        if (!TextUtils.isEmpty(acceptorPrefix)) {
            // Only ASCII letters, digits, '-' and '.' pass. A prefix such as "eu1" is placed into
            // the fixed acceptor host, while "eu1/x" yields an empty string.
            if (!isHostNamePrefix(acceptorPrefix)) {
                logDebug("\tAcceptor prefix is not a valid host name part.");
                return "";
            }
            return "https://" + acceptorPrefix + "-acceptor.vendor.example:443/srx";
        }

        return "";
    }

    private static boolean isHostNamePrefix(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            boolean allowed = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-' || c == '.';
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    private static void logDebug(String format, Object... objects) {
        Logger.logInfo("ZipsSchemeHelper: " + format, objects);
    }

    private void parseUri() {
        logDebug("initialize()");

        // Strips the "zips://" prefix, rotates the letters by 13, flips the digits and then
        // splits the result into host and query at the first '?'.
        if (!TextUtils.isEmpty(uri)) {
            try {
                String target = uri.startsWith("zips://") ? uri.substring(7) : uri;
                String rotatedTarget = TextRotator.rotateLetters(target, 13);
                String flippedTarget = TextRotator.flipDigits(rotatedTarget);

                if (!TextUtils.isEmpty(flippedTarget)) {
                    final String SEPARATOR = "\\?";
                    // A limit of 2 splits at the first '?' only, so a query that holds another '?'
                    // stays whole. Input without '?' leaves host and query empty.
                    String[] params = flippedTarget.split(SEPARATOR, 2);

                    if (params.length == 2) {
                        host = params[0];
                        query = params[1];
                    }
                    else {
                        logDebug("\tNot enough parameters in the URI.");
                    }
                }
            }
            catch (Exception ex) {
                // Any failure while decoding leaves host and query empty instead of propagating.
                logDebug("\tException: " + ex);
            }
        }

        logDebug("\tOriginal URI: " + uri);
        logDebug("\tisActivationUri=" + isActivationUri());
        logDebug("\tisOAuthResponseUri=" + isOAuthResponseUri());
        logDebug("\tisLoginUri=" + isLoginUri());
    }

    public String getAcceptorUrl() {
        return buildAcceptorUrl(query);
    }

    public String getToken() {
        if (isActivationUri()) {
            Uri schemeUri = Uri.parse(uri);
            return schemeUri.getQueryParameter("token");
        }

        return "";
    }

    public String getMdmId() {
        if (isActivationUri()) {
            Uri schemeUri = Uri.parse(uri);

            // The upper-case key wins; the lower-case one is tried only when the upper-case one is
            // missing or empty.
            String id = schemeUri.getQueryParameter("MDM_ID");
            if (TextUtils.isEmpty(id)) {
                id = schemeUri.getQueryParameter("mdm_id");
            }

            return TextUtils.isEmpty(id) ? "" : id;
        }

        return "";
    }

    public String getHost() {
        return host;
    }

    public boolean isActivationUri() {
        // Checked on the raw, undecoded URI.
        return uri.contains("activation?token=");
    }

    public boolean isLoginUri() {
        return !isActivationUri() && !isOAuthResponseUri() && uri.startsWith("zips://") && !TextUtils.isEmpty(query) && !TextUtils.isEmpty(host);
    }

    public boolean isOAuthResponseUri() {
        return uri.startsWith("zips://ping") || (intent != null && intent.getBooleanExtra("OPENID", false));
    }
}
