package com.ixterel.airtameapp.fragment.connect;

import android.view.View;

/**
 * Each tap on the plus icon opens the expanded button bar.
 */
class OnPlusClickListener implements View.OnClickListener {
    final IxterelFragment fragment;

    OnPlusClickListener(IxterelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.expandButtons();
    }
}
