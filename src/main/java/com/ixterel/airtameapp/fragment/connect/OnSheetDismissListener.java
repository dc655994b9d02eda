/*
 * Resets the fragment's per-sheet state when a sheet closes: the next sheet redraws its direct-IP
 * row, starts with the section collapsed, and no earlier connect attempt will close it.
 */
package com.ixterel.airtameapp.fragment.connect;

import android.content.DialogInterface;

class OnSheetDismissListener implements DialogInterface.OnDismissListener {
    final IxterelFragment fragment;

    OnSheetDismissListener(IxterelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        fragment.previousState = null;
        fragment.directExpanded = false;
        fragment.connectingName = null;
    }
}
