/*
 * Fills the rows of an album folder list, where each row shows the folder name, a count of its
 * images and videos, and a thumbnail loaded off the main thread. Thumbnails are kept in an LRU
 * cache keyed by row position and sized in kilobytes to one eighth of the maximum heap. A cache
 * miss starts a background task, and running tasks sit in a queue whose length is capped near the
 * visible-row limit, with the oldest cancelled when it grows past that. Each thumbnail view is
 * tagged with its row position, so a task that finishes after its view was recycled discards the
 * result. cleanUp cancels the tasks and empties the cache.
 */
package com.ixterel.airtameapp.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.fragment.left.AlbumListFragment;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.ListMediaModel;
import com.ixterel.airtameapp.media.MediaModel;

import java.util.LinkedList;

public class AlbumListAdapter extends ArrayAdapter<String> {
    public AlbumListAdapter(AlbumListFragment fragment, int resource, String[] objects, int maxNbImages) {
        super(fragment.getActivity(), resource, objects);
        this.fragment = fragment;
        maxNbVisibleItems = maxNbImages;
        setupResources(fragment);
        setupRamCache();
    }

    public void cleanUp() {
        stopThreads();
        dataMemCache.evictAll();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
            view = inflater.inflate(R.layout.row_list_folder, viewGroup, false);
            holder = new ViewHolder();
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The holder's views are looked up and cleared on every call, so a recycled row never
        // shows the previous row's text or image while its own thumbnail loads.
        setupViewHolder(position, view, holder);
        addDataToView(position, holder);

        return view;
    }

    private void addDataToView(int position, ViewHolder holder) {
        DataHolder dataHolder = dataMemCache.get("" + position);
        // Folder info is read through a model built from the row position alone; the adapter's
        // string array does not supply the row's content.
        ListMediaModel media = new ListMediaModel(0, 0, position);
        ItemInfo itemInfo = media.getItemInfo();
        String title = itemInfo.getMetadata().name();

        title = Utils.adjustFolderName(title);
        holder.title.setText(title);
        holder.title.setVisibility(View.VISIBLE);
        String info = getPictureText(itemInfo);
        holder.details.setText(info);
        holder.details.setVisibility(View.VISIBLE);
        if (dataHolder != null && dataHolder.bitmap != null) {
            holder.thumbnail.setImageBitmap(dataHolder.bitmap);
            holder.thumbnail.setVisibility(View.VISIBLE);
        }
        // A cached entry never has a null bitmap, because failed extractions store the broken
        // icon, so a cache miss is the only case that starts a load.
        if (dataHolder == null) {
            extractImageAsync(holder);
        }
    }

    private String getPictureText(ItemInfo itemInfo) {
        // fileList counts images and videos together, so images are the total minus videos. With 5
        // files of which 2 are videos, nbImages is 3 and the text is "5 images and videos"; an
        // empty folder gives "0 videos".
        int nbImages = itemInfo.fileList.size();
        int nbVideos = itemInfo.getNbVideos();
        nbImages -= nbVideos;
        String description;
        if (nbImages == 0) {
            if (nbVideos == 1) {
                description = "1 video";
            } else {
                description = nbVideos + " videos";
            }
        } else if (nbVideos == 0) {
            if (nbImages == 1) {
                description = "1 image";
            } else {
                description = nbImages + " images";
            }
        } else {
            description = itemInfo.fileList.size() + " images and videos";
        }
        return description;
    }

