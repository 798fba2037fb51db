/*
 * Builds the URLs and form bodies for an OAuth 2 and OpenID Connect login against the session's
 * base URL: authorization URL, code exchange, refresh, user info, introspection and revocation.
 * Every parameter comes from the PingSession given at construction. All calls go through doGet or
 * doPost, which use PinnedCertStore's SSL context and a host name verifier tied to the request
 * URL. Exceptions are caught and reported as a PingHttpResponse with status -1, so callers check
 * isSuccessful instead of catching.
 */
package com.prinevia.zips.ping;

import android.text.TextUtils;

import com.prinevia.logging.Logger;
import com.prinevia.net.PinnedCertStore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

class PingHttpRequest {

    private final PingSession config;
    /**
     * Shared by exchangeCode and refreshToken.
     */
    private final String tokenPath = "/as/token.oauth2";
    /**
     * Sent in both the authorization URL and the code exchange; OAuth 2 requires the two values to
     * match.
     */
    private final String redirectUri = "zips://ping";

    PingHttpRequest(PingSession config) {
        this.config = config;
    }

    /**
     * Package-private so the host name verifiers can log through the request.
     */
    final void log(String msg) {
        Logger.logInfo("PingHttpRequest: " + msg);
    }

    /**
     * Form-encodes in UTF-8, so "a b/c" becomes "a+b%2Fc"; on failure it returns an empty string.
     */
    private String encode(String url) {
        String encodedUrl = "";
        try {
            encodedUrl = URLEncoder.encode(url, "UTF8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encodedUrl;
    }

    /**
     * Perform a HTTP GET request.
     * @return PingHttpResponse
     */
    private PingHttpResponse doGet(String urlString, String authHeader) {
        // The connection is disconnected in the finally block on every path. The body is read by
        // readResponse before that.
        PingHttpResponse response = null;

        log("doGet()");
        log("\turl=" + urlString);
        log("\tauthHeader: " + (TextUtils.isEmpty(authHeader) ? "" : "<redacted>"));

        HttpsURLConnection connection = null;
        try {
            PinnedCertStore certStore = PinnedCertStore.getInstance();
            URL url = new URL(urlString);
            connection = (HttpsURLConnection)url.openConnection();
            connection.setSSLSocketFactory(certStore.getSslContext().getSocketFactory());
            // Binding the verifier to urlString means only that URL's host passes.
            connection.setHostnameVerifier(new GetHostnameVerifier(this, urlString));
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.setUseCaches(false);
            if (!TextUtils.isEmpty(authHeader)) {
                connection.setRequestProperty("Authorization", authHeader);
            }
            connection.connect();

            response = new PingHttpResponse(connection.getResponseCode());
            response.readResponse(connection);

            log("\tGot response code: " + response.getStatusCode());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // -1 marks that no HTTP exchange completed, so isSuccessful is false.
        if (response == null) {
            response = new PingHttpResponse(-1);
        }
        return response;
    }

    /**
     * Perform a HTTP POST request.
     * @return PingHttpResponse
     */
    private PingHttpResponse doPost(String urlString, String postBody, String authHeader) {
        // Headers are set before connect because they cannot change once connected. writeBytes
        // writes only the low byte of each char, so postBody must be ASCII, which form encoding
        // gives.
        PingHttpResponse response = null;

        log("doPost()");
        log("\turl=" + urlString);
        log("\tauthHeader: " + (TextUtils.isEmpty(authHeader) ? "" : "<redacted>"));
        log("\tpostBody: <redacted>");

        try {
            PinnedCertStore certStore = PinnedCertStore.getInstance();
            URL url = new URL(urlString); // assign the URL
            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
            connection.setSSLSocketFactory(certStore.getSslContext().getSocketFactory());
            connection.setHostnameVerifier(new PostHostnameVerifier(this, urlString));
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            if (!TextUtils.isEmpty(authHeader)) {
                connection.setRequestProperty("Authorization", authHeader);
            }
            // Matches the key=value&key=value bodies built by the callers.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.connect();

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(postBody);
            wr.flush();
            wr.close();

            response = new PingHttpResponse(connection.getResponseCode());
            response.readResponse(connection);

            log("\tGot response code: " + response.getStatusCode());
            connection.disconnect();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response == null) {
            response = new PingHttpResponse(-1);
        }
        return response;
    }

    /*******************************************************************************
     * Public Methods
     ******************************************************************************/

    /**
     * Grab all the umm... user info.
     */
    PingHttpResponse fetchUserInfo() {
        // GET with the access token as a bearer header.
        final String userInfoUrl = config.getBaseUrl() + "/idp/userinfo.openid";
        return doGet(userInfoUrl, "Bearer " + config.getAccessToken());
    }

    /**
     * Build the authorization url.
     * @return String
     */
    String buildAuthorizationUrl(String state) {
        // The state argument is only logged; the URL's state value comes from config.getState().
        // Client id, challenge and redirect URI are form-encoded, while the verifier method and
        // state are inserted as they are and must already be URL-safe.
        log("getAuthorizationUrl(" + state + ")");
        String urlString = config.getBaseUrl() + "/as/authorization.oauth2?client_id=" +
                           encode(config.getClientId()) +
                           "&response_type=code" +
                           "&prompt=login" +
                           "&code_verifier_method=" + config.getPkceVerifier() +
                           "&code_challenge=" + encode(config.getPkceChallenge()) +
                           "&redirect_uri=" + encode(redirectUri) +
                           "&scope=openid%20profile%20email" +
                           "&state=" + config.getState() +
                           "&acr_values=urn:acr:form";
        log("\tURL: <redacted>");
        return urlString;
    }

    /**
     * Introspect the access token.
     */
    PingHttpResponse introspectToken() {
        // The access token goes both into the bearer header and into the token field, together
        // with the client credentials.
        final String requestUrl = config.getBaseUrl() + "/as/introspect.oauth2";
        String authHeader = "Bearer " + config.getAccessToken();
        String postBody = "token=" + config.getAccessToken() +
                "&client_secret=" + config.getClientSecret() +
                "&token_type_hint=access_token" +
                "&client_id=" + encode(config.getClientId());

        return doPost(requestUrl, postBody, authHeader);
    }

    /**
     * Exchange the code for tokens.
     */
    PingHttpResponse exchangeCode(String code) {
        // The code and client id are inserted unencoded, so they must already be URL-safe. The
        // empty auth header means no Authorization header is sent.
        String requestUrl = config.getBaseUrl() + tokenPath;
        String postBody =   "client_id=" + config.getClientId() +
                "&grant_type=authorization_code" +
                "&client_secret=" + config.getClientSecret() +
                "&scope=openid%20profile%20email" +
                "&code_verifier_method=" + config.getPkceVerifier() +
                "&code_verifier=" + encode(config.getPkceChallenge()) +
                "&code=" + code +
                "&redirect_uri=" + redirectUri;
        return doPost(requestUrl, postBody, "");
    }

    /**
     * Refresh the token.
     */
    PingHttpResponse refreshToken() {
        // Sends only the client id and refresh token, both unencoded, with no Authorization
        // header.
        final String tokenUrl = config.getBaseUrl() + tokenPath;
        String postBody =   "client_id=" + config.getClientId() +
                "&grant_type=refresh_token" +
                "&refresh_token=" + config.getRefreshToken();
        return doPost(tokenUrl, postBody, "");
    }

    /**
     * Revoke the current token.
     */
    public PingHttpResponse revokeToken() {
        // Revokes the access token with client credentials in the body and no Authorization
        // header.
        final String revokeUrl = config.getBaseUrl() + "/as/revoke_token.oauth2";
        String postBody =   "client_id=" + config.getClientId() +
                "&token=" + config.getAccessToken() +
                "&client_secret=" + config.getClientSecret() +
                "&token_type_hint=access_token";
        return doPost(revokeUrl, postBody, "");
    }
}
