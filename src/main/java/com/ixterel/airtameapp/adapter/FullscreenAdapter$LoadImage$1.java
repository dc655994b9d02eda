package com.ixterel.airtameapp.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.LinearLayout;

class FullscreenAdapter$LoadImage$1 extends AnimatorListenerAdapter
{
    final FullscreenAdapter$LoadImage loadImage;
    final LinearLayout loading;

    FullscreenAdapter$LoadImage$1(FullscreenAdapter$LoadImage image, LinearLayout linearLayout) {
        super();
        this.loadImage = image;
        this.loading = linearLayout;
    }

    
    /**
     * 8 is View.GONE. The loading layout is hidden only after its fade-out has finished.
     */
    public void onAnimationEnd(Animator animator) {
        this.loading.setVisibility(8);
    }
}
