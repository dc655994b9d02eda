/*
 * Restarts loading of one slide into its existing view when the retry prompt is tapped, using the
 * adapter's current scaleFactor.
 */
package com.ixterel.airtameapp.adapter;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final PresentAdapter adapter;
    private int pos;
    private View view;

    public RetryClickListener(PresentAdapter adapter, int pos, View view) {
        this.adapter = adapter;
        this.pos = pos;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        new LoadSlideTask(adapter, view, pos).execute();
    }
}
