/*
 * Passes a present-button tap to the fragment's callback, which is the host activity or, after
 * detach, a no-op. The tap is then logged if an activity is still attached.
 */
package com.ixterel.airtameapp.fragment.connect;

import android.view.View;

import com.ixterel.airtameapp.helper.Utils;

class OnPresentClickListener implements View.OnClickListener {
     final IxterelFragment fragment;

    OnPresentClickListener(IxterelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.callback.startPresent();
        if (fragment.getActivity() != null)
            Utils.logEvent("Ixterel Bar", "pressed present", fragment.getActivity().getApplication());
    }
}
