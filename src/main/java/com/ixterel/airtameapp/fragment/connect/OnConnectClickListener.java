/*
 * Handles taps on the connect button. With Wi-Fi on, it opens the device sheet (list or hint)
 * through the fragment; otherwise it shows the dialog for turning Wi-Fi on. Either way the tap is
 * logged.
 */
package com.ixterel.airtameapp.fragment.connect;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;

import com.ixterel.airtameapp.helper.Utils;

class OnConnectClickListener implements View.OnClickListener {
    final IxterelFragment fragment;

    OnConnectClickListener(IxterelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // getActivity() must be non-null here, which holds while the fragment's view receives
        // clicks.
        WifiManager wifiManager = (WifiManager) fragment.getActivity().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            fragment.showConnectFragment();
        } else {
            fragment.showWiFiDialog();
        }
        Utils.logEvent("Ixterel Bar", "pressed connect", fragment.getActivity().getApplication());
    }
}
