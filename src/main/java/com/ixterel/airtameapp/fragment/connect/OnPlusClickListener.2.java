package com.ixterel.airtameapp.fragment.connect;

import android.view.View;

class OnPlusClickListener implements View.OnClickListener {
    final ExpandFragment expandFragment;

    OnPlusClickListener(ExpandFragment expandFragment) {
        this.expandFragment = expandFragment;
    }

    @Override
    public void onClick(View v) {
        // Plus only collapses; the bar expands when the dialog is built.
        expandFragment.collapsePlaying();
    }
}
