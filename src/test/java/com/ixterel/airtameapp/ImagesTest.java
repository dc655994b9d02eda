/*
 * Builds an album tree under a test folder and checks how the explorer turns it into albums. The
 * tree has a camera folder with two pictures, Beach with one picture and a PDF, and Trips with one
 * picture and a non-picture `.mp4`. Two more pictures sit under `Android/data` and `.thumbnails`.
 * Files and their folders get fixed ages before `NOW`. The tests check which folders become
 * albums, their order, titles, counts and thumbnail. They check opening an album as a grid over
 * the list on a normal screen or beside it on a large one, then name and date sorts and
 * case-insensitive search. `albums` keeps only this class's folders so albums written by other
 * classes do not change the expected lists.
 */
package com.ixterel.airtameapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ixterel.airtameapp.data.manager.DataManager;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.fragment.left.AlbumListFragment;
import com.ixterel.airtameapp.fragment.right.GridFragment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Albums found under the storage folder, opened as a thumbnail grid; album search and sorts. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    /**
     * All folders for this class sit here and are removed after the class.
     */
    private static final File ROOT = new File(App.STORAGE, "ImagesTest");
    /**
     * Truncated to a whole second, e.g. 12345678 ms becomes 12345000, so every age set below is a
     * whole-second offset.
     */
    private static final long NOW = System.currentTimeMillis() / 1000 * 1000;

    /**
     * Sets both the file and its parent folder to `NOW` minus `age`. The folder ages give Trips
     * (100000) newer than Beach (500000), newer than the camera folder (900000).
     */
    private static File picture(String path, long age) throws Exception {
        File file = App.picture("ImagesTest/" + path);
        file.setLastModified(NOW - age);
        file.getParentFile().setLastModified(NOW - age);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        // the managers are static: each test starts as a new process would
        MainDataManager.getLocalPicsManager().leaveSearchMode();
        // Date order is restored because `albumSearchAndSorts` switches the static manager to name
        // order.
        MainDataManager.getLocalPicsManager().sortFilesBy(DataManager.SortingType.BY_DATE);
        Docs.delete(ROOT);
        picture("DCIM/Camera/c1.jpg", 900000);
        picture("DCIM/Camera/c2.jpg", 900000);
        new File(ROOT, "Beach").mkdirs();
        // The PDF is written before `b1.jpg`, so `picture` sets the Beach folder's time last.
        // Writing a file into a folder can change the folder's modified time.
        new FileWriter(new File(ROOT, "Beach/notes.pdf")).append("%PDF").close();
        picture("Beach/b1.jpg", 500000);
        File video = new File(ROOT, "Trips/clip.mp4");
        video.getParentFile().mkdirs();
        // The video is likewise written before `t1.jpg` sets the Trips folder time.
        new FileWriter(video).append("not really a movie").close();
        picture("Trips/t1.jpg", 100000);
        // These two pictures have age 0, the newest, yet must not appear as albums.
        picture("Android/data/app/hidden.jpg", 0);
        picture(".thumbnails/hidden.jpg", 0);
    }

    /** Other classes count the albums under the shared storage folder. */
    @AfterClass
    public static void tearDown() {
        Docs.delete(ROOT);
    }

    /** This class's album folders, in list order. */
    private static List<String> albums(AlbumListFragment fragment) {
        List<String> mine = new ArrayList<>();
        // Keeps paths under `ROOT` and strips `ROOT` plus the separator, so
        // `…/ImagesTest/DCIM/Camera` becomes "DCIM/Camera".
        for (String path : fragment.getAlbumList()) {
            if (path.startsWith(ROOT.getAbsolutePath())) {
                mine.add(path.substring(ROOT.getAbsolutePath().length() + 1));
            }
        }
        return mine;
    }

    private static AlbumListFragment albumList(final ExplorerActivity explorer) throws Exception {
        final AlbumListFragment fragment = (AlbumListFragment) explorer.getLeftFragment();
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the adapter exists and exactly three of this class's albums are
                // listed.
                return fragment.getListAdapter() != null && albums(fragment).size() == 3;
            }
        });
        return fragment;
    }

    private static View row(AlbumListFragment fragment, String album) {
        // `indexOf` gives −1 for an album that is not listed.
        int position = Arrays.asList(fragment.getAlbumList()).indexOf(new File(ROOT, album).getAbsolutePath());
        return fragment.getListAdapter().getView(position, null, fragment.getListView());
    }

    private static void open(AlbumListFragment fragment, String album) {
        int position = Arrays.asList(fragment.getAlbumList()).indexOf(new File(ROOT, album).getAbsolutePath());
        // The row view is built from the adapter, and the position is passed as both position and
        // id.
        fragment.getListView().performItemClick(row(fragment, album), position, position);
    }

    private static GridView grid(final Fragment fragment) throws Exception {
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits only until the fragment has created its view, then reads the grid from it.
                return fragment.getView() != null;
            }
        });
        return (GridView) fragment.getView().findViewById(R.id.grid);
    }

    @Test
    public void albumsCameraFirstWithCountsAndThumbnailsOpenAsGridOverTheList() throws Exception {
        ExplorerActivity explorer = App.start();
        AlbumListFragment albums = albumList(explorer);
        // hidden folders and documents are not albums; camera first, then the newest
        assertEquals(Arrays.asList("DCIM/Camera", "Trips", "Beach"), albums(albums));

        final View camera = row(albums, "DCIM/Camera");
        assertEquals("Camera", ((TextView) camera.findViewById(R.id.row_title)).getText().toString());
        // The camera folder's two pictures give "2 images". Trips counts the picture and the
        // `.mp4` as "2 images and videos", while Beach ignores its PDF and shows "1 image".
        assertEquals("2 images", ((TextView) camera.findViewById(R.id.row_details)).getText().toString());
        assertEquals("2 images and videos", ((TextView) row(albums, "Trips").findViewById(R.id.row_details)).getText().toString());
        assertEquals("1 image", ((TextView) row(albums, "Beach").findViewById(R.id.row_details)).getText().toString());
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) camera.findViewById(R.id.row_image)).getDrawable() != null;
            }
        });
        // the first picture's thumbnail (64 x 48), not the 48 x 48 broken image
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.row_image)).getDrawable()).getBitmap();
        assertEquals(64, thumbnail.getWidth());
        assertEquals(48, thumbnail.getHeight());

        open(albums, "DCIM/Camera");
        App.run(500);
        Fragment right = explorer.getSupportFragmentManager().findFragmentByTag("right_fragment");
        assertTrue(right instanceof GridFragment);
        // On a normal screen the grid takes the list's container and the list fragment is hidden.
        // Back shows the list again.
        assertEquals(R.id.explorer_container, ((View) right.getView().getParent()).getId());
        assertTrue(albums.isHidden());
        assertEquals(2, grid(right).getCount());
        explorer.onBackPressed();
        App.run(500);
        assertFalse(albums.isHidden());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsThePlaceholderThenTheGridBesideTheList() throws Exception {
        ExplorerActivity explorer = App.start();
        AlbumListFragment albums = albumList(explorer);
        Fragment right = explorer.getSupportFragmentManager().findFragmentByTag("right_fragment");
        View empty = right.getView().findViewById(R.id.empty_indicator);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // `getCreatedFromResId` checks that the empty icon was created from `ic_empty_gallery`.
        assertEquals(R.drawable.ic_empty_gallery,
                shadowOf(((ImageView) right.getView().findViewById(R.id.empty_icon)).getDrawable()).getCreatedFromResId());

        open(albums, "Trips");
        App.run(500);
        right = explorer.getSupportFragmentManager().findFragmentByTag("right_fragment");
        assertEquals(R.id.right_container, ((View) right.getView().getParent()).getId());
        assertFalse(albums.isHidden());
        assertEquals(2, grid(right).getCount());
    }

    @Test
    public void albumSearchAndSorts() throws Exception {
        // The `drawer_learned` flag is committed before `App.start`, so the explorer reads it when
        // it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ixterel.airtameapp.pref_drawer_state",
                Context.MODE_PRIVATE).edit().putBoolean("drawer_learned", true).commit();
        ExplorerActivity explorer = App.start();
        AlbumListFragment albums = albumList(explorer);
        // The PopupMenu with no anchor only supplies a Menu to inflate `explorer_menu` into. Its
        // real items are then passed to `onOptionsItemSelected`.
        PopupMenu menu = new PopupMenu(explorer, null);
        explorer.getMenuInflater().inflate(R.menu.explorer_menu, menu.getMenu());

        explorer.onOptionsItemSelected(menu.getMenu().findItem(R.id.action_sort_by_name));
        // Name order puts Beach, then the camera folder, then Trips. Switching back to date order
        // restores camera first.
        assertEquals(Arrays.asList("Beach", "DCIM/Camera", "Trips"), albums(albums));
        explorer.onOptionsItemSelected(menu.getMenu().findItem(R.id.action_sort_by_date));
        assertEquals(Arrays.asList("DCIM/Camera", "Trips", "Beach"), albums(albums));

        explorer.searchItem.expandActionView();
        SearchView search = (SearchView) explorer.searchItem.getActionView();
        // "TRI" matches Trips despite its case, and an empty query brings all three back.
        search.setQuery("TRI", false);
        assertEquals(Arrays.asList("Trips"), albums(albums));
        search.setQuery("", false);
        assertEquals(3, albums(albums).size());
    }
}
