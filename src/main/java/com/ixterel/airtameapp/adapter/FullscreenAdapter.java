/*
 * Backs a fullscreen pager of media pages, each showing a cached placeholder or a loading layout
 * until a decoded image arrives from a background task. instantiateItem maps the pager position to
 * a media position, inflates the page tagged with that position and starts a LoadImage task, kept
 * in threadList under the same position. A LoadImage that gets no bitmap hands over to
 * DownloadImage for cloud media, or retries with a doubled scaleFactor, and at last offers a tap
 * to retry; each follow-up task takes over the position's slot. destroyItem cancels the slot's
 * task before the page's bitmap is recycled and the view removed, and stopThreads cancels every
 * listed task. Taps toggle the layout manager for the page, and idle pan or zoom moves are passed
 * to the activity.
 */
package com.ixterel.airtameapp.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixterel.airtameapp.FullscreenActivity;
import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.addons.TouchImageView;
import com.ixterel.airtameapp.addons.TouchImageView.OnTouchImageViewListener;
import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.helper.BitmapHolder;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.FontManager.FontType;
import com.ixterel.airtameapp.helper.LayoutManager;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.helper.VideoController;
import com.ixterel.airtameapp.media.MediaModel;

public class FullscreenAdapter extends PagerAdapter {

	/**
	 * Menu position that DownloadImage uses to choose the MainDataManager manager for cloud
	 * downloads.
	 */
	final int originalMenuPosition;
	MediaModel media;
	FullscreenActivity activity;
	/**
	 * Platform short animation time in milliseconds, used for the placeholder fade.
	 */
	int shortAnimationDuration;
	/**
	 * Divisor of the 1920*1080 size passed to extractThumbnail; one field for all pages, doubled
	 * by LoadImage after a failed decode, up to 8.
	 */
	int scaleFactor = 1;
	LayoutManager layoutManager;
    /**
     * Media position to the task now loading that page; a later task for the same position
     * replaces the earlier one.
     */
    SparseArray<AsyncTask<View, Void, Bitmap>> threadList;

	/**
	 * Recycles the bitmap that Utils.drawableToBitmap returns for the page's image, then clears
	 * the image; a page without that view is left alone.
	 */
	private void cleanUpBitmap(FrameLayout container) {
		TouchImageView image = container.findViewById(R.id.activity_fullscreen_content);
		if (image != null) {
			Drawable drawable = image.getDrawable();
			if (drawable != null) {
				Bitmap bitmap = Utils.drawableToBitmap(drawable);
				if (bitmap != null) {
					Log.w("IxterelPresent", "Fullscreen cleanUpBitmap.. size="+ bitmap.getByteCount()) ;
					bitmap.recycle();
				}
			}
			image.setImageBitmap(null);
		}
	}

	/**
	 * Frees the slot at once instead of waiting for onCancelled, whose removeThread call then
	 * finds nothing to remove.
	 */
	private void cancelThread(int pos) {
		AsyncTask<View, Void, Bitmap> task = threadList.get(pos);
		if (task != null) {
			Log.w("IxterelPresent", "cancel LoadImage! "+ pos+" ("+threadList.size()+")") ;
			task.cancel(true);
		}
        threadList.remove(pos);
	}
	
	/**
	 * Frees the slot only while it holds this task: a task cancelled before it ran has no position
	 * yet, and a rebuilt page's new task may own the slot by now.
	 */
	void removeThread(AsyncTask<View, Void, Bitmap> task) {
		int index = threadList.indexOfValue(task);
		if (index >= 0) threadList.removeAt(index);
	}

