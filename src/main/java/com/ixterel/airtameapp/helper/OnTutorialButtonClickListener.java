package com.ixterel.airtameapp.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class OnTutorialButtonClickListener implements View.OnClickListener {
    final VideoController controller;

    OnTutorialButtonClickListener(VideoController controller) {
        this.controller = controller;
    }

    /**
     * The overlay becomes GONE only after the fade ends, so it stays visible while fading. Then
     * the play button's rule applies: a video already prepared starts at once, else it is
     * prepared and starts when onPrepared fires.
     */
    @Override
    public void onClick(View v) {
        controller.videoTutorial.animate().alpha(0f).setDuration(controller.shortAnimationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                controller.videoTutorial.setVisibility(View.GONE);
            }
        });
        new OnPlayButtonClickListener(controller).onClick(v);
    }
}
