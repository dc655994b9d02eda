/*
 * Passes image-delivery progress from the remote viewer to the service's local broadcast, but only
 * when the report's IP matches the current connection's device, compared ignoring case, and the
 * image id matches the image last shown there; any other report is only logged as a warning.
 */
package com.ixterel.airtameapp.service;

import android.util.Log;

import com.ixterel.media.RemoteImageViewer;

class ImageDeliveryProgressListener implements RemoteImageViewer.DeliveryProgressListener {
    final IxterelService service;

    ImageDeliveryProgressListener(IxterelService service) {
        this.service = service;
    }

    public void progressChanged(String ipAddress, int imageId, int progress) {
        if (this.service.currentConnection == null) {
            Log.w("IxterelPresent", "progressChanged no device");
        } else if (!this.service.currentConnection.connection.getDeviceIp().equalsIgnoreCase(ipAddress)) {
            Log.w("IxterelPresent", "progressChanged wrong ip " + ipAddress);
        } else if (this.service.currentConnection.isCurrentImage(imageId)) {
            Log.d("IxterelPresent", "progressChanged " + progress);
            this.service.sendImageDeliveryUpdate(progress);
        } else {
            Log.w("IxterelPresent", "progressChanged not current image " + imageId);
        }
    }
}
