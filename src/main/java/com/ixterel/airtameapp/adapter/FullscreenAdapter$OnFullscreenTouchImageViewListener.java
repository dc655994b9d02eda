package com.ixterel.airtameapp.adapter;

import android.graphics.PointF;
import android.util.Log;

import com.ixterel.airtameapp.addons.TouchImageView;
import com.ixterel.airtameapp.addons.TouchImageView.OnTouchImageViewListener;

class FullscreenAdapter$OnFullscreenTouchImageViewListener implements TouchImageView.OnTouchImageViewListener
{
    final FullscreenAdapter adapter;

    FullscreenAdapter$OnFullscreenTouchImageViewListener(FullscreenAdapter fullscreenAdapter) {
        this.adapter = fullscreenAdapter;
    }

    
    /**
     * Zoom and scroll centre go to the activity only once the view reports idle. Moves during a
     * gesture are logged and dropped.
     */
    public void onMove(TouchImageView touchImageView) {
        if (!touchImageView.isIdle()) {
            Log.w("IxterelPresent", "not idle yet");
        } else {
            float zoom = touchImageView.getCurrentZoom();
            PointF scrollPosition = touchImageView.getScrollPosition();
            float zoomX = scrollPosition.x;
            float zoomY = scrollPosition.y;
            Log.d("IxterelPresent", "onMove zoom=" + zoom + " zoomX=" + zoomX + " zoomY=" + zoomY);
            this.adapter.activity.zoomImage(zoom, zoomX, zoomY);
        }
    }
}
