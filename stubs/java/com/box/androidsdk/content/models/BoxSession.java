// Stand-in for the Box Android content SDK (com.box.androidsdk.content): authenticate() signs in at once with a new
// token, which the SDK keeps in its own preferences; a session made without a user id resumes that last sign-in.
package com.box.androidsdk.content.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.box.androidsdk.content.auth.BoxAuthentication;

import java.util.UUID;

public class BoxSession {
    private static final String PREFS = "com.box.androidsdk.stub";
    private static final String TOKEN = "access_token";
    private final SharedPreferences prefs;
    private BoxAuthentication.AuthListener listener;
    private BoxAuthentication.BoxAuthenticationInfo authInfo;

    /** The last signed-in user's session, if any. */
    public BoxSession(Context context) {
        this(context, null);
        String token = prefs.getString(TOKEN, null);
        if (token != null) {
            authInfo = new BoxAuthentication.BoxAuthenticationInfo(token);
        }
    }

    /** A session for the given user; null stands for a new user, who must sign in. */
    public BoxSession(Context context, String userId) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        this.listener = listener;
    }

    public void authenticate() {
        if (authInfo == null) {
            authInfo = new BoxAuthentication.BoxAuthenticationInfo("box-" + UUID.randomUUID());
            prefs.edit().putString(TOKEN, authInfo.accessToken()).commit();
            if (listener != null) {
                listener.onAuthCreated(authInfo);
            }
        }
    }

    public boolean isAuthenticated() {
        return authInfo != null;
    }
}
