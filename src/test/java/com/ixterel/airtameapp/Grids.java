package com.ixterel.airtameapp;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.ixterel.airtameapp.fragment.left.AlbumListFragment;
import com.ixterel.airtameapp.fragment.right.GridFragment;

import java.io.File;
import java.util.concurrent.Callable;

/** Test helper: opens an album of the explorer as its thumbnail grid, and touches views. */
final class Grids {
    private Grids() {
    }

    /** Deletes the folder under the storage folder, with all it holds. */
    static void clean(String folder) {
        Docs.delete(new File(App.STORAGE, folder));
    }

    /** Writes pictures under the folder, oldest first, so the album (newest first) lists them in reverse. */
    static void pictures(String folder, int... colors) throws Exception {
        long time = System.currentTimeMillis() - 60000;
        for (int i = 0; i < colors.length; i++) {
            File file = App.picture(folder + "/p" + i + ".jpg", colors[i]);
            file.setLastModified(time + i * 1000);
        }
    }

    /** Taps the album row of the folder, and returns the grid it opens, laid out. */
    static GridView open(final ExplorerActivity explorer, String folder) throws Exception {
        final AlbumListFragment albums = (AlbumListFragment) explorer.getSupportFragmentManager().findFragmentById(R.id.explorer_container);
        final String path = new File(App.STORAGE, folder).getPath();
        final int[] index = {-1};
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; albums.getListAdapter() != null && i < albums.getListAdapter().getCount(); i++) {
                    if (path.equals(albums.getListAdapter().getItem(i))) {
                        index[0] = i;
                    }
                }
                return index[0] >= 0;
            }
        });
        ListView list = albums.getListView();
        list.performItemClick(list.getAdapter().getView(index[0], null, list), index[0], index[0]);
        final GridView[] grid = new GridView[1];
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GridFragment fragment = (GridFragment) explorer.getSupportFragmentManager().findFragmentByTag("right_fragment");
                grid[0] = fragment != null && fragment.getView() != null ? (GridView) fragment.getView().findViewById(R.id.grid) : null;
                return grid[0] != null && grid[0].getChildCount() == grid[0].getCount() && grid[0].getCount() > 0;
            }
        });
        return grid[0];
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