    private void setupViewHolder(int position, View view, ViewHolder holder) {
        holder.thumbnail = view.findViewById(R.id.row_image);
        holder.thumbnail.setTag(position);
        holder.thumbnail.setImageBitmap(null);
        holder.title = view.findViewById(R.id.row_title);
        holder.details =  view.findViewById(R.id.row_details);
        holder.title.setText(null);
        holder.details.setText(null);
        FontManager.setTypeface(fragment.getActivity().getBaseContext(),
                holder.title, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
        FontManager.setTypeface(fragment.getActivity().getBaseContext(),
                holder.details, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
        view.setTag(holder);
    }


    private void setupRamCache() {
        // maxMemory is in bytes, so this is one eighth of the heap limit in kilobytes; for
        // example, a 64 MB limit gives 65536 / 8 = 8192. sizeOf reports each bitmap in kilobytes
        // to match.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;

        dataMemCache = new LruCache<String, DataHolder>(cacheSize) {
            @Override
            protected int sizeOf(String key, DataHolder value) {
                return value.bitmap.getByteCount() / 1024;
            }
        };
    }


    private void extractImageAsync(ViewHolder holder) {
        ensureMaxThread();
        threadList.addLast(new LoadImage().execute(holder));
    }

    private void ensureMaxThread() {
        // With a limit of 6 the queue can hold 7 tasks; adding an eighth first cancels and drops
        // the oldest.
        if (threadList.size() > maxNbVisibleItems) {
            removeOldestThread();
        }
    }

    private void setupResources(AlbumListFragment fragment) {
        imageSize = fragment.getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
        // imageSize holds the square of the thumbnail dimension in pixels, so 100 px gives 10000;
        // this squared value is what extractThumbnail receives.
        imageSize *= imageSize;
        shortAnimationDuration = fragment.getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        // Decoded once and shared by every row whose thumbnail cannot be extracted.
        brokenIcon = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.broken_image);
    }


    static class DataHolder {
        Bitmap bitmap;
    }

    static class ViewHolder {
        ImageView thumbnail;
        TextView  title;
        TextView  details;

    }
    class LoadImage extends AsyncTask<ViewHolder, Void, DataHolder> {

        @Override
        protected DataHolder doInBackground(ViewHolder... viewHolder) {
            holder = viewHolder[0];
            // The position is read from the view tag at the start and compared again in
            // onPostExecute to detect recycling.
            pos = (Integer) holder.thumbnail.getTag();
            // Checked again because another task for the same position may have filled the cache
            // since this one was queued.
            DataHolder dataHolder = dataMemCache.get("" + pos);
            if (dataHolder == null) {
                media = new ListMediaModel(0, 0, pos);
                media.useFilePathAsFolder();
                dataHolder = new DataHolder();
                dataHolder.bitmap = DiskManager.extractThumbnail(media, 0, imageSize);
                if (dataHolder.bitmap == null) {
                    dataHolder.bitmap = brokenIcon;
                }
                // The broken icon is cached too, so a failing folder is not extracted again when
                // its row reappears.
                dataMemCache.put("" + pos, dataHolder);
            }
            return dataHolder;
        }

        @Override
        protected void onPostExecute(DataHolder dataHolder) {
            // The view now shows another row, so the bitmap is dropped here; it stays cached for
            // its own position.
            if (!holder.thumbnail.getTag().equals(pos)) {
                Log.w("IxterelPresent", "Discard thumbnail for position " + pos + "!");
            } else if (dataHolder != null){
                if (dataHolder.bitmap != null) {
                    holder.thumbnail.setImageBitmap(dataHolder.bitmap);
                    holder.thumbnail.setVisibility(View.VISIBLE);
                }
                animateFolderRow(holder);
            }
            // A finished task removes itself; onPostExecute does not run for a cancelled
            // AsyncTask, so removeOldestThread drops those itself.
            threadList.remove(this);
        }


        private MediaModel  media;
        private ViewHolder  holder;
        private int pos;
    }

    final void animateFolderRow(ViewHolder holder) {
        // The thumbnail starts fully transparent and fades in over the system's short animation
        // time.
        holder.thumbnail.setAlpha(0f);
        holder.thumbnail.animate().alpha(1f).setDuration(
                shortAnimationDuration).setListener(null);
    }
    private void removeOldestThread() {
        Log.w("IxterelPresent", "Remove oldest extract thread");
        threadList.getFirst().cancel(true);
        threadList.removeFirst();
    }

    private void stopThreads() {
        Log.d("IxterelPresent", "Stopping file list threads");
        for (AsyncTask<ViewHolder, Void,  DataHolder> thread: threadList) {
            thread.cancel(true);
        }
    }

    private int shortAnimationDuration;
    LruCache<String, DataHolder> dataMemCache;
    int imageSize;
    Bitmap brokenIcon;
    private int maxNbVisibleItems;
    LinkedList<AsyncTask<ViewHolder, Void, DataHolder>> threadList = new LinkedList<>();
    private AlbumListFragment fragment;
}
