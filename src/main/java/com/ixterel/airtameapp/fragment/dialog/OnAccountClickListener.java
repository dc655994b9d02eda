/*
 * Handles a tap in the account-picker dialog: the footer row starts adding a Google account, and
 * any other row becomes the active account by its position.
 */
package com.ixterel.airtameapp.fragment.dialog;

import android.content.DialogInterface;

class OnAccountClickListener implements DialogInterface.OnClickListener {
    final PickGoogleFragment fragment;

    OnAccountClickListener(final PickGoogleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AccountModel model = fragment.adapter.getItem(which);
        if (model.isFooter) fragment.addAccount();
        else fragment.updateAccount(which);
    }
}
