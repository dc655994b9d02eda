package com.ixterel.airtameapp;

import android.support.v4.app.Fragment;

import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.fragment.left.AlbumListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsSplashThenExplorerWithAlbums() throws Exception {
        App.picture("DCIM/Camera/one.jpg");
        ExplorerActivity explorer = App.start();
        assertTrue(DiskManager.isInitialized());
        Fragment left = explorer.getSupportFragmentManager().findFragmentById(R.id.explorer_container);
        assertTrue(left instanceof AlbumListFragment);
        App.run(1000);
        assertEquals(1, ((AlbumListFragment) left).getListAdapter().getCount());
    }
}
