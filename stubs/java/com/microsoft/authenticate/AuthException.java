// Stand-in for the Microsoft authenticate library (com.microsoft.authenticate): a failed sign-in.
package com.microsoft.authenticate;

public class AuthException extends Exception {
    public AuthException(String message) {
        super(message);
    }
}
