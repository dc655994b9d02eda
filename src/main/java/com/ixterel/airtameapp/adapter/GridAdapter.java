/*
 * Supplies thumbnail cells for a GridView of media items. getView inflates or recycles a grid_item
 * cell, clears its ImageView and tags it with the position, then shows a cached bitmap from
 * BitmapHolder or starts a LoadImageTask. Pending tasks sit in threadList in start order. When the
 * list grows past maxNbVisibleItems the oldest is cancelled, and tasks drop themselves from the
 * list when they finish or are cancelled. stopThreads cancels every pending task.
 */
package com.ixterel.airtameapp.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.helper.BitmapHolder;
import com.ixterel.airtameapp.media.MediaModel;

import java.util.LinkedList;

public class GridAdapter extends BaseAdapter {
    Bitmap brokenIcon;
    int animationTime;
    MediaModel media;
    /**
     * A pixel count, not an edge length: width 200 gives 150 after the 3/4 scaling and 22500 after
     * squaring.
     */
    int thumbnailSize;
    /**
     * Pending load tasks, oldest first; LoadImageTask removes itself on completion or
     * cancellation.
     */
    LinkedList<AsyncTask<Object, Void, Bitmap>> threadList = new LinkedList<>();

    private Activity activity;
    private final int maxNbVisibleItems;

    public GridAdapter(Activity activity, MediaModel media, int width, int maxNbVisibleItems) {
        this.activity = activity;
        this.media = media;
        this.maxNbVisibleItems = maxNbVisibleItems;

        setupResources(activity, media, width);
    }

    private void addThumbnailToView(int position, final ImageView thumbnailImage, GridView gridView) {
        // A cache hit needs no background task; on a miss the image stays cleared until the task
        // delivers.
        Bitmap bitmap = BitmapHolder.get(media, position);
        if (bitmap != null) {
            thumbnailImage.setImageBitmap(bitmap);
            thumbnailImage.setVisibility(View.VISIBLE);
        } else {
            generateThumbnailAsync(position, thumbnailImage, gridView);
        }
    }

    private void generateThumbnailAsync(int position, final ImageView thumbnailImage, GridView gridView) {
        // One task is cancelled per new request, so with maxNbVisibleItems 12 a request that finds
        // 13 pending cancels the oldest and adds itself, keeping at most 13.
        if (threadList.size() > maxNbVisibleItems) {
            removeOldestThread();
        }
        thumbnailImage.setVisibility(View.VISIBLE);
        AsyncTask<Object, Void, Bitmap> task = new LoadImageTask(this, thumbnailImage, gridView).execute(position);
        threadList.addLast(task);
    }

    private boolean isReusable(View cell, int position) {
        // Activated cells and the cell for position 0 are always inflated fresh; only recycled
        // cells are expected to carry their ImageView as tag.
        return cell != null && !cell.isActivated() && position != 0;
    }

    private void removeOldestThread() {
        threadList.getFirst().cancel(true);
        threadList.removeFirst();
    }

    private void setupResources(Activity activity, MediaModel media, int width) {
        thumbnailSize = width * 3/4;
        thumbnailSize = thumbnailSize * thumbnailSize;
        animationTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
        brokenIcon = BitmapFactory.decodeResource(activity.getResources(),
                media.isGallery() ? R.drawable.broken_gallery : R.drawable.broken_video);
    }

    private void setupViewHolder(int position, View cell, final ImageView thumbnailImage) {
        // LoadImageTask compares this tag with its own position to drop results meant for a cell
        // that has since been recycled.
        thumbnailImage.setTag(position);
        thumbnailImage.setImageBitmap(null);

        View placeHolder = cell.findViewById(R.id.video);
        placeHolder.setVisibility(media.isVideo(position) ? View.VISIBLE : View.GONE);

        cell.setTag(thumbnailImage);
    }

    @Override
    public int getCount() {
        return media.getNbItems(true);
    }

    @Override
    public Object getItem(int i) {
        return "This is slide " + i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GridView gridView = (GridView)parent;

        View cell;
        ImageView thumbnailImage;

        if (isReusable(convertView, position)) {
            cell = convertView;
            thumbnailImage = (ImageView)cell.getTag();
        } else {
            cell = activity.getLayoutInflater().inflate(R.layout.grid_item, parent, false);
            thumbnailImage = cell.findViewById(R.id.thumbnail_image);
        }

        if (thumbnailImage != null) {
            setupViewHolder(position, cell, thumbnailImage);
            addThumbnailToView(position, thumbnailImage, gridView);
        }
        return cell;
    }

    public void stopThreads() {
        Log.d("IxterelPresent", "Stopping grid threads");
        for (AsyncTask<Object, Void, Bitmap> task : threadList)
            task.cancel(true);
    }
}
