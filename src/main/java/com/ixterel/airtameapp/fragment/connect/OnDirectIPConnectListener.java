/*
 * Receives the sheet's direct-IP callbacks. A typed address is sent to the service to connect,
 * unless the service is unbound. Opening or closing the direct-IP section is stored on the
 * fragment and rebuilds the device rows.
 */
package com.ixterel.airtameapp.fragment.connect;

import com.ixterel.airtameapp.helper.Utils;
import com.cocosw.bottomsheet.BottomSheet;

class OnDirectIPConnectListener implements BottomSheet.OnDirectConnectListener {
    final IxterelFragment fragment;

    OnDirectIPConnectListener(IxterelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConnectClick(String ip) {
        if (fragment.ixterelService != null) {
            fragment.ixterelService.performConnectToIp(ip, true);
            Utils.logEvent("connect", "direct IP", fragment.getActivity().getApplication());
        }
    }

    @Override
    public void onDirectToggle(boolean expanded) {
        fragment.directExpanded = expanded;
        // The hint sheet has no device rows to rebuild.
        if (!fragment.isHintSheet()) {
            fragment.updateDeviceList();
        }
    }
}
