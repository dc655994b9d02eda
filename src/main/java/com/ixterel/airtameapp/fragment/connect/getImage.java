package com.ixterel.airtameapp.fragment.connect;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.MediaModel;

class getImage extends AsyncTask<MediaModel, Void, Bitmap> {
    final IxterelFragment fragment;

    getImage(IxterelFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Bitmap doInBackground(MediaModel... params) {
        // Runs off the main thread; crops the current image to a circle imageSize pixels across.
        return Utils.cropCircle(params[0].getCurrentImage(), fragment.imageSize);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        fragment.expandImage.setImageBitmap(bitmap);
        // Marks no task in flight; a cancelled task never gets here.
        fragment.thread = null;
    }
}
