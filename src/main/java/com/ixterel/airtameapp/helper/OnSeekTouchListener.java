/*
 * Horizontal swipes on the fullscreen seek area move the playback position. Down records the start
 * x and time, pauses playback if it was running and shows the fullscreen bar. Each move seeks
 * relative to that start, and up or cancel resumes playback if it was playing and hides the bar.
 * The prepared listener attaches this handler once the duration is known to be positive.
 */
package com.ixterel.airtameapp.helper;

import android.view.MotionEvent;
import android.view.View;

class OnSeekTouchListener implements View.OnTouchListener {
    private static final float SWIPE_TIME_MAX = 120000.0f;
    private float deltaTime;
    private int firstTime;
    private float firstX;
    private boolean isPlaying;
    final VideoController controller;

    OnSeekTouchListener(VideoController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                firstX = event.getRawX();
                firstTime = controller.video.getCurrentPosition();
                isPlaying = controller.video.isPlaying();
                if (isPlaying) {
                    controller.video.pause();
                } else if (!controller.prepared) {
                    controller.prepareVideo();
                }
                controller.fullscreenBar.setProgress(firstTime * 100 / controller.video.getDuration());
                controller.fullscreenBar.setVisibility(View.VISIBLE);
                return true;
            case MotionEvent.ACTION_MOVE:
                controller.pageLayout.requestDisallowInterceptTouchEvent(true);
                // A swipe across the full width spans 120000 ms, so on a 1080-pixel screen, 540
                // pixels to the right moves 60000 ms ahead.
                deltaTime = (event.getRawX() - firstX) / controller.display.widthPixels * SWIPE_TIME_MAX;
                controller.adjustSeek((int)(firstTime + deltaTime));
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isPlaying) {
                    controller.video.start();
                    controller.adjustPlaying();
                }
                controller.pageLayout.requestDisallowInterceptTouchEvent(false);
                controller.fullscreenBar.setVisibility(View.GONE);
        }
        // Only down is consumed here, and that is enough for the rest of the gesture to keep
        // coming to this view.
        return false;
    }
}
