// Stand-in for the Box Android content SDK (com.box.androidsdk.content): transfer progress callback.
package com.box.androidsdk.content.listeners;

public interface ProgressListener {
    void onProgressChanged(long numBytes, long totalBytes);
}
