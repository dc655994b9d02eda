/*
 * Opens pictures from an album grid into the fullscreen pager and checks what the pager does with
 * them. The tests cover swiping to the next page, a tap toggling the action bar and the lower
 * fragment, and back finishing the activity. They also check that a page of a selection which the
 * pager drops lets go of its image, that a two-finger pinch zooms, and that rotating rewrites the
 * file and later the grid thumbnail. Each test writes its own pictures under a folder that
 * `@Before` clears, opens that album through `Grids`, clicks a cell and follows to
 * FullscreenActivity. The static helpers then poll page images by tag, map pager items to file
 * names, build the options menu and find the Up button.
 */
package com.ixterel.airtameapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixterel.airtameapp.addons.TouchImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FullscreenTest {
    @Before
    public void clean() {
        // Removes everything under the `FullscreenTest` storage folder before each test, so
        // pictures written by an earlier test do not add pages to a later album.
        Grids.clean("FullscreenTest");
    }

    /** The picture page at that position once its image is decoded. */
    private static Bitmap shown(final FullscreenActivity full, final int position) throws Exception {
        // The one-element array lets the anonymous Callable pass the bitmap out, since it may only
        // capture final locals.
        final Bitmap[] bitmap = new Bitmap[1];
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Pages are found by a tag equal to their position. A page not built yet or
                // already dropped gives null, so the check returns false and the wait goes on.
                View page = full.viewPager.findViewWithTag(position);
                ImageView image = page == null ? null : (ImageView) page.findViewById(R.id.activity_fullscreen_content);
                // The check needs the image visible and its drawable set. The drawable is cast to
                // BitmapDrawable, so any other drawable type would throw here.
                bitmap[0] = image != null && image.getVisibility() == View.VISIBLE && image.getDrawable() != null
                        ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
                return bitmap[0] != null;
            }
        });
        return bitmap[0];
    }

    /** The file of the page the pager shows. */
    private static String current(FullscreenActivity full) {
        // The pager index is mapped through `getSelectedPosition` to a media position before its
        // metadata path is read. In the swipe test the album lists p2, p1, p0, so pager item 1
        // gives "p1.jpg".
        return new File(full.media.getItemInfo(full.media.getSelectedPosition(full.viewPager.getCurrentItem())).getMetadata().path()).getName();
    }

    private static MenuItem menuItem(FullscreenActivity full, int id) {
        // A fresh MenuBuilder is filled by the activity's own `onCreateOptionsMenu`, so the items
        // and their visibility can be read without an on-screen menu.
        MenuBuilder menu = new MenuBuilder(full);
        full.onCreateOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** The Up arrow of the action bar. */
    private static View upButton(View view) {
        // Searches the tree depth first. Inside a Toolbar, the Up button is the ImageButton child
        // whose content description equals the toolbar's navigation content description. The first
        // match is returned, and null if none is found.
        if (view instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) view;
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton
                        && toolbar.getNavigationContentDescription().equals(toolbar.getChildAt(i).getContentDescription())) {
                    return toolbar.getChildAt(i);
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View up = upButton(((ViewGroup) view).getChildAt(i));
            if (up != null) {
                return up;
            }
        }
        return null;
    }

    @Test
    public void gridPictureOpensFullscreenThenSwipeTapAndBack() throws Exception {
        // Writes p0, p1 and p2 with rising modified times. The album lists newest first, so the
        // grid order is p2, p1, p0, and cell 1 opens p1 as pager item 1 of 3.
        Grids.pictures("FullscreenTest/Swipe", Color.RED, Color.GREEN, Color.BLUE);
        ExplorerActivity explorer = App.start();
        GridView grid = Grids.open(explorer, "FullscreenTest/Swipe");
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        FullscreenActivity full = App.follow(explorer, FullscreenActivity.class);
        assertEquals(3, full.viewPager.getAdapter().getCount());
        assertEquals(1, full.viewPager.getCurrentItem());
        assertEquals("p1.jpg", current(full));
        shown(full, 1);

        // The drag is 11 events over 100 ms. It starts at 0.9 of the pager width and moves 0.08 of
        // the width per step, ending at 0.1 when i is 10 (0.9 − 0.8). That leftward drag of 80% of
        // the width moves to the next page.
        int width = full.viewPager.getWidth();
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, width * (0.9f - 0.08f * i), 200, 0);
            full.viewPager.dispatchTouchEvent(event);
            event.recycle();
        }
        // One second of main-looper time lets the pager's settle scroll finish before the current
        // item is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, full.viewPager.getCurrentItem());
        assertEquals(2, full.media.getCurrentPosition());
        // Item 2 is the oldest picture, p0, and its image must still decode on the new page.
        assertEquals("p0.jpg", current(full));
        shown(full, 2);

        // it opens without its chrome; a tap on the picture brings it, another hides it
        assertFalse(full.getSupportActionBar().isShowing());
        // The picture view is looked up on page 2 directly, because the tap must land on the image
        // that toggles the chrome.
        View picture = full.viewPager.findViewWithTag(2).findViewById(R.id.activity_fullscreen_content);
        picture.performClick();
        assertTrue(full.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, full.ixterelFragment.getView().getVisibility());
        picture.performClick();
        assertFalse(full.getSupportActionBar().isShowing());
        assertEquals(View.GONE, full.ixterelFragment.getView().getVisibility());

        // Back on the fullscreen screen finishes the activity rather than returning to another
        // page.
        full.onBackPressed();
        assertTrue(full.isFinishing());
    }

    /** A page of a selection that the pager lets go of stops loading its picture. */
    @Test
    public void pageOfASelectionLeftBehindStopsLoading() throws Exception {
        // Four pictures give the grid order p3, p2, p1, p0. Selection mode is entered through the
        // activity's own panel-menu calls, and cells 1 to 3 are then clicked to select them.
        Grids.pictures("FullscreenTest/Chosen", Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        ExplorerActivity explorer = App.start();
        GridView grid = Grids.open(explorer, "FullscreenTest/Chosen");
        Menu menu = new MenuBuilder(explorer);
        explorer.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        explorer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.start_selection));
        for (int i = 1; i < 4; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
        }
        // the pictures load only once the first page is left
        Runnable release = App.holdTasks();
        // `left` holds page 1's view before the jump. `release` runs only after the pager has
        // dropped that page, so work held for it is let go after the page is gone.
        explorer.findViewById(R.id.show).performClick();
        FullscreenActivity full = App.follow(explorer, FullscreenActivity.class);
        View left = full.viewPager.findViewWithTag(1);
        // `setCurrentItem` with `false` jumps without a scroll animation. After 300 ms no view
        // tagged 1 is left in the pager.
        full.viewPager.setCurrentItem(2, false);
        App.run(300);
        assertEquals(null, full.viewPager.findViewWithTag(1));
        release.run();
        // Waiting for page 3's bitmap runs the released work before the dropped page's image is
        // checked.
        shown(full, 3);
        // the page's image was let go of, and no picture came after
        assertEquals(null, ((BitmapDrawable) ((ImageView) left.findViewById(R.id.activity_fullscreen_content)).getDrawable()).getBitmap());
    }

    @Test
    public void pinchZoomsThePicture() throws Exception {
        // One red picture, opened at cell 0, so the zoomed image is page 0.
        Grids.pictures("FullscreenTest/Zoom", Color.RED);
        ExplorerActivity explorer = App.start();
        GridView grid = Grids.open(explorer, "FullscreenTest/Zoom");
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        FullscreenActivity full = App.follow(explorer, FullscreenActivity.class);
        shown(full, 0);
        TouchImageView image = (TouchImageView) full.viewPager.findViewWithTag(0).findViewById(R.id.activity_fullscreen_content);
        long down = SystemClock.uptimeMillis();
        // Two pointers with ids 0 and 1; the second pointer's down and up events carry its index
        // shifted into the action.
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // `spread` is each finger's distance from x=160. It is 40 for events 0 and 1, then 90,
            // 140 and 190 for the three moves, and 140 for the two ups. The fingers go from 80 px
            // apart to 380 px, a spread of 4.75 times.
            int spread = i < 2 ? 40 : i < 5 ? 40 + 50 * (i - 1) : 140;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            coords[0].x = 160 - spread;
            coords[1].x = 160 + spread;
            coords[0].y = coords[1].y = 200;
            // The first and last events carry only pointer 0, since only one finger is down then.
            int count = i == 0 || i == actions.length - 1 ? 1 : 2;
            // The arguments after the coords are meta state 0, button state 0, x and y precision
            // 1, device 0, edge flags 0, source 0 and flags 0.
            MotionEvent event = MotionEvent.obtain(down, down + i * 20, actions[i], count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            image.dispatchTouchEvent(event);
            event.recycle();
        }
        // The zoom value is passed as the failure message. The test also requires the view to
        // report idle once the fingers are up.
        assertTrue(String.valueOf(image.getCurrentZoom()), image.getCurrentZoom() > 1.5f);
        assertTrue(image.isIdle());
    }

    /**
     * Native graphics mode makes BitmapFactory decode real pixel sizes, which the width and height
     * checks below rely on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rotateRewritesThePictureAndItsThumbnailThenHomeLeaves() throws Exception {
        Grids.pictures("FullscreenTest/Rotate", Color.RED);
        File file = new File(App.STORAGE, "FullscreenTest/Rotate/p0.jpg");
        final ExplorerActivity explorer = App.start();
        final GridView grid = Grids.open(explorer, "FullscreenTest/Rotate");
        final ImageView thumbnail = (ImageView) grid.getChildAt(0).findViewById(R.id.thumbnail_image);
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thumbnail.getDrawable() != null;
            }
        });
        // Before rotation the grid thumbnail is wider than it is tall, and the fullscreen image is
        // 64 px wide.
        Bitmap before = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertTrue(before.getWidth() > before.getHeight());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        final FullscreenActivity full = App.follow(explorer, FullscreenActivity.class);
        assertEquals(64, shown(full, 0).getWidth());

        MenuItem rotate = menuItem(full, R.id.fullscreen_rotate_item);
        assertTrue(rotate.isVisible());
        full.onOptionsItemSelected(rotate);
        App.run(300);
        // `inJustDecodeBounds` reads only the size from the file. 48 by 64 after a 64-wide picture
        // shows the file itself was rewritten turned by a quarter.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals(48, options.outWidth);
        assertEquals(64, options.outHeight);
        // The page on screen must also reload at the new width of 48.
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return shown(full, 0).getWidth() == 48;
            }
        });

        // The action bar is shown and given 200 ms so its toolbar holds the Up button that
        // `upButton` searches for.
        full.getSupportActionBar().show();
        App.run(200);
        upButton(full.getWindow().getDecorView()).performClick();
        assertTrue(full.isFinishing());
        // Pausing and resuming the explorer comes before the wait, which only ends when the first
        // grid cell shows a thumbnail taller than it is wide.
        getInstrumentation().callActivityOnPause(explorer);
        getInstrumentation().callActivityOnResume(explorer);
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView cell = (ImageView) grid.getChildAt(0).findViewById(R.id.thumbnail_image);
                Bitmap now = cell.getDrawable() == null ? null : ((BitmapDrawable) cell.getDrawable()).getBitmap();
                return now != null && now.getHeight() > now.getWidth();
            }
        });
    }
}
