// Stand-in for the OneDrive access library (com.microsoft.onedriveaccess): OneDrive's sign-in service.
package com.microsoft.onedriveaccess;

import com.microsoft.authenticate.OAuthConfig;

public class OneDriveOAuthConfig implements OAuthConfig {
    private static final OneDriveOAuthConfig INSTANCE = new OneDriveOAuthConfig();

    public static OneDriveOAuthConfig getInstance() {
        return INSTANCE;
    }
}
