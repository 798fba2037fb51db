/*
 * Runs an OpenID Connect login and token refresh through AppAuth, keeping the AuthState in memory
 * and as JSON in ZipsPreferences, and reports progress as sticky ZipsBus events. A login goes
 * requestLogin, then the discovery fetch, then onFetchConfigurationCompleted, then
 * sendAuthorizationRequest, which opens the browser. The result arrives here as an
 * OAuthIntentEvent; handleAuthorizationResponse exchanges the code, and onTokenRequestCompleted
 * stores the tokens and posts any error. The shared waitingForTokenResponse flag lets the resume
 * handler report a flow that never returned, and initService creates the AuthorizationService
 * lazily for the current context.
 */
package com.prinevia.zips.openid;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.prinevia.logging.Logger;
import com.prinevia.zips.ZipsActivity;
import com.prinevia.zips.ZipsPreferences;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.OAuthIntentEvent;
import com.prinevia.zips.events2.OAuthResultEvent;
import com.prinevia.zips.events2.OAuthStateEvent;
import com.prinevia.zips.events2.ZipsPausedEvent;
import com.prinevia.zips.events2.ZipsResumedEvent;

import java.io.UnsupportedEncodingException;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenIdManager implements AuthorizationService.TokenResponseCallback,
        AuthorizationServiceConfiguration.RetrieveConfigurationCallback {

    /**
     * Null until loadTokens restores it or an authorization or token response builds it.
     * getAccessToken and getIdToken dereference it directly, while getUserName catches the failure
     * and returns an empty string.
     */
    private AuthState authState;
    /**
     * Built by initService for the current context, disposed and replaced when the context
     * changes, and disposed by reset.
     */
    private AuthorizationService authService;
    /**
     * Set by onFetchConfigurationCompleted to whatever the discovery fetch returned, and read
     * through getServiceConfig when the authorization request is built.
     */
    private AuthorizationServiceConfiguration serviceConfig;
    private Context context;
    private final String redirectUri = "com.prinevia.zips://okta";
    private final String scope = "openid email profile";
    /**
     * True from the start of a login or refresh until the outcome is handled by
     * onEvent(OAuthIntentEvent), onTokenRequestCompleted, a failed configuration fetch or reset.
     * onEvent(ZipsResumedEvent) reads it.
     */
    private boolean waitingForTokenResponse = false;
    /**
     * baseUrl and clientId are kept from requestLogin for the asynchronous callbacks, and baseUrl
     * goes into every OAuthResultEvent; loginUser is only logged.
     */
    private String baseUrl = "";
    private String clientId = "";
    private String loginUser = "";  // user name entered at login
    /**
     * Last event passed to setState, kept so reset can remove that sticky event.
     */
    private OAuthStateEvent state; // Current state of OpenID request

    public OpenIdManager(Context context) {
        log("OpenIdManager()");
        this.context = context;
        // Tokens are restored before bus registration so authState is in place when events start
        // arriving.
        loadTokens();
        ZipsBus.register(this);
        setState(OAuthStateEvent.of(OAuthStateEvent.OAuthState.IDLE));
    }

    /******************************************************************************
     * Private Methods
     ******************************************************************************/

    private String decodeTokenBody(String token) throws Exception {
        // Base64url-decodes the second dot-separated segment as UTF-8; for "h.p.s" the result is
        // the decoded "p", and a token with no dot gives an empty string. Malformed Base64 makes
        // Base64.decode throw IllegalArgumentException, which reaches the caller.
        log("decodeTokenBody()");
        String jsonBody = "";
        try {
            // Split the token into parts
            String[] parts = token.split("\\.");
            if (parts.length >= 2) {
                byte[] decodedString = Base64.decode(parts[1], Base64.URL_SAFE);
                jsonBody = new String(decodedString, "UTF-8");
            } else {
                log("\tInvalid token body.");
            }
        } catch (UnsupportedEncodingException e) {
            log("\tException: " + e);
        }
        return jsonBody;
    }

    /**
     * Handle the results from the registered app: ZipsActivity.
     */
    private void handleAuthorizationResponse(Intent intent) {
        // authState is replaced only when the intent carries a response or an exception. Anything
        // other than a response, including an intent carrying neither, is reported as
        // ACCESS_DENIED.
        log("handleAuthorizationResponse()");
        log("\tintent:" + intent);
        AuthorizationResponse authResponse = AuthorizationResponse.fromIntent(intent);
        AuthorizationException authException = AuthorizationException.fromIntent(intent);
        if ((authResponse != null) || (authException != null)) {
            log("\tSetting mAuthState");
            authState = new AuthState(authResponse, authException);
        }
        if (authResponse != null) {
            log("Received AuthorizationResponse - Exchanging.");
            performTokenRequest(authResponse.createTokenExchangeRequest());
        } else {
            log("Authorization failed: " + authException);
            ZipsBus.postSticky(OAuthResultEvent.of(
                    OAuthResultEvent.OAuthEventType.GET_TOKEN,
                    baseUrl,
                    "Authorization failed.",
                    OAuthResultEvent.OAuthError.ACCESS_DENIED));
        }
    }

    /**
     * Track the current state of an operation and post it as a sticky event.
     */
    private void setState(OAuthStateEvent state) {
        this.state = state;
        ZipsBus.postSticky(state);
    }

    /**
     * Send an Authorization request to the broker. Startup activity: ZipsActivity which
     * will get the result back.
     */
    @SuppressWarnings("ConstantConditions")
    private void sendAuthorizationRequest(String baseUrl, String clientId) {
        // Runs only from onFetchConfigurationCompleted after a successful fetch, so serviceConfig
        // is set and requestLogin has already created authService. The pending intent reopens
        // ZipsActivity with the OPENID extra, which onEvent(OAuthIntentEvent) checks, and it uses
        // the request's hash code as its request code.
        log("sendAuthorizationRequest(): url=" + baseUrl);
        AuthorizationServiceConfiguration serviceConfiguration = getServiceConfig();
        log("\tMaking auth request to " + serviceConfiguration.authorizationEndpoint);

        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                serviceConfiguration,
                clientId,
                "code", // always use code flow, not implicit
                Uri.parse(redirectUri));
        builder.setScope(scope);
        AuthorizationRequest request = builder.build();

        Intent intent = new Intent(context, ZipsActivity.class);
        intent.putExtra("OPENID", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, request.hashCode(), intent, 0);

        // Open the request in browser or Custom Tab
        authService.performAuthorizationRequest(request, PendingIntent.getActivity(context, request.hashCode(), intent, 0));

    }

    private void performTokenRequest(TokenRequest tokenRequest) {
        // Passing the stored context keeps the existing service, because the reference comparison
        // matches; a new service is created only if reset disposed the old one.
        log("performTokenRequest()");
        initService(context);   // init with this context
        authService.performTokenRequest(tokenRequest, this);
    }

    /**
     * Create the authorization service, recreating it when the context has changed.
     */
    private void initService(android.content.Context context) {
        synchronized (this) {
            // Contexts are compared by reference. For example, a login started from one activity
            // followed by a refresh from another disposes the first service and binds a new one to
            // the second. The lock stops two threads from each creating a service.
            log("initService() context=" + context.getClass().getSimpleName());

            // recreate the service when it was created with a different context
            if (authService != null  && this.context != context) {
                log("\tDisposing old service...");
                // The context is cleared before disposal and set again below, so afterwards it
                // matches the context the service was built with.
                this.context = null;
                authService.dispose();
                authService = null;
            }

            if (authService == null) {
                log("\tCreating new AuthorizationService");
                this.context = context;
                authService = new AuthorizationService(context);
            }
        }
    }

    private void log(String msg) {
        Logger.logInfo("OpenIdManager: " + msg);
    }

    private void loadTokens() {
        // A missing or empty stored value, or malformed JSON, leaves authState as it was.
        log("loadTokens()");
        String authJson = ZipsPreferences.getString("auth_state");
        if (!TextUtils.isEmpty(authJson)) {
            try {
                authState = AuthState.jsonDeserialize(authJson);
            } catch (JSONException e) {
                log("\tException: " + e);
            }
        }
        printTokens();
    }

    private void printTokens() {
        String msg = "\tNo tokens.";
        log("printTokens()");
        if (authState != null) {
            try {
                log("\tAuthState: <redacted>");
                if (!TextUtils.isEmpty(authState.getIdToken())) {
                    log("\tID: " + decodeTokenBody(authState.getIdToken()));
                }
                if (!TextUtils.isEmpty(authState.getAccessToken())) {
                    log("\tAccess: " + decodeTokenBody(authState.getAccessToken()));
                }
            } catch (Exception e) {
                log("\tException: " + e);
            }
        } else {
            log(msg);
        }
    }

    private void saveState() {
        // Writes under the key that loadTokens reads; a null authState leaves the stored value
        // untouched.
        log("saveState()");
        if (authState != null) {
            ZipsPreferences.setString("auth_state", authState.jsonSerializeString());
        }
        printTokens();
    }

    /******************************************************************************
     * Public Methods
     ******************************************************************************/

    /**
     * Returns the access token.
     */
    public String getAccessToken() {
        return authState.getAccessToken();
    }

    /**
     * Update the tokens stored in the device. This will kick off a network request.
     */
    public void refreshTokens(Context context) {
        // Binds the service to the given context first. A refresh runs only when isAuthenticated
        // holds, and its result comes through onTokenRequestCompleted; otherwise nothing is
        // posted.
        initService(context);
        log("refreshTokens()");
        if (isAuthenticated()) {
            log("\tRefreshing...");
            waitingForTokenResponse = true;
            setState(OAuthStateEvent.of(OAuthStateEvent.OAuthState.REQUESTING));
            performTokenRequest(authState.createTokenRefreshRequest());
        } else {
            log("\tNot authenticated");
        }
    }

    /**
     * Perform the auth request. Results are posted in onEvent(OAuthIntentEvent) when the
     * Browser sends the message back.
     */
    public void requestLogin(Context context, String user, String baseUrl, String clientId) {
        // The discovery path is appended directly to baseUrl, so a base URL ending in a slash
        // yields a double slash. The flow continues in onFetchConfigurationCompleted.
        log("requestLogin(): baseUrl=" + baseUrl);
        initService(context);
        waitingForTokenResponse = true;
        this.loginUser = user;
        this.baseUrl = baseUrl;
        this.clientId = clientId;
        setState(OAuthStateEvent.of(OAuthStateEvent.OAuthState.REQUESTING));
        AuthorizationServiceConfiguration.fetchFromUrl(Uri.parse(baseUrl + "/.well-known/openid-configuration"), this);
    }

    /**
     * User name returned in the JWT.
     * @return user name
     */
    public String getUserName() {
        // Prefers preferred_username over email; a missing claim, a missing token or a null
        // authState all yield an empty string.
        log("getUserName()");
        String userName = "";
        try {
            JSONObject decodedId = new JSONObject(decodeTokenBody(authState.getIdToken()));
            if (decodedId.has("preferred_username")) {
                userName = decodedId.getString("preferred_username");
            } else if (decodedId.has("email")) {
                userName = decodedId.getString("email");
            } else {
                log("\tNo valid user name set in JSON.");
            }
        } catch (Exception e) {
            log("\tException: " + e);
        }
        return userName;
    }

    /*******************************************************************************
     * AuthorizationService.TokenResponseCallback
     ******************************************************************************/

    @Override
    public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException exception) {
        // update merges the response or exception into authState, which is created first if none
        // exists. The result is saved before any event is posted.
        log("\tonTokenRequestCompleted()");
        waitingForTokenResponse = false;
        if (authState == null) {
            authState = new AuthState();
        }
        authState.update(tokenResponse, exception);
        saveState();

        log("\tUser entered: " + loginUser);
        log("\tToken has: " + getUserName());

        // hasValidTokens also rejects an access token already due for refresh, so a call without
        // an exception can still report INVALID_TOKEN.
        if ((exception != null) || !hasValidTokens()) {
            ZipsBus.postSticky(OAuthResultEvent.of(
                    OAuthResultEvent.OAuthEventType.GET_TOKEN,
                    baseUrl,
                    "No token from Browser.",
                    OAuthResultEvent.OAuthError.INVALID_TOKEN));
        }

        // IDLE is posted whether or not an error went out, ending the REQUESTING state.
        ZipsBus.postSticky(OAuthStateEvent.of(OAuthStateEvent.OAuthState.IDLE));
    }

    /*******************************************************************************
     * AuthorizationServiceConfiguration.RetrieveConfigurationCallback
     ******************************************************************************/

    /**
     * Called when we fetched the JSON file.
     */
    @Override
    public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration configuration, AuthorizationException ex) {
        // serviceConfig is overwritten even when ex is set; on success the baseUrl and clientId
        // stored by requestLogin drive the request.
        serviceConfig = configuration;
        if (ex != null) {
            waitingForTokenResponse = false;
            ZipsBus.postSticky(OAuthResultEvent.of(
                    OAuthResultEvent.OAuthEventType.GET_TOKEN,
                    baseUrl,
                    "No configuration for this OpenID client.",
                    OAuthResultEvent.OAuthError.OTHER));
            ZipsBus.postSticky(OAuthStateEvent.of(OAuthStateEvent.OAuthState.IDLE));
        } else {
            sendAuthorizationRequest(baseUrl, clientId);
        }
    }

    /**
     * Get the base64 encoded ID token.
     * @return ID token
     */
    public String getIdToken() {
        return authState.getIdToken();
    }

    // Authorization service configuration last fetched in requestLogin().
    protected AuthorizationServiceConfiguration getServiceConfig() {
        return serviceConfig;
    }

    /**
     * Check if there is a stored refresh token to use.
     */
    public boolean isAuthenticated() {
        // Needs both a refresh token and getNeedsTokenRefresh, so a fresh access token makes this
        // false. It is therefore never true together with hasValidTokens.
        return ((authState != null) &&
                !TextUtils.isEmpty(authState.getRefreshToken()) &&
                authState.getNeedsTokenRefresh());
    }

    /**
     * Make sure we've got tokens that will let use properly authenticate.
     */
    public boolean hasValidTokens() {
        log("hasValidTokens()");
        return ((authState != null) &&
                !TextUtils.isEmpty(authState.getAccessToken()) &&
                !authState.getNeedsTokenRefresh());
    }

    /**
     * Reset this: clear the stored state and dispose the service.
     */
    public void reset() {
        // The persisted value becomes empty, which loadTokens treats as absent, and the service is
        // disposed so the next initService builds a fresh one.
        log("reset()");
        baseUrl = "";
        loginUser = "";
        clientId = "";
        authState = null;
        if (authService != null) {
            authService.dispose();
            authService = null;
        }
        ZipsPreferences.setString("auth_state", "");
        waitingForTokenResponse = false;
        if (authService != null) {
            authService.dispose();
            authService = null;
        }

        // Removes only the sticky event last passed to setState; the new IDLE value is stored but
        // not posted.
        ZipsBus.removeSticky(state);
        state = OAuthStateEvent.of(OAuthStateEvent.OAuthState.IDLE);
    }

    /*******************************************************************************
     * Event Bus
     ******************************************************************************/

    /**
     * Main Event handler for this module.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(OAuthIntentEvent event) {
        // Handle the authorization response carried by the intent
        log("onEvent:" + event.toString());
        log("\twaitingForTokenResponse=" + waitingForTokenResponse);
        // Ping's redirect (zips://ping) is PingManager's; AppAuth's result comes with the OPENID extra.
        if (!event.getIntent().getBooleanExtra("OPENID", false)) return;
        // Clearing the flag first keeps the resume handler from also reporting NO_SSO_RESPONSE for
        // this login.
        waitingForTokenResponse = false;
        handleAuthorizationResponse(event.getIntent());
    }

    /**
     * Handle the event that zIPS as been removed from the forground.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ZipsPausedEvent event) {
        log("onEvent:" + event.toString());
    }

    /**
     * Handle the event that zIPS has been resumed in the foreground.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ZipsResumedEvent event) {
        // If we're waiting for the server's response, see if we have tokens, else handle the error
        log("onEvent:" + event.toString());
        log("\twaitingForTokenResponse=" + waitingForTokenResponse);
        // A flow still pending without valid tokens is reported as NO_SSO_RESPONSE, and clearing
        // the flag means later resumes do not report it again.
        if (waitingForTokenResponse && !hasValidTokens()) {
            waitingForTokenResponse = false;
            ZipsBus.postSticky(OAuthResultEvent.of(
                    OAuthResultEvent.OAuthEventType.GET_TOKEN,
                    baseUrl,
                    "zIPS resumed without any tokens..",
                    OAuthResultEvent.OAuthError.NO_SSO_RESPONSE));
            ZipsBus.postSticky(OAuthStateEvent.of(OAuthStateEvent.OAuthState.IDLE));
        }
    }
}
