/*
 * A click on the page layout asks the layout manager to toggle the page at the controller's
 * position.
 */
package com.ixterel.airtameapp.helper;

import android.view.View;

class OnLayoutClickListener implements View.OnClickListener {
    final VideoController controller;

    OnLayoutClickListener(VideoController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        controller.layoutManager.toggle(controller.position);
    }
}
