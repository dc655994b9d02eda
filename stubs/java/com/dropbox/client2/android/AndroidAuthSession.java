// Stand-in for the Dropbox Core SDK v1 (com.dropbox.client2): sign-in signs in at once and hands out a new token.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {
    private final AppKeyPair appKeyPair;
    private String accessToken;
    private String pendingToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public void startOAuth2Authentication(Context context) {
        pendingToken = "dropbox-" + UUID.randomUUID();
        accessToken = pendingToken;
    }

    public boolean authenticationSuccessful() {
        return pendingToken != null;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (pendingToken == null) {
            throw new IllegalStateException("No authentication in progress");
        }
        accessToken = pendingToken;
        pendingToken = null;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isLinked() {
        return accessToken != null;
    }
}
