// Stand-in for Microsoft ADAL's AuthenticationResult (com.microsoft.aad.adal): the token a request got.
package com.microsoft.aad.adal;

public class AuthenticationResult {
    private final String accessToken;

    AuthenticationResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
