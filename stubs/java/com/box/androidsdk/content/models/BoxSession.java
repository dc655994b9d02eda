// Stand-in for the Box Android content SDK (com.box.androidsdk.content): authenticate() signs in at once with a new token.
package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.auth.BoxAuthentication;

import java.util.UUID;

public class BoxSession {
    private final Context context;
    private final String userId;
    private BoxAuthentication.AuthListener listener;
    private BoxAuthentication.BoxAuthenticationInfo authInfo;

    public BoxSession(Context context) {
        this(context, null);
    }

    public BoxSession(Context context, String userId) {
        this.context = context;
        this.userId = userId;
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        this.listener = listener;
    }

    public void authenticate() {
        authInfo = new BoxAuthentication.BoxAuthenticationInfo("box-" + UUID.randomUUID());
        if (listener != null) {
            listener.onAuthCreated(authInfo);
        }
    }

    public boolean isAuthenticated() {
        return authInfo != null;
    }
}
