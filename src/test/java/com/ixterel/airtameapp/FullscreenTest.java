package com.ixterel.airtameapp;

import android.graphics.Color;
import android.widget.GridView;
import android.widget.ListView;

import com.ixterel.airtameapp.fragment.left.AlbumListFragment;
import com.ixterel.airtameapp.fragment.right.GridFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FullscreenTest {
    @Test
    public void explore() throws Exception {
        App.picture("FullscreenTest/Album/a.jpg", Color.RED);
        App.picture("FullscreenTest/Album/b.jpg", Color.GREEN);
        final ExplorerActivity explorer = App.start();
        final AlbumListFragment albums = (AlbumListFragment) explorer.getSupportFragmentManager().findFragmentById(R.id.explorer_container);
        App.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return albums.getListAdapter() != null && albums.getListAdapter().getCount() > 0;
            }
        });
        ListView list = albums.getListView();
        for (int i = 0; i < albums.getListAdapter().getCount(); i++) System.out.println("ALBUM " + i + " " + albums.getListAdapter().getItem(i));
        int index = 0;
        while (!String.valueOf(albums.getListAdapter().getItem(index)).endsWith("FullscreenTest/Album")) index++;
        long t0 = System.currentTimeMillis();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        App.run(500);
        GridFragment grid = (GridFragment) explorer.getSupportFragmentManager().findFragmentByTag("right_fragment");
        GridView cells = (GridView) grid.getView().findViewById(R.id.grid);
        System.out.println("CELLS " + cells.getCount() + " children " + cells.getChildCount());
        cells.performItemClick(cells.getChildAt(1), 1, 1);
        FullscreenActivity full = App.follow(explorer, FullscreenActivity.class);
        System.out.println("T " + (System.currentTimeMillis() - t0));
        App.run(1000);
        System.out.println("PAGER " + full.viewPager.getCurrentItem() + " " + full.viewPager.getChildCount() + " " + full.media.getNbItems(false));
        android.view.View page = full.viewPager.findViewWithTag(1);
        android.widget.ImageView img = (android.widget.ImageView) page.findViewById(R.id.activity_fullscreen_content);
        System.out.println("IMG " + img.getDrawable() + " vis " + img.getVisibility() + " size " + img.getWidth());
        System.out.println("AB " + full.getSupportActionBar().isShowing());
        img.performClick();
        App.run(300);
        System.out.println("AB " + full.getSupportActionBar().isShowing());
    }
}
