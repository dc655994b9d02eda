package com.ixterel.airtameapp.interfaces;

import android.os.ResultReceiver;

/**
 * Receives transfer progress; the ResultReceiver is passed back so each update can be matched to
 * the request that started it.
 */
public interface CloudStorageCallbacks {
    /**
     * Called after the progress of an upload or download has changed.
     *
     * @param resultReceiver the receiver passed in the downloadFile method.
     * @param progress       progress.
     * @param max            progress max.
     */
    void onProgressChanged(ResultReceiver resultReceiver, long progress, long max);
}
