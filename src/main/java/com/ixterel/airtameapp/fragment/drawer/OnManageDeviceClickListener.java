/*
 * Tapping manage devices selects position modelList.size(), the slot past the list that maps to
 * MANAGE_DEVICE.
 */
package com.ixterel.airtameapp.fragment.drawer;

import android.view.View;

class OnManageDeviceClickListener implements View.OnClickListener {
    final DrawerFragment fragment;

    OnManageDeviceClickListener(DrawerFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        this.fragment.selectItem(this.fragment.modelList.size());
    }
}
