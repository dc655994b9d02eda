package com.ixterel.airtameapp.fragment.connect;

import android.content.Intent;
import android.view.View;

import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.MediaModel;

/**
 * Handles taps on the playing thumbnail. When the service is connected and has media, it starts
 * the activity class that the MediaModel supplies, with the from_notification extra set to true,
 * so the user returns to that media's screen.
 */
class OnPlayingClickListener implements View.OnClickListener {
    final ExpandFragment expandFragment;

    OnPlayingClickListener(ExpandFragment expandFragment) {
        this.expandFragment = expandFragment;
    }

    @Override
    public void onClick(View v) {
        if (expandFragment.ixterelService != null) {
            MediaModel media = expandFragment.ixterelService.getMedia();
            // Nothing opens when no media is set, but the tap is still logged below.
            if (media != null) {
                Intent intent = new Intent(expandFragment.getActivity(), media.getClazz());
                intent.putExtra("com.ixterel.airtameapp.from_notification", true);
                expandFragment.startActivity(intent);
            }
        }
        Utils.logEvent("Expand Bar", "pressed resume", expandFragment.getActivity().getApplication());
    }
}
