/*
 * Touch handler for the seek area: while a finger drags it, the page layout's parents are told not
 * to intercept, and that request is lifted when the gesture ends.
 */
package com.ixterel.airtameapp.helper;

import android.view.MotionEvent;
import android.view.View;

class OnInterceptTouchListener implements View.OnTouchListener {
    final VideoController controller;

    OnInterceptTouchListener(VideoController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down event is what makes the later move and up events arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                controller.pageLayout.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                controller.pageLayout.requestDisallowInterceptTouchEvent(false);
                break;
        }
        return false;
    }
}
