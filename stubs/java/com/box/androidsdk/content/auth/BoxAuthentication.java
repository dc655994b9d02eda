// Stand-in for the Box Android content SDK (com.box.androidsdk.content): sign-in events and their token.
package com.box.androidsdk.content.auth;

/**
 * Here only the listener and token holder; the SDK class also runs sign-in.
 */
public class BoxAuthentication {

    public interface AuthListener {
        void onAuthCreated(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception ex);

        void onLoggedOut(BoxAuthenticationInfo info, Exception ex);

        void onRefreshed(BoxAuthenticationInfo info);
    }

    public static class BoxAuthenticationInfo {
        private final String accessToken;

        public BoxAuthenticationInfo(String accessToken) {
            this.accessToken = accessToken;
        }

        public String accessToken() {
            return accessToken;
        }
    }
}
