package com.ixterel.airtameapp.adapter;

import android.view.View;

class FullscreenAdapter$OnRetryClickListener implements View.OnClickListener
{
    final FullscreenAdapter adapter;
    private View view;

    public FullscreenAdapter$OnRetryClickListener(FullscreenAdapter fullscreenAdapter, View view) {
        super();
        this.adapter = fullscreenAdapter;
        this.view = view;
    }

    
    public void onClick(View clickedView) {
        // Each tap starts a fresh LoadImage at the adapter's current scaleFactor, kept in the
        // page's slot so that destroyItem and stopThreads can cancel it.
        adapter.threadList.append((Integer) this.view.getTag(), new FullscreenAdapter$LoadImage(adapter).execute(new View[] { this.view }));
    }
}
