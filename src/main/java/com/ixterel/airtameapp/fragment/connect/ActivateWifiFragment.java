/*
 * Dialog that asks the user to turn on Wi-Fi. Yes enables Wi-Fi through WifiManager and then asks
 * the hosting activity, through the ActivateWiFiCallback it must implement, to show its connect
 * screen. The host is captured in onAttach and replaced with an empty callback in onDetach, so the
 * Yes path calls whichever one is current.
 */
package com.ixterel.airtameapp.fragment.connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixterel.airtameapp.R;

public class ActivateWifiFragment extends DialogFragment {
    private ActivateWiFiCallback callback;
    /**
     * Empty implementation swapped in on detach, so a callback call after detaching does nothing.
     */
    private ActivateWiFiCallback dummyCallback = new ActivateWiFiCallback() {
        @Override public void showConnectFragment() {
        }
    };

    public interface ActivateWiFiCallback {
        public void showConnectFragment();
    }

    /**
     * Calls getActivity, so this must run while the fragment is attached.
     */
    final void enableWiFi() {
        WifiManager wifiManager = (WifiManager) getActivity()
                .getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }

    public static ActivateWifiFragment newInstance() {
        return new ActivateWifiFragment();
    }

    final void showScanFragment() {
        callback.showConnectFragment();
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the callback fails at once with an IllegalStateException.
        if (activity instanceof ActivateWiFiCallback) {
            callback = (ActivateWiFiCallback) activity;
        } else {
            throw new IllegalStateException("Activity must implement ActivateWiFiCallback");
        }
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getResources().getString(R.string.activate_wifi_title);
        String message = getResources().getString(R.string.activate_wifi_info);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        enableWiFi();
                        // Wi-Fi is enabled first, but setWifiEnabled only requests the change, so
                        // Wi-Fi may not be on yet when the connect screen is requested.
                        showScanFragment();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
        // Tapping outside the dialog also cancels it, just as the back key does with
        // setCancelable(true).
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override public void onDetach() {
        super.onDetach();

        callback = dummyCallback;
    }

}
