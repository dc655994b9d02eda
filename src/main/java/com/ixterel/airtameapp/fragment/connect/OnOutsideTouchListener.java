package com.ixterel.airtameapp.fragment.connect;

import android.view.MotionEvent;
import android.view.View;

/**
 * Collapses the expanded bar on any touch that reaches the dialog's root view, and consumes the
 * event so nothing else handles it.
 */
class OnOutsideTouchListener implements View.OnTouchListener {
    final ExpandFragment expandFragment;

    OnOutsideTouchListener(ExpandFragment expandFragment) {
        this.expandFragment = expandFragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        expandFragment.collapsePlaying();
        return true;
    }
}
