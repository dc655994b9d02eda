/*
 * Feeds a ViewPager of slides in two modes. In big mode each page shows a framed slide, and one
 * extra end-of-slideshow page follows the last. Small mode is a strip of thumbnails where every
 * page except the current one is dimmed. Each slide page shows a cached bitmap or a progress view
 * at once and starts a LoadSlideTask for the full image. Tasks are kept in threadList under the
 * slide's order position and are cancelled when a page is recreated, destroyed or stopped.
 * LoadSlideTask reads the size, frame and scaleFactor fields directly.
 */
package com.ixterel.airtameapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixterel.airtameapp.PresentActivity;
import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.helper.BitmapHolder;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.FontManager.FontType;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.MediaModel;

public class PresentAdapter extends PagerAdapter {
    PresentActivity activity;
    int pagerHeight;
    int pagerWidth;
    MediaModel media;
    /**
     * Shared by every LoadSlideTask and raised by them after failed extractions; nothing here
     * resets it.
     */
    int scaleFactor = 1;
    boolean isBig;
    /**
     * Keyed by media.getSelectedPosition, not by pager position.
     */
    SparseArray<AsyncTask<Object, Void, Bitmap>> threadList = new SparseArray<>();

    Drawable frame;
    int frameWidth;
    int shortAnimationDuration;

    public PresentAdapter(PresentActivity activity, MediaModel media, boolean isBig) {
        this.activity = activity;
        this.media = media;
        frame = activity.getResources().getDrawable(R.drawable.frame);
        frameWidth = activity.getResources().getDimensionPixelSize(R.dimen.frame_width);
        DisplayMetrics metrics = Utils.getDisplayMetrics(activity);
        // Big mode uses two thirds of the screen height and half its width, so 1920 by 1080 gives
        // 1280 by 540; small mode uses a fixed 50 by 100.
        pagerHeight = isBig ? metrics.heightPixels * 2 / 3 : 50;
        pagerWidth = isBig ? metrics.widthPixels * 1 / 2 : 100;
        shortAnimationDuration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.isBig = isBig;
    }

    private void cancelThread(int pos) {
        AsyncTask<Object, Void, Bitmap> task = threadList.get(pos);
        if (task != null) {
            Log.w("IxterelPresent", "cancel LoadSlide! " + pos + " (" + threadList.size() + ")");
            task.cancel(true);
        }
        // Clearing the slot lets the next task register under the same key.
        threadList.remove(pos);
    }

    private void cleanUpBitmap(FrameLayout layout) {
        ImageView image = layout.findViewById(R.id.slide_image);
        if (image != null) {
            Drawable currentDrawable = image.getDrawable();
            if (currentDrawable != null) {
                // Recycles the bitmap Utils.drawableToBitmap returns for the shown drawable, then
                // detaches the image so the view holds no reference.
                Bitmap bitmap = Utils.drawableToBitmap(currentDrawable);
                if (bitmap != null) {
                    Log.w("IxterelPresent", "Present cleanUpBitmap.. size=" + bitmap.getByteCount());
                    bitmap.recycle();
                }
            }
            image.setImageBitmap(null);
        }
    }

    private View setupLastSlide(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.carousel_item, parent, false);

        TextView progressText = layout.findViewById(R.id.slide_text);
        FontManager.setTypeface(activity.getBaseContext(), progressText, FontType.GOTHAM_ROUNDED_BOOK);
        progressText.setText("End of slideshow");
        progressText.setVisibility(View.VISIBLE);

        LinearLayout progress = layout.findViewById(R.id.slide_progress);
        progress.setVisibility(View.VISIBLE);

        return layout;
    }

    private View setupView(ViewGroup parent, int position) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.carousel_item, parent, false);

        TextView progressText = layout.findViewById(R.id.slide_text);
        FontManager.setTypeface(activity.getBaseContext(), progressText, FontType.GOTHAM_ROUNDED_BOOK);

        FrameLayout slideFrame = layout.findViewById(R.id.slide_frame);
        // The tag gives SlideLayoutClickListener the pager position of the tapped slide.
        slideFrame.setTag(position);
        slideFrame.setOnClickListener(new SlideLayoutClickListener(this));

        LinearLayout progress = layout.findViewById(R.id.slide_progress);
        ImageView placeHolder = layout.findViewById(R.id.place_holder);
        Bitmap bitmap = BitmapHolder.get(media, position);
        if (bitmap != null) {
            // Cached thumbnails get half the frame width, while LoadSlideTask frames the full
            // image with the whole width.
            bitmap = isBig ? Utils.addBorderShadow(bitmap, frame, frameWidth / 2) : bitmap;
            placeHolder.setImageBitmap(bitmap);
            placeHolder.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.VISIBLE);
        }

        int orderPosition = media.getSelectedPosition(position);
        // Cancelling first keeps one load per order position when a page is recreated.
        cancelThread(orderPosition);
        new LoadSlideTask(this, layout, orderPosition).execute();

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Tasks are kept under the order position; the end-of-slideshow page has none.
        if (position < media.getNbItems(false)) cancelThread(media.getSelectedPosition(position));
        FrameLayout layout = (FrameLayout)object;
        cleanUpBitmap(layout);
        container.removeView(layout);
    }

    @Override
    public int getCount() {
        // Big mode adds the end-of-slideshow page, so 5 slides give 6 pages, and the last index,
        // 5, equals getNbItems.
        return media.getNbItems(false) + (isBig ? 1 : 0);
    }

    @Override
    public int getItemPosition(Object o) {
        return POSITION_NONE;
    }

    @Override
    public float getPageWidth(int position) {
        // These are fractions of the pager width: big pages take 60 percent, so part of the next
        // page stays visible; small ones take 10 percent.
        return isBig ? 0.6f : 0.1f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View layout;
        if ((position == media.getNbItems(false)) && isBig) {
            layout = setupLastSlide(container);
        } else {
            layout = setupView(container, position);
            // Small mode dims every thumbnail except the current one to half opacity.
            if (!isBig && (position != media.getCurrentPosition()))
                layout.setAlpha(0.5f);
        }
        layout.setTag(position);
        // The returned object is the view itself, which is what isViewFromObject compares against.
        container.addView(layout);
        return layout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setMedia(MediaModel media) {
        this.media = media;
    }

    public void stopThreads() {
        Log.d("IxterelPresent", "Stopping present threads");
        // Cancelled tasks remove their own entries in LoadSlideTask.onCancelled, so the map is not
        // cleared here.
        for (int i=0; i<threadList.size(); i++) {
            threadList.valueAt(i).cancel(true);
        }
    }
}
