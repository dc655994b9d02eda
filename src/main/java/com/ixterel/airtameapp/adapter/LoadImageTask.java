/*
 * Loads one grid thumbnail in the background for GridAdapter and fades it into its ImageView. It
 * reads the bitmap from BitmapHolder, or extracts and caches it through DiskManager, falling back
 * to the adapter's broken icon. On completion it shows the result only if the view still carries
 * the same position tag and that position is on screen. In every finishing path it removes itself
 * from the adapter's threadList.
 */
package com.ixterel.airtameapp.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.helper.BitmapHolder;

class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {
    final GridAdapter adapter;
    private GridView gridView;
    ImageView imageView;
    int position;

    public LoadImageTask(GridAdapter adapter, ImageView imageView, GridView gridView) {
        this.adapter = adapter;
        this.imageView = imageView;
        this.gridView = gridView;
        // Captured before execute, so it holds the tag setupViewHolder has just set.
        position = (Integer) imageView.getTag();
    }

    private void animateGridCell() {
        imageView.setAlpha(0f);
        imageView.animate()
                .alpha(1f)
                .setDuration(adapter.animationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (isVisible()) {
                            imageView.requestLayout();
                        } else {
                            Log.w("IxterelPresent", "onAnimationEnd too late " + position);
                        }
                        super.onAnimationEnd(animation);
                    }
                });
    }

    /**
     * The visible range is inclusive at both ends: with 10 to 21 on screen, 10 and 21 pass but 22
     * does not.
     */
    final boolean isVisible() {
        int firstPosition = gridView.getFirstVisiblePosition();
        int lastPosition = gridView.getLastVisiblePosition();
        if ((position < firstPosition) || (position > lastPosition)) {
        	return false;
        }
        return true;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        // GridAdapter passes the same position as the tag.
        int pos = (Integer)params[0];
        Bitmap bitmap = BitmapHolder.get(adapter.media, pos);
        if (bitmap == null) {
            bitmap = DiskManager.extractThumbnail(adapter.media, pos, adapter.thumbnailSize);
            if (bitmap != null) {
                BitmapHolder.put(adapter.media, pos, bitmap);
            } else {
                bitmap = adapter.brokenIcon;
            }
        }
        return bitmap;
    }

    @Override
    protected void onCancelled() {
        adapter.threadList.remove(this);
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A recycled ImageView now tagged with another position must not receive this bitmap.
        if (!imageView.getTag().equals(position)) {
            Log.w("IxterelPresent", "Discard thumbnail " + position);
        } else if (isVisible()) {
            Log.d("IxterelPresent", "Set thumbnail " + position);
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            animateGridCell();
        } else {
            Log.w("IxterelPresent", "onPostExecute too late " + position);
        }
        // Whether shown or discarded, the task leaves the adapter's pending list.
        adapter.threadList.remove(this);
    }
}
