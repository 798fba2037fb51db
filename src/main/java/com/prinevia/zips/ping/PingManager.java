/*
 * Runs an OAuth login against a configurable server and keeps the resulting tokens in one shared
 * PingSession. Public methods post a REQUESTING state event and queue a message, carrying the
 * email or the session, on a Handler bound to a dedicated HandlerThread. The package-visible
 * handle methods do the blocking HTTP calls through PingHttpRequest, update and save the session,
 * post an OAuthResultEvent, and finally post IDLE or COMPLETE. The login is two-step: startLogin
 * opens the authorization URL in a browser, and the redirect comes back as an OAuthIntentEvent
 * that is queued for handleAuthorizationResponse.
 */
package com.prinevia.zips.ping;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.prinevia.logging.Logger;
import com.prinevia.zips.events.ZipsBus;
import com.prinevia.zips.events2.ForcedLogoutEvent;
import com.prinevia.zips.events2.OAuthIntentEvent;
import com.prinevia.zips.events2.OAuthResultEvent;
import com.prinevia.zips.events2.OAuthStateEvent;
import com.prinevia.zips.events2.ZipsPausedEvent;
import com.prinevia.zips.events2.ZipsResumedEvent;
import com.prinevia.zips.ui.util.UrlHelper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PingManager {
    private Context context;
    /**
     * Created once by getSession and never replaced, so every queued message and every
     * hasValidTokens call works on this same object.
     */
    private PingSession session;

    private UrlHelper loginLauncher;
    /**
     * Set only when the browser actually opened; it gates which OAuthIntentEvent is accepted and
     * lets a resume with no redirect be reported as NO_SSO_RESPONSE.
     */
    private boolean waitingForTokenResponse = false;

    /**
     * Message codes; each public request method drops its call while a message with the same code
     * is still pending, though a message already being handled does not count.
     */
    int MSG_START_AUTH = 0;
    int MSG_HANDLE_URI = 1;
    int MSG_REFRESH_TOKEN = 2;
    int MSG_USER_INFO = 3;
    int MSG_INTROSPECT = 4;
    int MSG_REVOKE_TOKEN = 5;

    private Handler handler;

    /**
     * Registers on the bus before posting IDLE, then starts the worker thread whose looper runs
     * every queued message off the caller's thread.
     */
    public PingManager(final Context context) {
        this.context = context;
        ZipsBus.register(this);
        ZipsBus.postSticky(OAuthStateEvent.of(OAuthStateEvent.OAuthState.IDLE));

        loginLauncher = new UrlHelper(context, false, false);

        HandlerThread handlerThread = new HandlerThread("PingManagerThread");
        handlerThread.start();

        handler = new PingHandler(this, handlerThread.getLooper());
    }

    private void log(String text) {
        Logger.logInfo("PingManager: " + text);
    }

    /**
     * A fresh PKCE pair and a random UUID state are stored before the URL is built, so the
     * redirect can later be checked against this state.
     */
    final void startLogin(final String mail, final PingSession session) {
        log("handleLoginRequest(): email=" + mail);

        session.setPkceChallenge(PkceUtils.challenge(), PkceUtils.verifier());
        session.setState(UUID.randomUUID().toString());

        PingHttpRequest http = new PingHttpRequest(session);
        String url = http.buildAuthorizationUrl(mail);

        // openUrl's result decides whether a later redirect is accepted at all; if it returns
        // false, incoming OAuthIntentEvents are ignored.
        waitingForTokenResponse = loginLauncher.openUrl(url);
    }

    private void queueAuthorizationResponse(Uri data) {
        // Any redirect still pending is dropped, so only the newest URI is exchanged.
        handler.removeMessages(MSG_HANDLE_URI);
        ZipsBus.postSticky(OAuthStateEvent.of(OAuthStateEvent.OAuthState.REQUESTING));
        handler.sendMessage(handler.obtainMessage(MSG_HANDLE_URI, data));
    }

    /*
     * This gets called after the url from ping federate is sent back to ZIPS. Get
     * the contents of the token and store locally.
     */
    final void handleAuthorizationResponse(final Uri uri) {
        log("handleAuthorizationResponse()");
        log("\turi:" + uri.toString());

        PingSession user = getSession();

        String error = uri.getQueryParameter("error");
        String code = uri.getQueryParameter("code");
        String returnedState = uri.getQueryParameter("state");
        // An empty stored state never matches, even if the redirect also carries no state.
        boolean stateMatches = !TextUtils.isEmpty(user.getState()) && TextUtils.equals(user.getState(), returnedState);

        // Stays IDLE on every path except valid tokens from the code exchange.
        OAuthStateEvent.OAuthState newState = OAuthStateEvent.OAuthState.IDLE;

        //
        // Exchange code for token
        //
        if (error != null || code == null || !stateMatches) {
            //
            // an error occurred: log it and clear the session
            //
            String finalError = (error == null && code != null) ? "State mismatch." : error;

            // An error parameter wins; with no error but a code present, the cause is the state
            // check; with neither, finalError is null.
            log("An Error Occurred: " + finalError);

            // Read before clear(), which empties baseUrl, so the result event can still name the
            // server.
            String baseUrl = user.getBaseUrl();

            user.clear();

            ZipsBus.post(ForcedLogoutEvent.of(false));

            OAuthResultEvent.OAuthError errorType = OAuthResultEvent.OAuthError.OTHER;

            // Only an error value starting with access_denied is reported as ACCESS_DENIED; all
            // others are OTHER.
            if ((error != null) && (error.startsWith("access_denied"))) {
                errorType = OAuthResultEvent.OAuthError.ACCESS_DENIED;
            }

            ZipsBus.postSticky(OAuthResultEvent.of(OAuthResultEvent.OAuthEventType.GET_TOKEN, baseUrl, finalError, errorType));
        } else {
            //
            // no error, so exchange code for a token
            //
            PingHttpRequest ping = new PingHttpRequest(user);
            // The code exchange runs on the worker thread and blocks until the response arrives.
            PingHttpResponse res = ping.exchangeCode(code);
            log("handleAuthorizationResponse(): " + res.isSuccessful());

            if (res.isSuccessful()) {
                log("\tJSON: <redacted>");
                user.setAccessToken(res.getJsonString("access_token"));
                user.setIdToken(res.getJsonString("id_token"));
                user.setRefreshToken(res.getJsonString("refresh_token"));
                String expiration = res.getJsonString("expires_in");

                if (!TextUtils.isEmpty(expiration)) {
                    try {
                        // expires_in is relative seconds, so it becomes an absolute time: with now
                        // at 1,000,000 ms and expires_in "3600", the expiration is 4,600,000 ms. A
                        // non-numeric value is only logged and keeps the old expiration.
                        user.setExpiration((System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(Long.parseLong(expiration))));
                    } catch (Exception e) {
                        log("Exception:" + e);
                    }
                }

                // Checks the cached session, which is the same object as user here; a missing
                // id_token or an unset expiration fails this check.
                if (hasValidTokens()) {
                    log("\tThe server returned valid tokens.");
                    user.save();

                    ZipsBus.postSticky(OAuthResultEvent.of(OAuthResultEvent.OAuthEventType.GET_TOKEN, user.getUserName(), user.getAccessToken(), user.getIdToken(), user.getBaseUrl()));
                    newState = OAuthStateEvent.OAuthState.COMPLETE;
                } else {
                    log("\tThe server did not return valid tokens.");
                    ZipsBus.postSticky(OAuthResultEvent.of(OAuthResultEvent.OAuthEventType.GET_TOKEN, user.getBaseUrl(), "Tokens not valid.", OAuthResultEvent.OAuthError.OTHER));
                    // Cleared after the event is posted, so the event got the base URL first.
                    user.clear();
                }
            } else {
                ZipsBus.postSticky(OAuthResultEvent.of(OAuthResultEvent.OAuthEventType.GET_TOKEN, user.getBaseUrl(), "HTTP error...", OAuthResultEvent.OAuthError.OTHER));
                user.clear();
            }
        }

        // Posted after the result event on every path, including errors.
        ZipsBus.postSticky(OAuthStateEvent.of(newState));
    }

    /*
     * Clear the user session.
     */
    public void clearSession() {
        getSession().clear();
    }

    /*
     * Send the fully-built URL for this user's configuration to Ping Federate. Once
     * authenticated, we will get the token back.
     */
    public void startAuthorization(String email, final String baseUrl, final String clientID, final
    String clientSecret) {
        // Skips if a start is already queued and not yet handled.
        if (handler.hasMessages(MSG_START_AUTH)) {
            return;
        }

        ZipsBus.postSticky(OAuthStateEvent.of(OAuthStateEvent.OAuthState.REQUESTING));

        PingSession session = getSession();
        // clear() wipes the client id and saves, then the new server settings are set and saved
        // again before the browser step reads them.
        session.clear();
        session.setBaseUrl(baseUrl);
        session.setClientId(clientID);
        session.setClientSecret(clientSecret);
        session.save();

        handler.sendMessage(handler.obtainMessage(MSG_START_AUTH, email));
    }

    /**
     * Lazily builds the session and loads it from storage on first use; later calls return the
     * same object.
     */
    public PingSession getSession() {
        if (session == null) {
            session = new PingSession();
            session.load();
        }

        return session;
    }

    /*
     * Check to see if the user has a refresh token.
     */
    public boolean hasRefreshToken() {
        return getSession().hasRefreshToken();
    }

    /*
     * Returns true if there are tokens and they are not expired.
     */
    public boolean hasValidTokens() {
        log("hasValidTokens()");
        log("\thasTokens=" + getSession().isAuthenticated());
        log("\tisExpired=" + getSession().isExpired());
        // Both parts are needed: access and id tokens present, and the current time before the
        // expiration.
        return (getSession().isAuthenticated() && !getSession().isExpired());
    }

    /*
     * Send the refresh token to Ping Federate to generate a new access token. This
     * updates the locally stored token.
     */
    public void refreshTokens() {
        if (handler.hasMessages(MSG_REFRESH_TOKEN)) {
            return;
        }

        ZipsBus.postSticky(OAuthStateEvent.of(OAuthStateEvent.OAuthState.REQUESTING));

        // The message carries the shared session object, not a copy made at call time.
        handler.sendMessage(handler.obtainMessage(MSG_REFRESH_TOKEN, getSession()));
    }

    /*
     * Send the access token to the server and it will return info about the user.
     * Not all users will provide emails, so those that do not, will not be verified.
     */
    public void requestUserInfo() {
        if (handler.hasMessages(MSG_USER_INFO)) {
            return;
        }

        ZipsBus.postSticky(OAuthStateEvent.of(OAuthStateEvent.OAuthState.REQUESTING));

        handler.sendMessage(handler.obtainMessage(MSG_USER_INFO, getSession()));
    }

    public void introspectToken() {
        if (handler.hasMessages(MSG_INTROSPECT)) {
            return;
        }

        ZipsBus.postSticky(OAuthStateEvent.of(OAuthStateEvent.OAuthState.REQUESTING));

        handler.sendMessage(handler.obtainMessage(MSG_INTROSPECT, getSession()));
    }

    public void resetState() {
        ZipsBus.postSticky(OAuthStateEvent.of(OAuthStateEvent.OAuthState.IDLE));
    }

    public void revokeToken() {
        log("revokeToken()");

        // Unlike the other requests, no REQUESTING state is posted, since revocation only logs its
        // result.
        if (!handler.hasMessages(MSG_REVOKE_TOKEN)) {
            handler.sendMessage(handler.obtainMessage(MSG_REVOKE_TOKEN, getSession()));
        }
    }

    /**
     * On success the access token and expiry are replaced; failures leave the session as it was
     * rather than clearing it.
     */
    final void handleRefreshTokenRequest(final PingSession user) {
        log("handleRefreshTokenRequest()");

        PingHttpRequest ping = new PingHttpRequest(user);
        PingHttpResponse res = ping.refreshToken();

        OAuthStateEvent.OAuthState newState = OAuthStateEvent.OAuthState.IDLE;

        if (res.isSuccessful()) {
            log("\tJSON: <redacted>");
            user.setAccessToken(res.getJsonString("access_token"));
            String refreshToken = res.getJsonString("refresh_token");
            // Keeps the old refresh token when the server does not send a new one.
            if (!TextUtils.isEmpty(refreshToken)) {
                user.setRefreshToken(refreshToken);
            }
            String expiration = res.getJsonString("expires_in");

            if (!TextUtils.isEmpty(expiration)) {
                try {
                    user.setExpiration((System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(Long.parseLong(expiration))));
                } catch (Exception e) {
                    log("Exception:" + e);
                }
            }

            if (hasValidTokens()) {
                log("\tThe server returned valid tokens.");
                user.save();

                ZipsBus.postSticky(OAuthResultEvent.of(OAuthResultEvent.OAuthEventType.REFRESH_TOKEN, user.getUserName(), user.getAccessToken(), user.getIdToken(), user.getBaseUrl()));
                newState = OAuthStateEvent.OAuthState.COMPLETE;
            } else {
                log("\tThe server did not return valid tokens.");
                ZipsBus.postSticky(OAuthResultEvent.of(OAuthResultEvent.OAuthEventType.REFRESH_TOKEN, user.getBaseUrl(), "Invalid Tokens", OAuthResultEvent.OAuthError.INVALID_TOKEN));
            }
        } else {
            // The HTTP status code becomes the error text, for example "401".
            ZipsBus.postSticky(OAuthResultEvent.of(OAuthResultEvent.OAuthEventType.REFRESH_TOKEN, user.getBaseUrl(), String.valueOf(res.getStatusCode()), OAuthResultEvent.OAuthError.OTHER));
        }

        ZipsBus.postSticky(OAuthStateEvent.of(newState));
    }

    /*
     * Send the access token to the server and it will return whether or not the
     * token is active and which user name it belongs to.
     */
    final void handleIntrospectRequest(final PingSession user) {
        // Uses introspection to confirm the token is active and to take the user name from it.
        log("handleIntrospectRequest():");

        PingHttpRequest ping = new PingHttpRequest(user);
        PingHttpResponse res = ping.introspectToken();

        OAuthStateEvent.OAuthState newState = OAuthStateEvent.OAuthState.IDLE;

        if (res.isSuccessful()) {
            log("\tJSON: " + res.getJsonBody().toString());

            // Only the exact string "true" counts as active.
            String activeStr = res.getJsonString("active");

            /*
             * An inactive token ends the request here (state back to IDLE); the session is left untouched.
             */
            if (!TextUtils.equals("true", activeStr)) {
                ZipsBus.postSticky(OAuthStateEvent.of(newState));
                return;
            }

            String tokenEmail = res.getJsonString("username");

            if (!TextUtils.isEmpty(tokenEmail)) {
                user.setUserName(tokenEmail);

                String expiration = res.getJsonString("exp");

                if (!TextUtils.isEmpty(expiration)) {
                    try {
                        // Here exp is already absolute seconds, so it is only converted: exp
                        // "2000" gives 2,000,000 ms, with no current time added.
                        user.setExpiration(TimeUnit.SECONDS.toMillis(Long.parseLong(expiration)));
                    } catch (Exception e) {
                        log("Exception:" + e);
                    }
                }

                user.save();
                ZipsBus.postSticky(OAuthResultEvent.of(OAuthResultEvent.OAuthEventType.INTROSPECT, user.getUserName(), user.getAccessToken(), user.getIdToken(), user.getBaseUrl()));
                newState = OAuthStateEvent.OAuthState.COMPLETE;
            } else {
                log("\tError with the token's username.");
                log("\tToken email:" + tokenEmail);
                // An active token without a user name is queued for revocation before the
                // USER_MISMATCH result is posted.
                revokeToken();
                ZipsBus.postSticky(OAuthResultEvent.of(OAuthResultEvent.OAuthEventType.INTROSPECT, user.getBaseUrl(), "Token's username doesn't match user's email.", OAuthResultEvent.OAuthError.USER_MISMATCH));
            }
        } else {
            ZipsBus.postSticky(OAuthResultEvent.of(OAuthResultEvent.OAuthEventType.INTROSPECT, user.getBaseUrl(), String.valueOf(res.getStatusCode()), OAuthResultEvent.OAuthError.OTHER));
        }

        ZipsBus.postSticky(OAuthStateEvent.of(newState));
    }


    /*
     * Ask the server to revoke the session's token.
     */
    final void handleRevokeToken(final PingSession session) {
        log("handleRevokeToken():");

        PingHttpRequest ping = new PingHttpRequest(session);
        PingHttpResponse res = ping.revokeToken();

        // Only status 200 is logged as success; the session is not changed either way.
        log((res.getStatusCode() == 200) ? "\tSuccess!" : "\tError.");
    }

    /*
     * Send the access token to the server and it will return info about the user.
     * Not all users will provide emails, so those that do not, will not be verified.
     */
    final void handleUserInfoRequest(final PingSession user) {
        log("handleUserInfoRequest():");

        PingHttpRequest ping = new PingHttpRequest(user);
        PingHttpResponse res = ping.fetchUserInfo();

        OAuthStateEvent.OAuthState newState = OAuthStateEvent.OAuthState.IDLE;

        if (res.isSuccessful()) {
            log("\tJSON: " + res.getJsonBody().toString());

            // The user name comes from the email claim; without it the state returns to IDLE and
            // the session keeps its old name.
            String tokenEmail = res.getJsonString("email");

            log("\tToken email:" + tokenEmail);

            if (!TextUtils.isEmpty(tokenEmail)) {
                log("\tGot the email. Proceeding.");

                user.setUserName(tokenEmail);
                user.save();
                ZipsBus.postSticky(OAuthResultEvent.of(OAuthResultEvent.OAuthEventType.USER_INFO, user.getUserName(), user.getAccessToken(), user.getIdToken(), user.getBaseUrl()));
                newState = OAuthStateEvent.OAuthState.COMPLETE;
            } else {
                log("\tError with the token's username - empty.");
                ZipsBus.postSticky(OAuthResultEvent.of(OAuthResultEvent.OAuthEventType.USER_INFO, user.getBaseUrl(), "The user info does not contain an email.", OAuthResultEvent.OAuthError.USER_INFO_MISSING));
            }
        } else {
            // A failed HTTP call is also reported as USER_INFO_MISSING, with the status code as
            // text.
            ZipsBus.postSticky(OAuthResultEvent.of(OAuthResultEvent.OAuthEventType.USER_INFO, user.getBaseUrl(), String.valueOf(res.getStatusCode()), OAuthResultEvent.OAuthError.USER_INFO_MISSING));
        }

        ZipsBus.postSticky(OAuthStateEvent.of(newState));
    }

    /**
     * Delivered on a background thread; the flag is reset after queueing so a second redirect is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(OAuthIntentEvent event) {
        log("onEvent:" + event.toString());

        if (waitingForTokenResponse) {
            queueAuthorizationResponse(event.getData());
            waitingForTokenResponse = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ZipsPausedEvent event) {
        log("onEvent:" + event.toString());
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ZipsResumedEvent event) {
        log("onEvent:" + event.toString());
        log("\twaitingForTokenResponse=" + waitingForTokenResponse);
        log("\thasTokens=" + getSession().isAuthenticated());
        // A resume with no tokens while still waiting means the browser returned without a
        // redirect, so the login attempt is ended with NO_SSO_RESPONSE and IDLE.
        if (waitingForTokenResponse && !getSession().isAuthenticated()) {
            ZipsBus.postSticky(OAuthResultEvent.of(OAuthResultEvent.OAuthEventType.GET_TOKEN, getSession().getBaseUrl(), "No token from Browser.", OAuthResultEvent.OAuthError.NO_SSO_RESPONSE));
            ZipsBus.postSticky(OAuthStateEvent.of(OAuthStateEvent.OAuthState.IDLE));
            waitingForTokenResponse = false;
        }
    }
}
