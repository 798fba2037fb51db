/*
 * Holds the status code and body of one HTTPS exchange, plus the body parsed as a JSON object.
 * readResponse concatenates lines without separators. A read failure keeps whatever was read, and
 * a parse failure is recorded in parseError and leaves jsonBody null.
 */
package com.prinevia.zips.ping;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import com.prinevia.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class PingHttpResponse {
    private int statusCode;
    private String body;
    private JSONException parseError;
    private JSONObject jsonBody;

    PingHttpResponse(int statusCode) {
        this.statusCode = 0;
        this.body = "";
        this.statusCode = statusCode;
    }

    private static void log(String msg, Object... args) {
        Logger.logInfo("PingHttpResponse: " + msg, args);
    }

    String getJsonString(String name) {
        try {
            // Returns an empty string for a missing key, an unparsed body, or a non-string
            // conversion failure.
            if (jsonBody != null && jsonBody.has(name)) {
                return jsonBody.getString(name);
            }
            return "";
        } catch (JSONException e) {
            log("getJSONString: " + e);
            return "";
        }
    }

    JSONObject getJsonBody() {
        return jsonBody;
    }

    void readResponse(HttpsURLConnection connection) {
        try {
            BufferedReader in;
            // On error statuses HttpsURLConnection exposes the body on the error stream, so that
            // stream is read when present.
            if (connection.getErrorStream() != null) {
                in = new BufferedReader(new InputStreamReader(connection.getErrorStream(),"UTF-8"));
            } else {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
            }

            String nextLine;
            while ((nextLine = in.readLine()) != null) {
                this.body += nextLine;
            }
        } catch (Exception e) {
            log("setResponseData: " + e);
        }

        log("setResponseData: " + body.length() + " chars");

        try {
            this.jsonBody = new JSONObject(this.body);
        } catch (JSONException e) {
            log("setResponseData: " + e);
            this.parseError = e;
        }
    }


    int getStatusCode() {
        return statusCode;
    }

    boolean isSuccessful() {
        // Needs status 200 and a body that parsed as JSON; status -1 or an HTML error page fails.
        return ((this.statusCode == 200) && (this.parseError == null) && (this.jsonBody != null));
    }
}