	/**
	 * The tag holds the media position; LoadImage, DownloadImage and OnRetryClickListener read the
	 * page's position back from it.
	 */
	private View setupView(ViewGroup container, int pos) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.activity_fullscreen_item,
					container, false);
		layout.setTag(pos);
        OnImageClickListener listener = new OnImageClickListener(this, pos) ;
		setupCommon(pos, layout, listener);

		// Video pages also get a VideoController built on the layout and file path; the adapter
		// keeps no reference to it.
		if (media.isVideo(pos)) {
			ItemInfo info = media.getItemInfo(pos);
			new VideoController(activity,
					layout, 
					info.getMetadata().path(),
					pos, 
					layoutManager);
		}
		return layout;
	}
	
	/**
	 * Wires the page's listeners, shows the BitmapHolder bitmap in the placeholder view or else
	 * the loading layout, and starts the page's LoadImage.
	 */
	private void setupCommon(int pos, View layout, OnImageClickListener listener) {
		TextView textHolder = layout.findViewById(R.id.activity_fullscreen_text_holder);
		FontManager.setTypeface(activity.getBaseContext(), textHolder, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
		
		TouchImageView image = layout.findViewById(R.id.activity_fullscreen_content);
		image.setOnClickListener(listener);
		image.setOnTouchImageViewListener(new OnFullscreenTouchImageViewListener(this));
		ImageView banner = layout.findViewById(R.id.activity_fullscreen_placeholder);
		banner.setOnClickListener(listener);
		FrameLayout controllers = layout.findViewById(R.id.activity_fullscreen_controllers);
		controllers.setOnClickListener(listener);
		
		LinearLayout loadingLayout = layout.findViewById(R.id.activity_fullscreen_place_holder);
		
		Bitmap bitmap = BitmapHolder.get(media, pos);
		if (bitmap != null) {
        banner.setImageBitmap(bitmap);
        banner.setVisibility(View.VISIBLE);
		} else {
			loadingLayout.setVisibility(View.VISIBLE);
		}

		// Cancels a task still holding this position, for example from a page rebuilt after
		// getItemPosition, so only the new task owns the slot.
		cancelThread(pos);
        AsyncTask<View, Void, Bitmap> task = new LoadImage(this).execute(layout);
		// SparseArray.append acts like put when the key is already present, replacing the old
		// entry.
		threadList.append(pos, task) ;
	}

	public FullscreenAdapter(FullscreenActivity activity, MediaModel media, LayoutManager layoutManager, int originalMenuPosition) {
		super();
        threadList = new SparseArray<AsyncTask<View, Void, Bitmap>>();
		this.activity = activity;
		this.layoutManager = layoutManager;
		this.media = media ;
		shortAnimationDuration = activity.getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        this.originalMenuPosition = originalMenuPosition;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
        // Cancel first so a late result isn't set on a view whose bitmap is being recycled and
        // removed. Tasks are kept under the mapped position, as in instantiateItem.
        cancelThread(media.getSelectedPosition(position));
		FrameLayout page = (FrameLayout) object;
		cleanUpBitmap(page);
		container.removeView(page);
	}

	@Override
	public int getCount() {
		return media.getNbItems(false);
	}
	
	/**
	 * On a data change every page goes through destroyItem and instantiateItem again, which also
	 * restarts its load task.
	 */
	@Override
	public int getItemPosition(Object object) {
		// let's force reloading the view
	    return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// From here on the tag, task slot, click listeners and layout all use realPos, not the
		// pager position.
		int realPos = media.getSelectedPosition(position);
		View layout = setupView(container, realPos);
		layoutManager.applyCurrentLayout(layout, realPos) ;
		container.addView(layout);
		return layout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Tasks are cancelled but left listed; a task whose cancel takes effect removes itself through
	 * removeThread in onCancelled.
	 */
	public void stopThreads() {
		Log.d("IxterelPresent", "Stopping fullscreen threads") ;
		for (int i=0; i<threadList.size(); i++) {
			threadList.valueAt(i).cancel(true);
        }
	}

	static class OnImageClickListener implements View.OnClickListener {
		final FullscreenAdapter adapter;
		private int position ;

		public OnImageClickListener(FullscreenAdapter fullscreenAdapter, int pos) {
			super();
			this.adapter = fullscreenAdapter;
			this.position = pos;
		}

		@Override
		public void onClick(View view) {
			// The position is the media position given at setup, not the pager position.
			adapter.layoutManager.toggle(position) ;
		}
	}

    static class OnFullscreenTouchImageViewListener implements TouchImageView.OnTouchImageViewListener
    {
        final FullscreenAdapter adapter;

        OnFullscreenTouchImageViewListener(FullscreenAdapter fullscreenAdapter) {
            this.adapter = fullscreenAdapter;
        }


        public void onMove(TouchImageView touchImageView) {
            // Zoom and scroll position go to the activity only when the image is idle; moves
            // before that are only logged.
            if (!touchImageView.isIdle()) {
                Log.w("IxterelPresent", "not idle yet");
            } else {
                float zoom = touchImageView.getCurrentZoom();
                PointF scrollPosition = touchImageView.getScrollPosition();
                float zoomX = scrollPosition.x;
                float zoomY = scrollPosition.y;
                Log.d("IxterelPresent", "onMove zoom=" + zoom + " zoomX=" + zoomX + " zoomY=" + zoomY);
                this.adapter.activity.zoomImage(zoom, zoomX, zoomY);
            }
        }
    }

    /**
     * Decodes the page's image in the background and, when that fails, starts the next step
     * itself: DownloadImage for cloud media, a retry at a doubled scaleFactor, or the retry text.
     */
    static class LoadImage extends AsyncTask<View, Void, Bitmap>
    {
        final FullscreenAdapter adapter;
        private View view;
        private int pos;

        LoadImage(FullscreenAdapter fullscreenAdapter) {
            super();
            this.adapter = fullscreenAdapter;
        }

        private void fadeInImage(ImageView imageView, LinearLayout linearLayout) {
            imageView.setAlpha(0.0F);
            imageView.setVisibility(View.VISIBLE);
            // setListener(null) clears a listener that an earlier animation may have left on the
            // view's reused animator.
            imageView.animate().alpha(1.0F).setDuration(this.adapter.shortAnimationDuration).setListener(null);
            // The image fades in while the loading layout fades out, both over
            // shortAnimationDuration.
            linearLayout.animate().alpha(0.0F).setDuration(this.adapter.shortAnimationDuration).setListener(new LoadingFadeOutListener(this, linearLayout));
        }

        private void showBitmap(Bitmap bitmap) {
            ImageView contentView = this.view.findViewById(R.id.activity_fullscreen_content);
            contentView.setImageBitmap(bitmap);
            ImageView placeholderView = this.view.findViewById(R.id.activity_fullscreen_placeholder);
            LinearLayout loadingLayout = this.view.findViewById(R.id.activity_fullscreen_place_holder);
            // A visible loading layout means no cached bitmap was shown, so the image fades in;
            // otherwise the cached placeholder is swapped for it at once.
            if (loadingLayout.getVisibility() == View.VISIBLE)
                fadeInImage(contentView, loadingLayout);
            else
            {
                loadingLayout.setVisibility(View.GONE);
                placeholderView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            }
        }

        private void showRetry() {
            TextView textView = this.view.findViewById(R.id.activity_fullscreen_text_holder);
            textView.setText("Tap to retry");
            textView.setVisibility(View.VISIBLE);
            // Taps on the loading layout from now on start a new LoadImage for this page.
            this.view.findViewById(R.id.activity_fullscreen_place_holder).setOnClickListener(new OnRetryClickListener(adapter, this.view));
        }

        protected Bitmap doInBackground(View[] views) {
            this.view = views[0];
            this.pos = ((Integer)this.view.getTag()).intValue();
            // With scaleFactor 1, 2, 4 or 8 the size passed is 2073600, 1036800, 518400 or 259200.
            return DiskManager.extractThumbnail(this.adapter.media, this.pos, 1920*1080 / this.adapter.scaleFactor, true);
        }

        protected void onCancelled() {
            Log.e("IxterelPresent", "LoadImage onCancelled " + this.pos + " (" + this.adapter.threadList.size() + ")");
            this.adapter.removeThread(this);
            super.onCancelled();
        }

        /**
         * For a local image that keeps failing, starting at scaleFactor 1, retries run at 2, 4 and
         * 8, and the failure at 8 shows the retry text; nothing here lowers scaleFactor, so later
         * pages and retry taps also start at 8.
         */
        protected void onPostExecute(Bitmap bitmap) {
            // stays true while a follow-up task has taken this position's slot
            boolean followUpStarted = true;
            if (bitmap == null) {
                if (this.adapter.media.isCloudImage()) {
                    AsyncTask<View, Void, Bitmap> downloadTask = new DownloadImage(adapter).execute(new View[] { this.view });
                    // The follow-up task takes this position's slot, so destroyItem and
                    // stopThreads can cancel it.
                    this.adapter.threadList.append(this.pos, downloadTask);
                } else {
                    Log.e("IxterelPresent", "onPostExecute retry " + this.adapter.scaleFactor);
                    if (this.adapter.scaleFactor < 8) {
                        this.adapter.scaleFactor *= 2;
                        AsyncTask<View, Void, Bitmap> retryTask = new LoadImage(adapter).execute(new View[] { this.view });
                        this.adapter.threadList.append(this.pos, retryTask);
                    } else {
                        showRetry();
                        followUpStarted = false;
                    }
                }
            } else {
                // A bitmap that arrives while layoutManager reports this position as playing is
                // not shown, but the slot is still freed.
                if (!this.adapter.layoutManager.isPlaying(this.pos)) {
                    showBitmap(bitmap);
                }
                followUpStarted = false;
            }
            if (!followUpStarted) {
                this.adapter.threadList.remove(this.pos);
            }
        }

        static class LoadingFadeOutListener extends AnimatorListenerAdapter
        {
            final LoadImage loadImage;
            final LinearLayout loading;

            LoadingFadeOutListener(LoadImage loadImage, LinearLayout linearLayout) {
                super();
                this.loadImage = loadImage;
                this.loading = linearLayout;
            }


            /**
             * The loading layout is hidden only after its fade-out has finished.
             */
            public void onAnimationEnd(Animator animator) {
                this.loading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Downloads a cloud image to the slide path through the menu's data manager, then decodes it
     * at the full 1920*1080 size whatever scaleFactor is.
     */
    static class DownloadImage extends AsyncTask<View, Void, Bitmap>
    {
        final FullscreenAdapter adapter;
        private View view;
        private int pos;

        DownloadImage(FullscreenAdapter fullscreenAdapter) {
            this.adapter = fullscreenAdapter;
        }


        protected Bitmap doInBackground(View[] views) {
            this.view = views[0];
            this.pos = ((Integer)this.view.getTag()).intValue();
            ItemInfo itemInfo = this.adapter.media.getItemInfo(this.pos);
            String slidePath = this.adapter.media.getSlidePath(this.pos, true);
            MainDataManager.getManager(this.adapter.originalMenuPosition, 0).downloadImage(itemInfo.getMetadata(), slidePath, true);
            return DiskManager.extractThumbnail(this.adapter.media, this.pos, 1920*1080, true);
        }


        protected void onCancelled() {
            Log.e("IxterelPresent", "DownloadImage onCancelled " + this.pos + " (" + this.adapter.threadList.size() + ")");
            this.adapter.removeThread(this);
            super.onCancelled();
        }


        protected void onPostExecute(Bitmap bitmap) {
            // On a null result the page is left as it was; the slot is freed either way.
            if (bitmap != null) {
                ImageView imageView = this.view.findViewById(R.id.activity_fullscreen_content);
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(View.VISIBLE);
                this.view.findViewById(R.id.activity_fullscreen_placeholder).setVisibility(View.GONE);
            }
            this.adapter.threadList.remove(this.pos);
        }
    }

    /**
     * Keeps the page view so a tap can restart loading for the position in its tag; if that load
     * fails again at scaleFactor 8, LoadImage goes straight back to the retry text.
     */
    static class OnRetryClickListener implements View.OnClickListener
    {
        final FullscreenAdapter adapter;
        private View view;

        public OnRetryClickListener(FullscreenAdapter fullscreenAdapter, View view) {
            super();
            this.adapter = fullscreenAdapter;
            this.view = view;
        }


        public void onClick(View clickedView) {
            // Each tap starts a fresh LoadImage at the adapter's current scaleFactor, kept in the
            // page's slot so that destroyItem and stopThreads can cancel it.
            adapter.threadList.append((Integer) this.view.getTag(), new LoadImage(adapter).execute(new View[] { this.view }));
        }
    }
}
