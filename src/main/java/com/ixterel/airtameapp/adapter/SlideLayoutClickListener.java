/*
 * Forwards a tap on a slide frame to the activity with the pager mode and the position tagged in
 * setupView.
 */
package com.ixterel.airtameapp.adapter;

import android.view.View;

class SlideLayoutClickListener implements View.OnClickListener {
    final PresentAdapter adapter;

    SlideLayoutClickListener(PresentAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.activity.onSlideLayoutClicked(adapter.isBig, (Integer) v.getTag());
    }
}
