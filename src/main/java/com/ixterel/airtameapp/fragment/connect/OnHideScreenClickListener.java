package com.ixterel.airtameapp.fragment.connect;

import android.view.View;

import com.ixterel.airtameapp.helper.Utils;

/**
 * Handles taps on the hide-screen button. With a connected service it toggles screen hiding, then
 * reads the icon back so the button matches the new state. The tap is logged even without a
 * service.
 */
class OnHideScreenClickListener implements View.OnClickListener {
    final ExpandFragment expandFragment;

    OnHideScreenClickListener(ExpandFragment expandFragment) {
        this.expandFragment = expandFragment;
    }

    @Override
    public void onClick(View v) {
        if (expandFragment.ixterelService != null) {
            expandFragment.ixterelService.toggleHideScreen();
            expandFragment.hideScreen.setBackgroundResource(expandFragment.ixterelService.getHideScreenIcon());
        }
        Utils.logEvent("Expand Bar", "pressed hide", expandFragment.getActivity().getApplication());
    }
}
