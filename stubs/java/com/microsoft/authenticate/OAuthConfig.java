// Stand-in for the Microsoft authenticate library (com.microsoft.authenticate): the service a client signs in to.
package com.microsoft.authenticate;

public interface OAuthConfig {
}
