package com.prinevia.zips.events2;

/**
 * Asks for a cloud login with the credentials an identity provider handed back.
 */
public class LoginRequestEvent {
    private final String baseUrl;
    private final String email;
    private final String username;
    private final String id;
    private final String idToken;
    private final String tenantId;

    private LoginRequestEvent(String baseUrl, String email, String username, String id, String idToken, String tenantId) {
        this.baseUrl = baseUrl;
        this.email = email;
        this.username = username;
        this.id = id;
        this.idToken = idToken;
        this.tenantId = tenantId;
    }

    public static LoginRequestEvent of(String baseUrl, String email, String username, String id, String idToken, String tenantId) {
        return new LoginRequestEvent(baseUrl, email, username, id, idToken, tenantId);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getTenantId() {
        return tenantId;
    }

    @Override
    public String toString() {
        // The username slot carries an access token: it is not printed.
        return "LoginRequestEvent: baseUrl=" + baseUrl + ", email=" + email + ", id=" + id + ", tenantId=" + tenantId;
    }
}
