/*
 * Receives state changes for one connection id and applies them to the service: it updates that
 * device's entry in deviceList, and on DISCONNECTED it clears currentConnection and starts any
 * pendingDevice. On CONNECTED it attaches a viewer and re-sends lastMedia, and on DISCONNECTING it
 * starts a 500 ms fallback that forces the disconnected state. Events are dropped when there is no
 * current connection, when the current one has another id, or when the id is no longer listed.
 */
package com.ixterel.airtameapp.service;

import android.os.Handler;
import android.util.Log;

import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.connection.DeviceConnection;
import com.ixterel.media.RemoteImageViewer;

class IxterelDeviceConnectionListener implements DeviceConnection.DeviceConnectionListener {
    final IxterelService service;
    private String id;

    public IxterelDeviceConnectionListener(IxterelService service, String id) {
        this.service = service;
        this.id = id;
    }

    /**
     * Clears currentConnection before starting the pending device, which then becomes the new
     * current connection; pendingDevice is cleared afterwards, so each pending device gets exactly
     * one attempt.
     */
    final void performDisconnection() {
        this.service.removeNotification();
        this.service.currentConnection = null;
        if (this.service.pendingDevice != null) {
            this.service.performConnection(this.service.pendingDevice);
        }
        this.service.pendingDevice = null;
    }

    // Forces the disconnected state if the device has not reported it within 500 ms
    private void prepareForDisconnection(final IxterelService.IxterelDevice device) {
        // new Handler() binds to the looper of the thread delivering the DISCONNECTING event, so
        // the check runs on that thread. If DISCONNECTED arrived in the meantime, nothing happens;
        // the forced path shows no toast.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (device.state != DeviceConnection.DeviceConnectionState.DEVICE_DISCONNECTED) {
                    Log.e("IxterelPresent", "force disconnection " + device.descriptor.getName() + " " + device.descriptor.getIP());
                    device.state = DeviceConnection.DeviceConnectionState.DEVICE_DISCONNECTED;
                    IxterelDeviceConnectionListener.this.performDisconnection();
                    IxterelDeviceConnectionListener.this.service.sendDeviceListUpdate();
                }
            }
        }, 500);
    }

    private void setupViewer() {
        // Called only for a DEVICE_CONNECTED event that passed the current-connection checks, so
        // currentConnection is not null here.
        RemoteImageViewer viewer = new RemoteImageViewer(this.service.currentConnection.connection);
        this.service.currentConnection.setViewer(viewer);
    }

    public void connectionStateChanged(String ip, DeviceConnection.DeviceConnectionState newState) {
        if (this.service.currentConnection == null) {
            Log.w("IxterelPresent", "null device!!");
        } else if (!this.service.currentConnection.id.equalsIgnoreCase(this.id)) {
            Log.w("IxterelPresent", "miss match " + this.service.currentConnection.id + "/" + this.id);
        } else if (this.service.deviceList.containsKey(this.id)) {
            IxterelService.IxterelDevice device = this.service.deviceList.get(this.id);
            // Read before the state is overwritten: DISCONNECTED arriving straight from CONNECTING
            // means the device was never reached, which chooses the unreachable toast rather than
            // the disconnected one.
            boolean wasConnecting = device.state == DeviceConnection.DeviceConnectionState.DEVICE_CONNECTING;
            device.state = newState;
            Log.w("IxterelPresent", newState.toString() + " " + device.descriptor.getName() + " " + this.id + " " + device.descriptor.getIP());
            switch (newState) {
                case DEVICE_DISCONNECTED:
                    performDisconnection();
                    // A disconnect the user asked for shows no toast; the flag is reset here so a
                    // later unexpected drop is reported again.
                    if (!this.service.disconnectFromUser) {
                        if (wasConnecting) {
                            this.service.notifyIPAdressUnreachable(device);
                            break;
                        }
                        this.service.notifyDeviceDisconnected(device);
                        break;
                    }
                    this.service.disconnectFromUser = false;
                    break;
                case DEVICE_CONNECTED:
                    setupViewer();
                    // Media chosen while there was no connection, or on an earlier one, is sent to
                    // the newly connected device.
                    if (this.service.lastMedia != null) {
                        this.service.currentConnection.setMedia(this.service.lastMedia);
                        this.service.showCurrentMedia();
                    }
                    Utils.logEvent("connection state", "connected", this.service.getApplication());
                    break;
                case DEVICE_DISCONNECTING:
                    prepareForDisconnection(device);
                    break;
            }
            // Every accepted event ends with a list update, including states not handled by the
            // switch.
            this.service.sendDeviceListUpdate();
        } else {
            Log.w("IxterelPresent", "device already removed " + this.id);
        }
    }
}
