package com.ixterel.airtameapp.adapter;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.manager.MainDataManager;

/**
 * Used for cloud images when the local thumbnail fails. It downloads the slide, then decodes it.
 */
class FullscreenAdapter$DownloadImage extends AsyncTask<View, Void, Bitmap>
{
    final FullscreenAdapter adapter;
    private View view;
    private int pos;

    FullscreenAdapter$DownloadImage(FullscreenAdapter fullscreenAdapter) {
        this.adapter = fullscreenAdapter;
    }

    
    protected Bitmap doInBackground(View[] views) {
        this.view = views[0];
        this.pos = ((Integer)this.view.getTag()).intValue();
        ItemInfo itemInfo = this.adapter.media.getItemInfo(this.pos);
        String slidePath = this.adapter.media.getSlidePath(this.pos, true);
        MainDataManager.getManager(this.adapter.originalMenuPosition, 0).downloadImage(itemInfo.getMetadata(), slidePath, true);
        // 1920*1080 = 2,073,600 pixels. Unlike LoadImage, this ignores scaleFactor.
        return DiskManager.extractThumbnail(this.adapter.media, this.pos, 1920*1080, true);
    }
    
    
    protected void onCancelled() {
        Log.e("IxterelPresent", "DownloadImage onCancelled " + this.pos + " (" + this.adapter.threadList.size() + ")");
        this.adapter.removeThread(this);
        super.onCancelled();
    }
    
    
    protected void onPostExecute(Bitmap bitmap) {
        // On null, nothing is shown and no further attempt follows.
        if (bitmap != null) {
            ImageView imageView = (ImageView)this.view.findViewById(R.id.activity_fullscreen_content);
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(0);
            ((ImageView)this.view.findViewById(R.id.activity_fullscreen_placeholder)).setVisibility(8);
        }
        this.adapter.threadList.remove(this.pos);
    }
}
