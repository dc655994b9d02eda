/*
 * Passes each result sent to this ResultReceiver on to the Receiver set last, on the Handler given
 * to the constructor; results that arrive while no Receiver is set are dropped.
 */
package com.ixterel.airtameapp.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ResponseReceiver extends ResultReceiver {
    private Receiver receiver;

    public ResponseReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
