/*
 * Holds the state of one device connection: the DeviceConnection, the RemoteImageViewer that
 * IxterelDeviceConnectionListener attaches once connected, the media model and image last shown,
 * and the killed and hidden flags. IxterelService creates one per connection attempt, keeps it in
 * currentConnection and sends every viewer command through it. Each command silently does nothing
 * until a viewer exists.
 */
package com.ixterel.airtameapp.service;

import android.util.Log;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.media.MediaModel;
import com.ixterel.connection.DeviceConnection;
import com.ixterel.media.RemoteImage;
import com.ixterel.media.RemoteImageViewer;

class IxterelConnection {
    final IxterelService service;
    DeviceConnection connection;
    private RemoteImage image;
    private boolean isMediaKilled;
    private boolean isScreenHidden;
    MediaModel media;
    String id;
    RemoteImageViewer viewer;

    public IxterelConnection(IxterelService service, DeviceConnection connection, String id) {
        this.service = service;
        this.id = id;
        this.connection = connection;
        // The listener is registered before connect() so that it receives the state changes
        // connect() starts; the id lets it drop events meant for a different connection.
        connection.setDeviceConnectionListener(new IxterelDeviceConnectionListener(service, id));
        connection.connect();
    }

    /**
     * Returns the icon for the opposite action: while the screen is hidden it offers display,
     * otherwise hide.
     */
    public int getHideScreenIcon() {
        return this.isScreenHidden ? R.drawable.icn_popup_display : R.drawable.icn_popup_hide;
    }

    public boolean isCurrentImage(int imageId) {
        return this.image != null && imageId == this.image.getImageId();
    }

    public boolean isMediaKilled() {
        return this.isMediaKilled;
    }

    public void killMedia() {
        if (this.viewer != null) {
            Log.d("IxterelPresent", ">> killMedia");
            this.viewer.killMedia();
            this.isMediaKilled = true;
            this.media = null;
        }
    }

    public void setMedia(MediaModel media) {
        this.media = media;
    }

    /**
     * The viewer must not be null; a progress listener is attached each time a viewer is set.
     */
    public void setViewer(RemoteImageViewer viewer) {
        this.viewer = viewer;
        this.viewer.setDeliveryProgressListener(new ImageDeliveryProgressListener(this.service));
    }

    public void showImage(RemoteImage image) {
        // The image is stored even when there is no viewer or it is null; a null image makes
        // isCurrentImage false and zoomImage a no-op.
        this.image = image;
        if (this.viewer != null && image != null) {
            this.viewer.showImage(image);
            // The killed flag changes what the UI offers (isExpandVisible), so a device list
            // update is sent only when leaving that state.
            if (this.isMediaKilled) {
                this.service.sendDeviceListUpdate();
            }
            this.isMediaKilled = false;
        }
    }

    public void toggleHideScreen() {
        if (this.viewer != null) {
            if (this.isScreenHidden) {
                Log.d("IxterelPresent", ">> showScreen");
                this.viewer.showScreen();
            } else {
                Log.d("IxterelPresent", ">> hideScreen");
                this.viewer.hideScreen();
            }
            // The flag flips only when a command was actually sent, so it keeps matching the
            // screen's real state.
            this.isScreenHidden = !this.isScreenHidden;
        }
    }

    public void zoomImage(float zoomFactor, float focusX, float focusY) {
        if (this.viewer != null && this.image != null) {
            Log.d("IxterelPresent", ">> zoomImage " + zoomFactor + " " + focusX + " " + focusY);
            this.viewer.zoomImage(this.image, zoomFactor, focusX, focusY);
        }
    }
}
