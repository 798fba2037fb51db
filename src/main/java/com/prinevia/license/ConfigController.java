package com.prinevia.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Set;

/**
 * The licence and configuration the app runs with, all static.
 *
 * <p>A licence is a JWT handed out by the console (activation link, QR code or the app's own
 * label). Its claims carry the acceptor, tenant, ids, entitlements and features, and "exp" (seconds)
 * ends it: a licence that has no end, can't be read or has ended is refused, never stored and never
 * valid. Its signature must be the vendor's; this build holds no vendor key, so no signature can be
 * verified and every licence is refused. An accepted licence would be kept in private storage, so a
 * later start loads it again.
 *
 * <p>A config file, config.json or zdetection_config.json in the files dir, carries the same keys
 * and the "username", "password" and "activationId" of a config-file login.
 */
public final class ConfigController {

    private static final String[] CONFIG_FILES = {"config.json", "zdetection_config.json"};
    private static final String PREFS = "license";
    private static final String SAVED_LICENSE = "jwt";

    public static String acceptor;
    public static String deviceId;
    public static String mdmId;
    public static String entitlements;
    /** "yyyy/MM/dd HH:mm" UTC: a login before then no longer counts. */
    public static String ignoreLoginBefore;
    public static int appId;
    public static String username;
    public static String password;
    public static String activationId;

    private static String tenantId;
    private static String jwt;
    private static long expiresAt;
    private static boolean licenseChanged;
    private static final Set<FeatureFlag> features = EnumSet.noneOf(FeatureFlag.class);
    /** The vendor's key that signs licences: not had in this build. */
    private static final java.security.PublicKey VENDOR_KEY = null;

    private ConfigController() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Reads the config file, then the saved licence if none is loaded. */
    public static synchronized void initConfig(Context context) {
        for (String name : CONFIG_FILES) {
            File file = new File(context.getFilesDir(), name);
            if (file.exists()) {
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    byte[] bytes = new byte[(int) file.length()];
                    in.readFully(bytes);
                    readClaims(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    Logger.logErrorException("ConfigController: can't read " + name, e);
                }
            }
        }
        if (jwt == null) {
            loadSavedLicense(context);
        }
    }

    private static void readClaims(JSONObject claims) {
        acceptor = claims.optString("acceptor", acceptor);
        tenantId = claims.optString("tenantId", tenantId);
        deviceId = claims.optString("deviceId", deviceId);
        mdmId = claims.optString("mdmId", mdmId);
        entitlements = claims.optString("entitlements", entitlements);
        ignoreLoginBefore = claims.optString("ignore_login_before", ignoreLoginBefore);
        appId = claims.optInt("appId", appId);
        username = claims.optString("username", username);
        password = claims.optString("password", password);
        activationId = claims.optString("activationId", activationId);
        JSONArray names = claims.optJSONArray("features");
        for (int i = 0; names != null && i < names.length(); i++) {
            try {
                features.add(FeatureFlag.valueOf(names.optString(i)));
            } catch (IllegalArgumentException unknown) {
                Logger.logWarning("ConfigController: unknown feature", "name", names.optString(i));
            }
        }
    }

    /** Loads a licence: its claims are read only if it passes. Throws LicenseException if refused. */
    private static void load(String text) {
        String[] parts = text.split("\\.");
        if (parts.length != 3) {
            throw new LicenseException("License is not a JWT");
        }
        JSONObject claims;
        try {
            claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            throw new LicenseException("License can't be read: " + e.getMessage());
        }
        long end = claims.optLong("exp", 0) * 1000;
        if (end <= 0) {
            throw new LicenseException("License has no expiry");
        }
        if (end <= System.currentTimeMillis()) {
            throw new LicenseException("License expired");
        }
        if (VENDOR_KEY == null) {
            throw new LicenseException("License signature can't be verified");
        }
        readClaims(claims);
        jwt = text;
        expiresAt = end;
    }

    /**
     * Replaces the licence in memory. An empty one only drops the current licence.
     *
     * @return true if the licence was accepted, false if it was empty
     * @throws LicenseException if it is refused; no licence is then loaded
     */
    public static synchronized boolean loadLicenseKey(byte[] license, boolean fromPilot) {
        String previous = jwt;
        jwt = null;
        expiresAt = 0;
        String text = license == null ? "" : new String(license, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return false;
        }
        load(text);
        licenseChanged |= !text.equals(previous);
        return true;
    }

    /** As loadLicenseKey, and keeps the outcome in private storage (a refused licence removes it). */
    public static synchronized boolean setLicenseKey(Context context, byte[] license) {
        try {
            return loadLicenseKey(license, false);
        } finally {
            prefs(context).edit().putString(SAVED_LICENSE, jwt).commit();
        }
    }

    /** Loads the stored licence; false when there is none or it is refused now (e.g. ended). */
    public static synchronized boolean loadSavedLicense(Context context) {
        String saved = getSavedLicense(context);
        if (saved.isEmpty()) {
            return false;
        }
        try {
            load(saved);
            return true;
        } catch (LicenseException e) {
            Logger.logWarning("ConfigController: saved license refused: " + e.getMessage());
            return false;
        }
    }

    public static String getSavedLicense(Context context) {
        return prefs(context).getString(SAVED_LICENSE, "");
    }

    /** Forgets the licence and config, in memory and in storage. */
    public static synchronized void clear(Context context) {
        acceptor = deviceId = mdmId = entitlements = ignoreLoginBefore = null;
        username = password = activationId = tenantId = jwt = null;
        appId = 0;
        expiresAt = 0;
        licenseChanged = false;
        features.clear();
        prefs(context).edit().remove(SAVED_LICENSE).commit();
    }

    /** A licence is loaded and has not ended. */
    public static synchronized boolean isLicenseValid() {
        return jwt != null && System.currentTimeMillis() < expiresAt;
    }

    /** A licence is loaded, whether or not it has ended since. */
    public static synchronized boolean hasLicenseKey() {
        return jwt != null;
    }

    /** Another licence was loaded in this run, so a token got with the old one is not reused. */
    public static synchronized boolean isLicenseChanged() {
        return licenseChanged;
    }

    /** The config holds a config-file login. */
    public static boolean hasLicense() {
        return !TextUtils.isEmpty(username) || !TextUtils.isEmpty(activationId);
    }

    /** The loaded licence, or null. */
    public static synchronized String getJwt() {
        return jwt;
    }

    public static synchronized boolean isFeatureEnabled(FeatureFlag flag) {
        return features.contains(flag);
    }

    public static String getAcceptor() {
        return acceptor;
    }

    public static void setAcceptor(String value) {
        acceptor = value;
    }

    public static void setDeviceId(String value) {
        deviceId = value;
    }

    public static void setMdmId(String value) {
        mdmId = value;
    }

    public static void setTenantId(String value) {
        tenantId = value;
    }

    public static String getTenantId(Context context) {
        return tenantId;
    }
}
