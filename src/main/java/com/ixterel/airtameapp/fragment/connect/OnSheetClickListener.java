/*
 * Turns a tap on a sheet row into a connect or disconnect request to the service. Id 1000 is the
 * direct-IP device and id 1001 is ignored; any other id is a position in the fragment's device
 * list.
 */
package com.ixterel.airtameapp.fragment.connect;

import android.content.DialogInterface;

import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.service.IxterelService;
import com.ixterel.connection.DeviceConnection.DeviceConnectionState;

class OnSheetClickListener implements DialogInterface.OnClickListener {
    final IxterelFragment fragment;

    OnSheetClickListener(IxterelFragment fragment) {
        this.fragment = fragment;
    }

    private void adjustDeviceConnection(IxterelService.IxterelDevice device) {
        // A connected device is disconnected; any other state, including one still connecting,
        // starts a connect.
        if (device.state == DeviceConnectionState.DEVICE_CONNECTED) {
            fragment.ixterelService.disconnectDevice();
        } else {
            fragment.ixterelService.connect(device);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Taps do nothing while the service is unbound. Logging then needs an attached activity.
        if (which != 1001 && fragment.ixterelService != null) {
            IxterelService.IxterelDevice device = which == 1000 ? fragment.ixterelService.getDirectIpDevice() : IxterelService.getInfo(fragment.deviceList, which);
            adjustDeviceConnection(device);
            Utils.logEvent("connect", "ixterel dongle", fragment.getActivity().getApplication());
        }
    }
}
