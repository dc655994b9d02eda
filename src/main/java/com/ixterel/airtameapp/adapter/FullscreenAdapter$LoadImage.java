package com.ixterel.airtameapp.adapter;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.addons.disk.DiskManager;

/**
 * Decodes a thumbnail off the UI thread. On failure it retries smaller, hands off to a download,
 * or offers a tap to retry.
 */
class FullscreenAdapter$LoadImage extends AsyncTask<View, Void, Bitmap>
{
    final FullscreenAdapter adapter;
    private View view;
    private int pos;

    FullscreenAdapter$LoadImage(FullscreenAdapter fullscreenAdapter) {
        super();
        this.adapter = fullscreenAdapter;
    }

    private void fadeInImage(ImageView imageView, LinearLayout linearLayout) {
        imageView.setAlpha(0.0F);
        imageView.setVisibility(0);
        imageView.animate().alpha(1.0F).setDuration(this.adapter.shortAnimationDuration).setListener(null);
        // A null listener on the image clears any listener left on that view's animator from an
        // earlier run.
        linearLayout.animate().alpha(0.0F).setDuration(this.adapter.shortAnimationDuration).setListener(new FullscreenAdapter$LoadImage$1(this, linearLayout));
    }

    private void showBitmap(Bitmap bitmap) {
        ImageView contentView = (ImageView)this.view.findViewById(R.id.activity_fullscreen_content);
        contentView.setImageBitmap(bitmap);
        ImageView placeholderView = (ImageView)this.view.findViewById(R.id.activity_fullscreen_placeholder);
        LinearLayout loadingLayout = (LinearLayout)this.view.findViewById(R.id.activity_fullscreen_place_holder);
        // Fade in only while the loading layout is visible. Otherwise swap the views at once.
        if (loadingLayout.getVisibility() == View.VISIBLE)
            fadeInImage(contentView, loadingLayout);
        else
        {
            loadingLayout.setVisibility(8);
            placeholderView.setVisibility(8);
            contentView.setVisibility(0);
        }
    }

    private void showRetry() {
        TextView textView = (TextView)this.view.findViewById(R.id.activity_fullscreen_text_holder);
        textView.setText("Tap to retry");
        textView.setVisibility(View.VISIBLE);
        ((LinearLayout)this.view.findViewById(R.id.activity_fullscreen_place_holder)).setOnClickListener(new FullscreenAdapter$OnRetryClickListener(adapter, this.view));
    }

    protected Bitmap doInBackground(View[] views) {
        this.view = views[0];
        this.pos = ((Integer)this.view.getTag()).intValue();
        // Budget = 2,073,600 / scaleFactor, e.g. 1 → 2,073,600; 2 → 1,036,800; 8 → 259,200.
        return DiskManager.extractThumbnail(this.adapter.media, this.pos, 1920*1080 / this.adapter.scaleFactor, true);
    }

    protected void onCancelled() {
        Log.e("IxterelPresent", "LoadImage onCancelled " + this.pos + " (" + this.adapter.threadList.size() + ")");
        this.adapter.removeThread(this);
        super.onCancelled();
    }

    protected void onPostExecute(Bitmap bitmap) {
        // stays true while a follow-up task has taken this position's slot
        boolean followUpStarted = true;
        if (bitmap == null) {
            if (this.adapter.media.isCloudImage()) {
                AsyncTask<View, Void, Bitmap> downloadTask = new FullscreenAdapter$DownloadImage(adapter).execute(new View[] { this.view });
                // The download task replaces this task in the position's slot.
                this.adapter.threadList.append(this.pos, downloadTask);
            } else {
                Log.e("IxterelPresent", "onPostExecute retry " + this.adapter.scaleFactor);
                // scaleFactor goes 1 → 2 → 4 → 8, so a local image gets at most three smaller
                // retries before showRetry.
                if (this.adapter.scaleFactor < 8) {
                    this.adapter.scaleFactor *= 2;
                    AsyncTask<View, Void, Bitmap> retryTask = new FullscreenAdapter$LoadImage(adapter).execute(new View[] { this.view });
                    this.adapter.threadList.append(this.pos, retryTask);
                } else {
                    showRetry();
                    followUpStarted = false;
                }
            }
        } else {
            // The bitmap is not shown while the layout manager reports this position as playing.
            if (!this.adapter.layoutManager.isPlaying(this.pos)) {
                showBitmap(bitmap);
            }
            followUpStarted = false;
        }
        // Free the slot only when no follow-up took it. Otherwise this would drop the new task.
        if (!followUpStarted) {
            this.adapter.threadList.remove(this.pos);
        }
    }
}
