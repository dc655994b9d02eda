package com.ixterel.airtameapp.fragment.connect;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.MediaModel;

/**
 * Crops the current media image to a circle of imageSize pixels on a background thread.
 */
class getImage extends AsyncTask<MediaModel, Void, Bitmap> {

    final ExpandFragment expandFragment;

    getImage(ExpandFragment expandFragment) {
        this.expandFragment = expandFragment;
    }

    @Override
    protected Bitmap doInBackground(MediaModel... params) {
        // Only the first argument is used.
        return Utils.cropCircle(params[0].getCurrentImage(), expandFragment.imageSize);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        expandFragment.playingImage.setImageBitmap(bitmap);
        // Clears the handle so that stopThread has nothing to cancel once loading has finished.
        expandFragment.thread = null;
    }
}
