/*
 * When playback reaches the end, this puts the page back in its idle state. The play icon is
 * shown, progress and time return to zero, and the still image and thumbnail appear over a hidden
 * video view.
 */
package com.ixterel.airtameapp.helper;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import com.ixterel.airtameapp.R;

class OnVideoCompletionListener implements MediaPlayer.OnCompletionListener {
    final VideoController controller;

    OnVideoCompletionListener(VideoController controller) {
        this.controller = controller;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("IxterelPresent", "onCompletion");
        controller.playButton.setBackgroundResource(R.drawable.btn_play);
        controller.playButton.setVisibility(View.VISIBLE);
        controller.progressBar.setProgress(0);
        controller.currentTime.setText(Utils.timeToString(0));
        controller.image.setVisibility(View.VISIBLE);
        controller.thumbnail.setVisibility(View.VISIBLE);
        // prepared stays true, so the next play press starts at once without the loading
        // indicator.
        controller.video.setVisibility(View.GONE);
    }
}
