/*
 * Loads one slide image for PresentAdapter in the background and shows it in the slide's view. The
 * task registers itself in the adapter's threadList under its order position as soon as it is
 * built. If extraction fails, it doubles the adapter's scaleFactor and starts a fresh task for a
 * smaller image, until the factor reaches 8. After that it shows a tap-to-retry prompt. On success
 * it frames the bitmap in big mode and fades it in over the progress view.
 */
package com.ixterel.airtameapp.adapter;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.helper.Utils;

class LoadSlideTask extends AsyncTask<Object, Void, Bitmap> {
    final PresentAdapter adapter;
    private int pos;
    private View view;

    public LoadSlideTask(PresentAdapter adapter, View view, int pos) {
        this.adapter = adapter;
        this.view = view;
        this.pos = pos;
        Log.d("IxterelPresent", "new LoadSlide " + pos + " (" + adapter.threadList.size() + ")..");
        // Registering in the constructor lets PresentAdapter.cancelThread find the task under its
        // order position even before execute runs.
        adapter.threadList.append(pos, this);
    }

    private void fadeInImage(final ImageView slideImage, final LinearLayout progress) {
        slideImage.setAlpha(0f);
        slideImage.setVisibility(View.VISIBLE);
        slideImage.animate()
                .alpha(1f)
                .setDuration(adapter.shortAnimationDuration)
                .setListener(null);
        progress.animate()
                .alpha(0f)
                .setDuration(adapter.shortAnimationDuration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }
                });
    }

    private void showBitmap(Bitmap bitmap) {
        ImageView slideImage = view.findViewById(R.id.slide_image);
        if (adapter.isBig) {
            slideImage.setImageBitmap(Utils.addBorderShadow(bitmap, adapter.frame, adapter.frameWidth));
            // The framed copy is what the view keeps; the extracted bitmap is recycled right
            // after.
            bitmap.recycle();
        } else {
            slideImage.setImageBitmap(bitmap);
        }
        ImageView placeHolder = view.findViewById(R.id.place_holder);
        LinearLayout progress = view.findViewById(R.id.slide_progress);

        // Manage visibility of views
        if (progress.getVisibility() == View.VISIBLE) {
            // A showing progress view is cross-faded out while the image fades in; otherwise the
            // cached placeholder is hidden and the image shown at once.
            fadeInImage(slideImage, progress);
        } else {
            progress.setVisibility(View.GONE);
            placeHolder.setVisibility(View.GONE);
            slideImage.setVisibility(View.VISIBLE);
        }
    }

    private void showRetry() {
        TextView progressText = view.findViewById(R.id.slide_text);
        progressText.setText("Tap to retry");
        progressText.setVisibility(View.VISIBLE);
        LinearLayout progress = view.findViewById(R.id.slide_progress);
        // Tapping the progress area starts a fresh LoadSlideTask for the same slide and view.
        progress.setOnClickListener(new RetryClickListener(adapter, pos, view));
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        // The requested size is a pixel count shrunk by scaleFactor: a 1280 by 540 big pager with
        // scaleFactor 2 asks for 345600 pixels.
        return DiskManager.extractThumbnail(adapter.media, pos, adapter.pagerHeight * adapter.pagerWidth / adapter.scaleFactor);
    }

    @Override
    protected void onCancelled() {
        Log.e("IxterelPresent", "LoadSlide onCancelled " + pos + " (" + adapter.threadList.size() + ")");
        // A newer task may own the slot by now.
        if (adapter.threadList.get(pos) == this) adapter.threadList.remove(pos);
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Unregister before a retry task registers itself under the same position
        adapter.threadList.remove(pos);
        if (bitmap == null) {
            Log.e("IxterelPresent", "onPostExecute retry " + adapter.scaleFactor);
            if (adapter.scaleFactor < 8) {
                // scaleFactor lives on the adapter, so it goes 1, 2, 4, 8 across failures and
                // stays raised for later slides; a failure at 8 shows the retry prompt.
                adapter.scaleFactor *= 2;
                new LoadSlideTask(adapter, view, pos).execute();
            } else {
                showRetry();
            }
        } else {
            showBitmap(bitmap);
        }
    }
}
