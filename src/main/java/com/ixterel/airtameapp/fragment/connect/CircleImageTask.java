/*
 * Crops a media item's current image to a circle on a background thread and shows it in the image
 * view of whichever fragment created the task: the bar or the expanded bar. The constructor chosen
 * sets exactly one of the two fragment fields, and the other stays null.
 */
package com.ixterel.airtameapp.fragment.connect;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.MediaModel;

class CircleImageTask extends AsyncTask<MediaModel, Void, Bitmap> {
    final IxterelFragment fragment;

    final ExpandFragment expandFragment;

    CircleImageTask(IxterelFragment fragment) {
        this.fragment = fragment;
        this.expandFragment = null;
    }

    CircleImageTask(ExpandFragment expandFragment) {
        this.fragment = null;
        this.expandFragment = expandFragment;
    }

    @Override
    protected Bitmap doInBackground(MediaModel... params) {
        // Runs off the main thread; crops the current image to a circle imageSize pixels across.
        // Only the first argument is used.
        return Utils.cropCircle(params[0].getCurrentImage(), fragment != null ? fragment.imageSize : expandFragment.imageSize);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // Runs on the main thread, so the views can be touched here. Clearing the owner's thread
        // field marks that no crop is pending.
        if (fragment != null) {
            fragment.expandImage.setImageBitmap(bitmap);
            fragment.thread = null;
        } else {
            expandFragment.playingImage.setImageBitmap(bitmap);
            expandFragment.thread = null;
        }
    }
}
