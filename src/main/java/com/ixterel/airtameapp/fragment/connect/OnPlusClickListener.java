package com.ixterel.airtameapp.fragment.connect;

import android.view.View;

/**
 * Each tap on the plus icon opens the expanded button bar (IxterelFragment) or collapses it
 * (ExpandFragment).
 */
class OnPlusClickListener implements View.OnClickListener {
    final IxterelFragment fragment;
    final ExpandFragment expandFragment;

    OnPlusClickListener(IxterelFragment fragment) {
        this.fragment = fragment;
        this.expandFragment = null;
    }

    OnPlusClickListener(ExpandFragment expandFragment) {
        this.fragment = null;
        this.expandFragment = expandFragment;
    }

    @Override
    public void onClick(View view) {
        if (fragment != null) {
            fragment.expandButtons();
        } else {
            // Plus only collapses; the bar expands when the dialog is built.
            expandFragment.collapsePlaying();
        }
    }
}
