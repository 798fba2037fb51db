/*
 * Holds one user's OAuth data in memory and mirrors part of it to the private "ping_token"
 * SharedPreferences. Tokens, server address, client data, user name and expiration are written by
 * save and read by load; the PKCE pair and the state are kept only in memory, so they last only as
 * long as this object. Setters change memory only, so callers must call save to persist.
 */
package com.prinevia.zips.ping;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prinevia.logging.Logger;
import com.prinevia.zips.framework.FrameworkUtils;

public class PingSession {

    /**
     * Fields start as empty strings, not null, so the TextUtils emptiness checks work before any
     * load.
     */
    private String accessToken = "";
    private String refreshToken = "";
    private String idToken = "";
    private String pkceChallenge = "";
    private String pkceVerifier = "";
    private String state = "";
    private String baseUrl = "";
    private String userName = "";
    private String clientId = "";
    private String clientSecret = "";

    /**
     * Milliseconds since the epoch; the initial 0 makes a new session count as expired.
     */
    private long expiration = 0;

    PingSession() {
    }


    //
    // Logging interface
    //
    private void log(String text) {
        Logger.logInfo("PingSession(" + this.hashCode() + "): " + text);
    }

    // The PKCE verifier and the client secret are kept.
    void clear() {
        // Also empties the stored copy, because it ends with save().
        log("clear()");
        accessToken = "";
        refreshToken = "";
        idToken = "";
        pkceChallenge = "";
        state = "";
        baseUrl = "";
        userName = "";
        clientId = "";

        save();
    }

    void setExpiration(long expiration) {
        log("setExpiration: " + expiration);
        this.expiration = expiration;
    }

    void setAccessToken(String token) {
        log("setAccessToken: " + (TextUtils.isEmpty(token) ? "empty" : "set"));
        accessToken = token;
    }

    void setPkceChallenge(String challenge, String verifier) {
        log("setPkceChallenge: " + challenge);
        pkceVerifier = verifier;
        pkceChallenge = challenge;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Removes at most one slash: "base/" becomes "base", while "base//" becomes "base/". A null
     * url throws.
     */
    void setBaseUrl(String url) {
        //just making sure that base server has no trailing slash
        baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    void setClientId(String id) {
        clientId = id;
    }

    String getPkceVerifier() {
        return pkceVerifier;
    }

    void setClientSecret(String secret) {
        clientSecret = secret;
    }

    String getClientId() {
        return clientId;
    }

    void setIdToken(String token) {
        log("setIdToken: " + (TextUtils.isEmpty(token) ? "empty" : "set"));
        idToken = token;
    }

    String getClientSecret() {
        return clientSecret;
    }

    void setRefreshToken(String token) {
        log("setRefreshToken: " + (TextUtils.isEmpty(token) ? "empty" : "set"));
        refreshToken = token;
    }

    public String getIdToken() {
        return idToken;
    }

    public void setState(String state) {
        this.state = state;
    }

    String getPkceChallenge() {
        log("getPkceChallenge: " + pkceChallenge);
        return pkceChallenge;
    }

    void setUserName(String name) {
        userName = name;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    String getState() {
        return state;
    }

    public String getUserName() {
        return userName;
    }

    boolean hasRefreshToken() {
        return !TextUtils.isEmpty(refreshToken);
    }

    /**
     * Needs both access and id tokens; a refresh token alone does not count.
     */
    boolean isAuthenticated() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(idToken);
    }

    boolean isExpired() {
        log("isExpired: " + (System.currentTimeMillis() >= expiration));
        log("\texpiration: " + expiration);
        log("\tcurrent:" + System.currentTimeMillis());
        // Equal times count as expired: with expiration 5,000 ms and now 5,000 ms, this returns
        // true.
        return System.currentTimeMillis() >= expiration;
    }

    /**
     * Without a Context nothing is read and the fields keep their values; the return value only
     * reports whether access and refresh tokens are both present.
     */
    boolean load() {
        log("load()");
        Context context = FrameworkUtils.getContext();

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("ping_token", Context.MODE_PRIVATE);
            accessToken = prefs.getString("accessToken", "");
            refreshToken = prefs.getString("refreshToken", "");
            idToken = prefs.getString("idToken", "");
            baseUrl = prefs.getString("baseUrl", "");
            userName = prefs.getString("userName", "");
            clientId = prefs.getString("clientId", "");
            clientSecret = prefs.getString("clientSecret", "");

            // A missing expiration defaults to the load time, so that session is expired at once.
            expiration = prefs.getLong("expiration", System.currentTimeMillis());
        }

        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken);
    }

    /**
     * apply() writes to disk asynchronously; the PKCE pair and state are not written.
     */
    void save() {
        log("save()");
        Context context = FrameworkUtils.getContext();

        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("ping_token", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("accessToken", accessToken);
            editor.putString("refreshToken", refreshToken);
            editor.putString("idToken", idToken);
            editor.putString("baseUrl", baseUrl);
            editor.putString("userName", userName);
            editor.putString("clientId", clientId);
            editor.putString("clientSecret", clientSecret);
            editor.putLong("expiration", expiration);
            editor.apply();
        }
    }

    @Override
    public String toString() {
        // Includes the token values themselves, unlike the setter logs, which print only "set" or
        // "empty".
        return "PingSession(" + this.hashCode() + "): userName= " + userName
                + " idToken=" + idToken
                + " accessToken=" + accessToken
                + " refreshToken=" + refreshToken
                + " baseUrl=" + baseUrl
                + " clientId=" + clientId;
    }
}
