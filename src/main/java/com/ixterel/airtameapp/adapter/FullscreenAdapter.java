package com.ixterel.airtameapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.helper.BitmapHolder;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.FontManager.FontType;
import com.ixterel.airtameapp.helper.LayoutManager;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.helper.VideoController;
import com.ixterel.airtameapp.media.MediaModel;

public class FullscreenAdapter extends PagerAdapter {

	final int originalMenuPosition;
	MediaModel media;
	FullscreenActivity activity;
	int shortAnimationDuration;
	/**
	 * Divides the thumbnail pixel budget. LoadImage doubles it on each failed decode up to 8. It
	 * is shared by all pages and only ever grows.
	 */
	int scaleFactor = 1;
	LayoutManager layoutManager;
    /**
     * Holds at most one load task per position. Each task removes its own entry when it finishes
     * or is cancelled.
     */
    SparseArray<AsyncTask<View, Void, Bitmap>> threadList;

	/**
	 * Frees the shown image's bitmap and clears the view so it no longer points at it.
	 */
	private void cleanUpBitmap(FrameLayout container) {
		TouchImageView i = (TouchImageView) container.findViewById(R.id.activity_fullscreen_content);
		if (i != null) {
			Drawable d = i.getDrawable();
			if (d != null) {
				Bitmap b = Utils.drawableToBitmap(d);
				if (b != null) {
					Log.w("IxterelPresent", "Fullscreen cleanUpBitmap.. size="+ b.getByteCount()) ;
					b.recycle();
				}
			}
			i.setImageBitmap(null);
		}
	}

	private void cancelThread(int pos) {
		AsyncTask<View, Void, Bitmap> t = threadList.get(pos);
		if (t != null) {
			Log.w("IxterelPresent", "cancel LoadImage! "+ pos+" ("+threadList.size()+")") ;
			t.cancel(true);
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

	private View setupView(ViewGroup container, int pos) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.activity_fullscreen_item,
					container, false);
		// The load tasks read this tag back in doInBackground to learn which item to decode.
		layout.setTag(pos);
        FullscreenAdapter$OnImageClickListener listener = new FullscreenAdapter$OnImageClickListener(this, pos) ;
		setupCommon(pos, layout, listener);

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
	
	private void setupCommon(int pos, View layout, FullscreenAdapter$OnImageClickListener listener) {
		TextView textHolder = (TextView) layout.findViewById(R.id.activity_fullscreen_text_holder);
		FontManager.setTypeface(activity.getBaseContext(), textHolder, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
		
		TouchImageView image = (TouchImageView) layout.findViewById(R.id.activity_fullscreen_content);
		image.setOnClickListener(listener);
		image.setOnTouchImageViewListener(new FullscreenAdapter$OnFullscreenTouchImageViewListener(this));
		ImageView banner = (ImageView) layout.findViewById(R.id.activity_fullscreen_placeholder);
		banner.setOnClickListener(listener);
		FrameLayout l = (FrameLayout) layout.findViewById(R.id.activity_fullscreen_controllers);
		l.setOnClickListener(listener);
		
		LinearLayout view = (LinearLayout) layout.findViewById(R.id.activity_fullscreen_place_holder);
		
		// A held bitmap serves as the placeholder. Without one, the loading layout is shown.
		Bitmap bitmap = BitmapHolder.get(media, pos);
		if (bitmap != null) {
        banner.setImageBitmap(bitmap);
        banner.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.VISIBLE);
		}

		// Cancels any earlier task for this position so only one task owns the slot.
		cancelThread(pos);
        AsyncTask<View, Void, Bitmap> t = new FullscreenAdapter$LoadImage(this).execute(layout);
		threadList.append(pos, t) ;
	}

	public FullscreenAdapter(FullscreenActivity a, MediaModel m, LayoutManager lm, int originalMenuPosition) {
		super();
        threadList = new SparseArray<AsyncTask<View, Void, Bitmap>>();
		activity = a;
		layoutManager = lm;
		media = m ;
		shortAnimationDuration = activity.getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        this.originalMenuPosition = originalMenuPosition;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
        // Cancel first so a late result isn't set on a view whose bitmap is being recycled and
        // removed. Tasks are kept under the mapped position, as in instantiateItem.
        cancelThread(media.getSelectedPosition(position));
		FrameLayout v = (FrameLayout) object;
		cleanUpBitmap(v);
		container.removeView(v);
	}

	@Override
	public int getCount() {
		return media.getNbItems(false);
	}
	
	@Override
	public int getItemPosition(Object object) {
		// let's force reloading the view
	    return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Pager positions are mapped to media positions before the page is built. The tag and the
		// task slot use the mapped value.
		int realPos = media.getSelectedPosition(position);
		View layout = setupView(container, realPos);
		layoutManager.applyCurrentLayout(layout, realPos) ;
		container.addView(layout);
		return layout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object is the inflated layout itself.
		return view == object;
	}

	/**
	 * Each cancelled task removes its own entry later in onCancelled, not here.
	 */
	public void stopThreads() {
		Log.d("IxterelPresent", "Stopping fullscreen threads") ;
		for (int i=0; i<threadList.size(); i++) {
			threadList.valueAt(i).cancel(true);
        }
	}
}
