/*
 * Turns the back key on the expanded dialog into the animated collapse, and consumes the key so
 * the dialog does not close at once on its own.
 */
package com.ixterel.airtameapp.fragment.connect;

import android.content.DialogInterface;
import android.view.KeyEvent;

class OnDialogKeyListener implements DialogInterface.OnKeyListener {
    final ExpandFragment expandFragment;

    OnDialogKeyListener(ExpandFragment expandFragment) {
        this.expandFragment = expandFragment;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean value = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            expandFragment.collapsePlaying();
            value = true;
        }
        return value;
    }
}
