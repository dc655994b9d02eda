/*
 * Shows the String in a message's obj as a long toast on the looper given at construction. Only
 * DISPLAY_UI_TOAST is acted on; any other what value, DISPLAY_UI_DIALOG included, does nothing.
 */
package com.ixterel.airtameapp.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

class UiHandler extends Handler {
    public static final int DISPLAY_UI_DIALOG = 1;
    public static final int DISPLAY_UI_TOAST = 0;
    final IxterelService service;

    public UiHandler(IxterelService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DISPLAY_UI_TOAST:
                Toast.makeText(this.service, (String) msg.obj, Toast.LENGTH_LONG).show();
            default:
        }
    }
}
