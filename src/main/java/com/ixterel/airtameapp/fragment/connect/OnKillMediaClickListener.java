package com.ixterel.airtameapp.fragment.connect;

import android.view.View;

import com.ixterel.airtameapp.helper.Utils;

/**
 * Handles taps on the kill-media button. With a connected service it kills the media and collapses
 * the bar, and the collapse then dismisses the dialog. Without a service only the tap is logged.
 */
class OnKillMediaClickListener implements View.OnClickListener {
    final ExpandFragment expandFragment;

    OnKillMediaClickListener(ExpandFragment expandFragment) {
        this.expandFragment = expandFragment;
    }

    @Override
    public void onClick(View v) {
        if (expandFragment.ixterelService != null) {
            expandFragment.ixterelService.killMedia();
            expandFragment.collapsePlaying();
        }
        Utils.logEvent("Expand Bar", "pressed kill", expandFragment.getActivity().getApplication());
    }
}
