/*
 * Runs when the video view finishes preparing. It marks the controller prepared and swaps the
 * loading indicator and still images for the player. If the duration is valid, it shows that
 * duration, enables swipe seeking, seeks to the start point and starts playback when one was
 * requested.
 */
package com.ixterel.airtameapp.helper;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

class OnVideoPreparedListener implements MediaPlayer.OnPreparedListener {
    final VideoController controller;

    OnVideoPreparedListener(VideoController controller) {
        this.controller = controller;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        controller.prepared = true;
        controller.loadingIndicator.setVisibility(View.GONE);
        controller.image.setVisibility(View.GONE);
        controller.thumbnail.setVisibility(View.GONE);
        controller.playButton.setVisibility(controller.bookmark > 0 ? View.GONE : View.VISIBLE);

        int duration = mp.getDuration();
        if (duration <= 0) {
            Log.e("IxterelPresent", "Video not valid " + duration);
        } else {
            controller.totalTime.setText(Utils.timeToString(duration));
            controller.fullscreenSeek.setOnTouchListener(new OnSeekTouchListener(controller));

            // Resume from the bookmark, else from the seek bar position set before preparing
            int progress = controller.progressBar.getProgress();
            // With no bookmark and the bar at 25 on a 200000 ms video, this gives 50000.
            int newProgress = controller.bookmark > 0 ? controller.bookmark :
                    progress > 0 ? duration * progress / 100 : 0;

            if (newProgress > 0) {
                controller.seekTo(newProgress);
                // In that example the bar is set back to 25; with a bookmark, the value is
                // recomputed from the bookmark.
                controller.progressBar.setProgress(newProgress * 100 / duration);
                controller.currentTime.setText(Utils.timeToString(newProgress));
            }

            // Cleared so that the bookmark applies to this preparation only.
            controller.bookmark = 0;
            if (controller.playOnPrepared) {
                controller.video.start();
                controller.adjustPlaying();
            }
        }
    }
}
