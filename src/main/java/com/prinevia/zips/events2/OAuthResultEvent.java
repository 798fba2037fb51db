/*
 * Delivers the outcome of one OAuth step (token fetch, refresh, user info or introspection) to bus
 * subscribers. Two factories cover the two outcomes: one carries the user's email, username and ID
 * token with no error, the other carries a message and an OAuthError with the user fields empty.
 * Both go through the seven-argument constructor, which derives the failed flag from the error.
 */
package com.prinevia.zips.events2;

public class OAuthResultEvent {
    private OAuthEventType type;
    private String email;
    private String username;
    private String idToken;
    private String baseUrl;
    private String message;
    private OAuthError error = OAuthError.NONE;
    private boolean failed = false;

    private OAuthResultEvent(OAuthEventType type, String email, String username, String idToken, String baseUrl) {
        // The success path sets message to "" and error to NONE, so isFailed() returns false.
        this(type, email, username, idToken, baseUrl, "", OAuthError.NONE);
    }

    private OAuthResultEvent(OAuthEventType type, String baseUrl, String message, OAuthError error) {
        // The error path fills email, username and idToken with "" rather than null, so those
        // getters return empty text on this path.
        this(type, "", "", "", baseUrl, message, error);
    }

    private OAuthResultEvent(
            OAuthEventType type,
            String email,
            String username,
            String idToken,
            String baseUrl,
            String message,
            OAuthError errorType
    ) {
        this.type = type;
        this.email = email;
        this.username = username;
        this.idToken = idToken;
        this.baseUrl = baseUrl;
        this.message = message;
        this.error = errorType;
        // failed is derived, not passed: any error other than NONE marks the event failed, so
        // of(GET_TOKEN, url, "timeout", OAuthError.NONE) gives isFailed() false even though it
        // came from the error factory.
        failed = errorType != OAuthError.NONE;
    }

    public static OAuthResultEvent of(OAuthEventType type, String email, String username, String idToken, String ssoBaseUrl) {
        return new OAuthResultEvent(type, email, username, idToken, ssoBaseUrl);
    }

    public static OAuthResultEvent of(OAuthEventType type, String baseUrl, String message, OAuthError error) {
        return new OAuthResultEvent(type, baseUrl, message, error);
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getMessage() {
        return message;
    }

    public OAuthError getError() {
        return error;
    }

    public String getIdToken() {
        return idToken;
    }

    public OAuthEventType getType() {
        return type;
    }

    public boolean isFailed() {
        return failed;
    }

    @Override
    public String toString() {
        return "OAuthIntentEvent: type=" + type + " email=" + email + " baseUrl=" + baseUrl;
    }

    /**
     * Represents the kind of event that we could receive.
     */
    public enum OAuthEventType {
        GET_TOKEN, REFRESH_TOKEN, USER_INFO, INTROSPECT
    }

    /**
     * Represents possible errors that could occur as a result of login efforts.
     */
    public enum OAuthError {
        NONE,
        ACCESS_DENIED,
        USER_MISMATCH,
        NO_SSO_RESPONSE,
        INVALID_TOKEN,
        USER_INFO_MISSING,
        OTHER
    }
}
