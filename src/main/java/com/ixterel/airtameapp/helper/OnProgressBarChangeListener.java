/*
 * Seeks the video by percent while the user drags the bar. Playback is paused during the drag and
 * resumed afterwards if it was running.
 */
package com.ixterel.airtameapp.helper;

import android.widget.SeekBar;

class OnProgressBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    private boolean isPlaying;
    final VideoController controller;

    OnProgressBarChangeListener(VideoController controller) {
        this.controller = controller;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Progress runs from 0 to 100, so 50 on a 240000 ms video seeks to 120000 ms.
            int seek = progress * controller.video.getDuration() / 100;
            controller.currentTime.setText(Utils.timeToString(seek));
            controller.seekTo(seek);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isPlaying = controller.video.isPlaying();
        if (isPlaying) {
            controller.video.pause();
        } else if (!controller.prepared) {
            // An unprepared video is only readied here; the prepared listener later seeks to the
            // bar's position.
            controller.prepareVideo();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (isPlaying) {
            controller.video.start();
            controller.adjustPlaying();
        }
    }
}
