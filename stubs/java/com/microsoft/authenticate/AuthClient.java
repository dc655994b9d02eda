// Stand-in for the Microsoft authenticate library (com.microsoft.authenticate): login signs in at once with a new
// token, which the library keeps (like the real one) in its own preferences, so initialize finds it after a restart.
package com.microsoft.authenticate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.UUID;

public class AuthClient {
    private static final String PREFS = "com.microsoft.authenticate.stub";
    private static final String TOKEN = "refresh_token";
    private final SharedPreferences prefs;
    private final OAuthConfig config;
    private final String clientId;
    private AuthSession session;

    public AuthClient(Context context, OAuthConfig config, String clientId) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        this.config = config;
        this.clientId = clientId;
    }

    private AuthSession newSession() {
        session = new AuthSession("onedrive-" + UUID.randomUUID(), System.currentTimeMillis() + 3600 * 1000L);
        return session;
    }

    /** CONNECTED with a fresh session when a sign-in was kept, NOT_CONNECTED otherwise. */
    public void initialize(AuthListener listener) {
        if (prefs.getString(TOKEN, null) != null) {
            listener.onAuthComplete(AuthStatus.CONNECTED, newSession(), null);
        } else {
            listener.onAuthComplete(AuthStatus.NOT_CONNECTED, null, null);
        }
    }

    public void login(Activity activity, List<String> scopes, AuthListener listener) {
        prefs.edit().putString(TOKEN, "refresh-" + UUID.randomUUID()).commit();
        listener.onAuthComplete(AuthStatus.CONNECTED, newSession(), null);
    }

    public void logout(AuthListener listener) {
        prefs.edit().remove(TOKEN).commit();
        session = null;
        listener.onAuthComplete(AuthStatus.NOT_CONNECTED, null, null);
    }

    public AuthSession getSession() {
        return session;
    }
}
