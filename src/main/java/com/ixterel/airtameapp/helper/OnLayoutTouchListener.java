/*
 * Turns vertical swipes on the page layout into volume changes and lets a plain tap through as a
 * click. Down stores the start height and volume, each move sets the volume from the distance
 * since down, and up hides the volume widgets.
 */
package com.ixterel.airtameapp.helper;

import android.view.MotionEvent;
import android.view.View;

class OnLayoutTouchListener implements View.OnTouchListener {
    private static final float VOLUME_HEIGHT_RATIO = 200.0f;
    private float deltaY;
    private float firstY;
    private boolean isVolumeChanged;
    private boolean moved;
    private float volume;
    final VideoController controller;

    OnLayoutTouchListener(VideoController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                firstY = event.getRawY();
                // The wheel holds a 0 to 1 fraction, so this gives the 0 to 100 scale that
                // adjustVolume takes.
                volume = controller.volumeBar.getProgress() * 100;
                isVolumeChanged = false;
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                moved = true;
                // A drag of the full screen height is worth 200 points, so on a 1000-pixel screen
                // moving up 100 pixels gives +20.
                deltaY = -((event.getRawY() - firstY) / controller.display.heightPixels * VOLUME_HEIGHT_RATIO);
                // Offsets of 5 or less are ignored, so jitter during a tap leaves the volume
                // alone.
                if (Math.abs(deltaY) > 5.0f) {
                    controller.adjustVolume((int)(volume + deltaY));
                    isVolumeChanged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                controller.volumeBar.setVisibility(View.GONE);
                controller.volumeIcon.setVisibility(View.GONE);
                if (!controller.video.isPlaying()) {
                    controller.playButton.setVisibility(View.VISIBLE);
                }
                if (!moved) {
                    v.performClick();
                    return true;
                } else if (isVolumeChanged) {
                    return true;
                }
        }
        return false;
    }
}
