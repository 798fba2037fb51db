/*
 * Holds the locator service's answer for one email: the HTTP status, the raw body and the fields
 * parsed from it. LocatorManager creates it with the status code, then readResponse pulls the body
 * from the connection and hands it to setResponseData, which parses the JSON into domain, tenant,
 * acceptor and a list of LocatorAuthMethods; the manager then records the email with setEmail.
 * Parse failures are logged and kept in parseError instead of being thrown, so getters return
 * whatever was parsed before the failure, otherwise their "" or empty defaults.
 */
package com.prinevia.zips.locator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.prinevia.logging.Logger;

public class LocatorResponse {
    private int code = 0;
    private String responseData = "";
    private String email = "";
    private String emailDomain = "";
    private String tenantId = "";
    private String acceptor = "";
    private List<LocatorAuthMethod> authMethods = new ArrayList<>();
    private JSONObject json;
    private JSONException parseError;

    LocatorResponse(int code) {
        this.code = code;
    }

    /**
     * Returns "" when obj is null, the key is absent or getString throws, so optional fields stay
     * non-null.
     */
    private String getJsonString(JSONObject obj, String name) {
        String value = "";
        try {
            if (obj != null && obj.has(name)) {
                value = obj.getString(name);
            }
        } catch (JSONException e) {
            log("getJSONString: " + e);
        }
        return value;
    }

    private static void log(String message, Object... args) {
        Logger.logInfo("LocatorResponse: " + message, args);
    }

    public String getAcceptor() {
        return acceptor;
    }

    void setEmail(String email) {
        this.email = email;
    }

    void readResponse(HttpsURLConnection conn) {
        BufferedReader reader = null;
        try {
            // getErrorStream returns a stream only for an error response with a body, and in that
            // case that body is read instead of the input stream.
            reader = conn.getErrorStream() != null ?
                    new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8")) :
                    new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while((line = reader.readLine()) != null) {
                // Lines are joined with no separator; JSON treats newlines between tokens as
                // whitespace, so parsing is unaffected.
                responseData += line;
            }
            setResponseData(responseData);
        } catch(Exception e) {
            log("setResponseData: " + e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                log("\tException closing: " + e);
            }
        }
    }

    public String getEmail() {
        return email;
    }

    protected void setResponseData(String data) {
        responseData = data;

        // The raw response holds client secrets, so only its size is logged
        log("setResponseData: length=" + (responseData != null ? responseData.length() : -1));
        // Cleared first so parsing another body replaces the methods instead of adding to them.
        authMethods.clear();

        if (data != null) {
            try {
                json = new JSONObject(data);
                emailDomain = getJsonString(json, "emailDomain");
                tenantId = getJsonString(json, "tenantId");
                acceptor = getJsonString(json, "acceptor");

                log("emailDomain:" + emailDomain);
                log("tenantId:" + tenantId);
                log("acceptor:" + acceptor);

                // authMethods is required: a missing or non-array value throws into the catch
                // below, after emailDomain, tenantId and acceptor have already been set.
                JSONArray methods = json.getJSONArray("authMethods");

                for (int i = 0; i < methods.length(); i++) {
                    JSONObject method = methods.getJSONObject(i);
                    // authType and name are required in every entry; a missing one throws, leaving
                    // the methods parsed so far in the list.
                    LocatorAuthMethod authMethod = new LocatorAuthMethod(method.getString("authType"), method.getString("name"));

                    authMethod.putParam("name", getJsonString(method, "name"));
                    authMethod.putParam("id", getJsonString(method, "id"));
                    authMethod.putParam("basePath", getJsonString(method, "basePath"));
                    authMethod.putParam("clientId", getJsonString(method, "clientId"));
                    // The secret is kept for callers through getParam but skipped by
                    // LocatorAuthMethod.toString.
                    authMethod.putParam("clientSecret", getJsonString(method, "clientSecret"));
                    authMethods.add(authMethod);
                }
            } catch (JSONException e) {
                log("setResponseData EXCEPTION: " + e);
                // responseData becomes null and the exception is kept in parseError; the status
                // code is untouched, so isSuccess() can be true with nothing parsed.
                parseError = e;
                responseData = null;
            }
        }
    }

    public LocatorAuthMethod getPrimaryAuthMethod() {
        // With no methods parsed the fallback is a USER_PASS method with an empty name and no
        // params, so callers always get a non-null method.
        return authMethods.size() > 0 ? authMethods.get(0) : new LocatorAuthMethod("USER_PASS", "");
    }

    public int getCode() {
        return code;
    }

    public String getTenantId() {
        return tenantId;
    }

    public boolean isSuccess() {
        // Success means exactly HTTP 200; the -1 from a failed send and any other 2xx code count
        // as not successful.
        return code == HttpsURLConnection.HTTP_OK;
    }

    @Override
    public String toString() {
        return "LocatorResponse: code=" + getCode() + " email=" + email + " tenant=" + tenantId + " authMethod= " +
               (authMethods.size() > 0 ? authMethods.get(0).toString() : "");
    }
}
