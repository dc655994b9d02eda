/*
 * Play button handler. It pauses a playing video and starts one that is already prepared.
 * Otherwise it shows the tutorial the first time, or starts preparing and sets playOnPrepared so
 * that the prepared listener starts playback.
 */
package com.ixterel.airtameapp.helper;

import android.view.View;

class OnPlayButtonClickListener implements View.OnClickListener {
    final VideoController controller;

    OnPlayButtonClickListener(VideoController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        if (controller.video.isPlaying()) {
            controller.pauseVideo();
        } else {
            if (controller.prepared) {
                controller.replaceImageByVideo();
                controller.video.start();
                controller.adjustPlaying();
            } else {
                if (!controller.tutorialShown) {
                    controller.showVideoTutorial();
                    // This runs after showVideoTutorial has set tutorialShown, so the stored flag
                    // is true.
                    controller.saveTutorialState();
                } else {
                    controller.prepareVideo();
                    controller.playOnPrepared = true;
                }
            }
        }
    }
}
