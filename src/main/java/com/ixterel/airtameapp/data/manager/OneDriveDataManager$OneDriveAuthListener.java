package com.ixterel.airtameapp.data.manager;

import android.app.Activity;
import android.util.Log;

import com.microsoft.authenticate.AuthException;
import com.microsoft.authenticate.AuthListener;
import com.microsoft.authenticate.AuthSession;
import com.microsoft.authenticate.AuthStatus;
import com.microsoft.onedriveaccess.ODConnection;

/**
 * Listens to OneDrive authentication and creates the API service once connected
 */
class OneDriveDataManager$OneDriveAuthListener implements AuthListener
{
    private final Activity activity;
    final OneDriveDataManager manager;
    
    public OneDriveDataManager$OneDriveAuthListener(final OneDriveDataManager manager, final Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }
    
    @Override
    public void onAuthComplete(final AuthStatus authStatus, final AuthSession session, final Object o) {
        Log.d("IxterelPresent", "OneDrive onAuthComplete status=" + authStatus);
        if (authStatus == AuthStatus.CONNECTED) {
            // Builds the API from the manager's current client and keeps the session so later
            // logins can reuse it.
            final ODConnection service = new ODConnection(this.manager.client);
            service.setVerboseLogcatOutput(false);
            this.manager.oneDriveApi = service.getService();
            // The activity must implement DriveDataManager.DriveCallback. The explorer is reloaded
            // only after the API is set.
            this.manager.session = session;
            ((DriveDataManager.DriveCallback) this.activity).reloadExplorerFragment();
            return;
        }
        // Any status other than CONNECTED, including the one after a logout, starts an interactive
        // login with a fresh listener.
        this.manager.client.login(this.activity, OneDriveDataManager.SCOPES, new OneDriveDataManager$OneDriveAuthListener(this.manager, this.activity));
    }
    
    @Override
    public void onAuthError(final AuthException ex, final Object o) {
        // Only logged; oneDriveApi is not set here, so scans and downloads report the API as not
        // ready.
        Log.e("IxterelPresent", "OneDrive authentication error " + ex.getLocalizedMessage());
    }
}
