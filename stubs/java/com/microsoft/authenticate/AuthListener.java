// Stand-in for the Microsoft authenticate library (com.microsoft.authenticate): sign-in results.
package com.microsoft.authenticate;

public interface AuthListener {
    void onAuthComplete(AuthStatus status, AuthSession session, Object userState);

    void onAuthError(AuthException exception, Object userState);
}
