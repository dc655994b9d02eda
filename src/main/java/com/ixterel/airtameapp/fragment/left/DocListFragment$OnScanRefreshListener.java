package com.ixterel.airtameapp.fragment.left;

import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;

import com.ixterel.airtameapp.data.manager.MainDataManager;

class DocListFragment$OnScanRefreshListener implements OnRefreshListener {

    final DocListFragment fragment;

    DocListFragment$OnScanRefreshListener(final DocListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Non-cloud modes wipe their data and show loading before rescanning. Cloud modes rescan and
     * keep the current list.
     */
    @Override
    public void onRefresh() {
        if (!MainDataManager.isCloud(fragment.modeId)) {
            fragment.clearData();
        }
        fragment.startScan();
    }

}
