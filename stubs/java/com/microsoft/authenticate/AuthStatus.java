// Stand-in for the Microsoft authenticate library (com.microsoft.authenticate): sign-in states.
package com.microsoft.authenticate;

public enum AuthStatus {
    CONNECTED, NOT_CONNECTED
}
