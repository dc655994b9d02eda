// Stand-in for the Microsoft authenticate library (com.microsoft.authenticate): a signed-in token, valid one hour.
package com.microsoft.authenticate;

public class AuthSession {
    private final String accessToken;
    private final long expiresAt;

    AuthSession(String accessToken, long expiresAt) {
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
