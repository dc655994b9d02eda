package com.ixterel.airtameapp.fragment.left;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.helper.BitmapHolder;

/**
 * Runs one scan off the UI thread and refreshes the fragment's list when done. A cancelled task
 * skips onPostExecute.
 */
class DocListFragment$ScanTask extends AsyncTask<Void, Void, Void> {

    final DocListFragment fragment;

    DocListFragment$ScanTask(final DocListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Void... args) {
        Log.d(DocListFragment.TAG, "FileListFragment ScanTask doInBackground.. (" + fragment.modeId + ", "
                + fragment.tabPosition + ")");

        // The fragment may be detached or its activity closing by the time this runs, so no scan
        // is done then.
        FragmentActivity activity = fragment.getActivity();
        if (activity != null && !activity.isFinishing()) {
            String path = fragment.dataManager.getFolderPath();
            // At the root every source is scanned. Otherwise only the current folder is scanned.
            if (fragment.dataManager.isRoot()) {
                fragment.dataManager.scanAll(activity);
            } else {
                fragment.dataManager.scanDir(activity, path);
            }
        } else {
            Log.e(DocListFragment.TAG, "activity is finishing, abort scan");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void mimeType) {
        super.onPostExecute(mimeType);
        FragmentActivity activity = fragment.getActivity();
        if (activity != null && !activity.isFinishing()) {
            // The view may have been destroyed while scanning. The data is kept, but the UI is
            // left alone.
            if (fragment.listView == null) {
                Log.e(DocListFragment.TAG, "onPostExecute adapter not ready!");
            } else {
                if (fragment.swipeContainer != null) fragment.swipeContainer.setRefreshing(false);
                boolean isCloud = MainDataManager.isCloudExplorer(fragment.modeId, fragment.tabPosition);
                // Cloud explorers always clear bitmaps. The grid is refreshed only for non-cloud
                // data that changed.
                if (fragment.dataManager.hasChanged() || isCloud) {
                    Log.d(DocListFragment.TAG, "Refresh file list..");
                    BitmapHolder.clearAll();
                    if (!isCloud) {
                        fragment.callback.refreshGrid();
                    }
                }
                fragment.refreshList();
            }
        } else {
            Log.e(DocListFragment.TAG, "finished activity");
        }
    }

}
