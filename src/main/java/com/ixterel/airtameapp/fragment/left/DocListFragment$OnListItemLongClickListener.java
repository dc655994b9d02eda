package com.ixterel.airtameapp.fragment.left;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.ixterel.airtameapp.conversion.ConversionManager.ConversionState;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.media.ListMediaModel;
import com.ixterel.airtameapp.media.MediaModel;

/**
 * A long press offers the clear dialog only for converted, non-image files on explorer tabs.
 */
class DocListFragment$OnListItemLongClickListener implements AdapterView.OnItemLongClickListener {

    final DocListFragment fragment;

    DocListFragment$OnListItemLongClickListener(final DocListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer is not a file, so the press is not consumed.
        if (fragment.isFooterPressed(position)) {
            Log.e(DocListFragment.TAG, "onItemLongClick pressed footer!");
            return false;
        } else {
            MediaModel media = new ListMediaModel(fragment.modeId, fragment.tabPosition, position);
            ItemInfo info = media.getItemInfo();
            if (!info.isImage() && MainDataManager.isExplorer(media.getTabPosition())) {
                if (info.getStatus().state == ConversionState.COMPLETE) {
                    fragment.showClearDialog(position, media);
                    // Only this branch consumes the long press. Every other case returns false.
                    return true;
                }
            }
            return false;
        }
    }

}
