/*
 * Robolectric tests of the presenter screen, opened by the present button of the album grid or of
 * the fullscreen viewer. setUp makes a two-picture album (red and green) and a recorded device,
 * and tearDown stops the app's services. The helpers work as a chain: openAlbum taps the album and
 * waits for its grid, present taps the button and builds the started PresentActivity into the
 * shared presenter field, and leave ends it. shown and centre compare slide bitmaps with the
 * centre pixel of the source file, and pictures reads the device record. A test must call present
 * before leave, because leave works on the presenter field.
 */
package com.ixterel.airtameapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixterel.airtameapp.fragment.left.AlbumListFragment;
import com.ixterel.airtameapp.media.ListMediaModel;
import com.ixterel.airtameapp.service.IxterelService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the presenter screen, from the present button of the grid and of fullscreen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresentTest {
    /**
     * Device record from Devices.setUp; pictures() scans it to see which pictures were sent to the
     * device.
     */
    private File record;
    /**
     * Controller of the last presenter built by present(); leave() drives its pause, stop and
     * destroy, so it is only valid after present().
     */
    private ActivityController<PresentActivity> presenter;

    @Before
    public void setUp() throws Exception {
        // The album counts waited for later (2, 3 or 6) assume that the folder holds only the
        // pictures added here and in the test itself.
        Grids.clean("PresentTest");
        // Each picture has its own plain colour, so a centre pixel is enough to tell the slides
        // apart.
        App.picture("PresentTest/a.jpg", Color.RED);
        App.picture("PresentTest/b.jpg", Color.GREEN);
        record = Devices.setUp("PresentTest", "Alpha@127.0.0.2");
    }

    @After
    public void tearDown() {
        App.stopServices();
    }

    /** Taps the album PresentTest and returns its grid once it holds that many pictures. */
    private static GridView openAlbum(ExplorerActivity explorer, final int count) throws Exception {
        final AlbumListFragment albums = (AlbumListFragment) explorer.getSupportFragmentManager().findFragmentById(R.id.explorer_container);
        // album() returns -1 until the list is loaded and holds the PresentTest row, so this waits
        // for both.
        App.waitFor(() -> album(albums) >= 0);
        int position = album(albums);
        ListView list = albums.getListView();
        // The row index doubles as the item id for the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Lets the work started by the click run before the right-hand fragment is looked up.
        App.run(300);
        // The grid belongs to the fragment tagged right_fragment that the click opened; its
        // adapter may still be empty, so the count is awaited next.
        final GridView grid = (GridView) explorer.getSupportFragmentManager().findFragmentByTag("right_fragment")
                .getView().findViewById(R.id.grid);
        App.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
        return grid;
    }

    /**
     * Walks the list rows and compares the metadata name read through ListMediaModel(0, 0, i) with
     * PresentTest; returns the first matching index, or -1 when there is no adapter yet or no row
     * matches.
     */
    private static int album(AlbumListFragment albums) {
        ListAdapter adapter = albums.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if ("PresentTest".equals(new ListMediaModel(0, 0, i).getItemInfo().getMetadata().name())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the present button of that screen and sets up the presenter it starts. */
    private PresentActivity present(Activity host) throws Exception {
        View button = host.findViewById(R.id.presentButton);
        // A hidden button would make the click below meaningless, so visibility is checked first.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The click does not start anything in Robolectric; the shadow only records the intent,
        // which is then built by hand.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(PresentActivity.class.getName(), intent.getComponent().getClassName());
        // setup() carries the activity through create, start and resume with the intent the button
        // produced.
        presenter = Robolectric.buildActivity(PresentActivity.class, intent).setup();
        return presenter.get();
    }

    /** Back, then the presenter ends as Android ends a finished activity. */
    private PresentActivity leave() {
        PresentActivity present = presenter.get();
        // Back must finish the presenter; the lifecycle calls that follow stand in for the
        // teardown Android would run afterwards.
        present.onBackPressed();
        assertTrue(present.isFinishing());
        presenter.pause().stop().destroy();
        return present;
    }

    /**
     * Pages are found by a tag equal to their position. The pager only keeps pages near the
     * current one, so this waits until the page is attached.
     */
    private static View page(final ViewPager pager, final int position) throws Exception {
        App.waitFor(() -> pager.findViewWithTag(position) != null);
        return pager.findViewWithTag(position);
    }

    /** The bitmap that page shows once its slide is loaded. */
    private static Bitmap shown(ViewPager pager, int position) throws Exception {
        // The slide's image is visible only once it has loaded; until then the page shows progress
        // or text instead.
        final ImageView image = (ImageView) page(pager, position).findViewById(R.id.slide_image);
        App.waitFor(() -> image.getVisibility() == View.VISIBLE);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static int centre(String path) {
        // Reads the middle pixel of the source file. For a 64-wide picture that is column 32,
        // which the slide checks match at offset 32.
        Bitmap picture = BitmapFactory.decodeFile(path);
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    private static String text(View page) {
        TextView text = (TextView) page.findViewById(R.id.slide_text);
        // A hidden text view yields "", so a message that is not on screen never compares equal.
        return text.isShown() ? text.getText().toString() : "";
    }

    private List<String> pictures() throws Exception {
        List<String> pictures = new ArrayList<>();
        for (String line : Devices.commands(record)) {
            // Each record line holding " picture " adds its last space-separated word, which is
            // used as a file path; the list keeps the order of the record.
            if (line.contains(" picture ")) {
                pictures.add(line.substring(line.lastIndexOf(' ') + 1));
            }
        }
        return pictures;
    }

    @Test
    public void presentOpensFramedSlidesAndThumbnailsOfTheGridTheSelectionAndFullscreen() throws Exception {
        ExplorerActivity explorer = App.start();
        GridView grid = openAlbum(explorer, 2);
        PresentActivity present = present(explorer);
        // Two pictures give three big pages: one per slide plus the closing "End of slideshow"
        // page checked in the retry test.
        assertEquals(3, present.bigPager.getAdapter().getCount());
        // The thumbnail strip has no closing page, only the two slides.
        assertEquals(2, present.smallPager.getAdapter().getCount());
        int frame = explorer.getResources().getDimensionPixelSize(R.dimen.frame_width);
        Bitmap big = shown(present.bigPager, 0);
        // A big slide is the 64-pixel picture framed on both sides; for example a frame of 8 gives
        // 80.
        assertEquals(64 + 2 * frame, big.getWidth());
        // The point (frame/2, frame/2) lies inside the border, which must be that light colour.
        assertEquals(0xFFFAFAFA, big.getPixel(frame / 2, frame / 2));
        // Point (32, 24) of the picture, shifted right and down by the frame, must match the
        // centre of the slide's source file.
        assertEquals(centre(present.media.getSlidePath(0, true)), big.getPixel(frame + 32, frame + 24));
        // Thumbnails have no frame, so the same picture point is read without the offset.
        Bitmap small = shown(present.smallPager, 1);
        assertEquals(64, small.getWidth());
        assertEquals(centre(present.media.getSlidePath(1, true)), small.getPixel(32, 24));
        // Kept so that the selection and fullscreen cases can check they show this same picture.
        String second = present.media.getSlidePath(1, true);
        leave();

        // With only grid item 1 checked, the presenter shows just that picture: one thumbnail, and
        // big slide 0 holds the second picture.
        grid.setItemChecked(1, true);
        present = present(explorer);
        assertEquals(1, present.smallPager.getAdapter().getCount());
        assertEquals(centre(second), shown(present.bigPager, 0).getPixel(frame + 32, frame + 24));
        leave();
        // Leaves the selection made above, so that the cell tap that follows opens fullscreen
        // instead of changing the selection.
        explorer.onBackPressed();

        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        FullscreenActivity fullscreen = App.follow(explorer, FullscreenActivity.class);
        present = present(fullscreen);
        // Fullscreen was opened on item 1, so the presenter starts at slide 1 of the whole album.
        assertEquals(1, present.bigPager.getCurrentItem());
        assertEquals(centre(second), shown(present.bigPager, 1).getPixel(frame + 32, frame + 24));
    }

    @Test
    public void tappedSlideBecomesCurrentAndGoesToTheConnectedDeviceOnly() throws Exception {
        ExplorerActivity explorer = App.start();
        final IxterelService service = Devices.service();
        // Waits until the service lists exactly one device, the one set up in setUp.
        App.waitFor(() -> service.getSortedDeviceListCopy().size() == 1);
        FullscreenActivity fullscreen = Devices.openFullscreen(explorer, "PresentTest", 0);
        PresentActivity present = present(fullscreen);
        // A tap on a thumbnail makes it current both in the media model and in the big pager.
        page(present.smallPager, 1).performClick();
        assertEquals(1, present.media.getCurrentPosition());
        assertEquals(1, present.bigPager.getCurrentItem());
        // No device is connected yet, so after half a second the record must still be empty.
        App.run(500);
        assertTrue(Devices.commands(record).isEmpty());
        leave();

        // Choosing device 0 on the sheet connects it, and the picture shown in fullscreen is sent
        // as the first picture command.
        Devices.tap(Devices.openSheet(fullscreen), 0);
        App.waitFor(() -> pictures().size() == 1);
        present = present(fullscreen);
        // A tap on a big slide moves the thumbnail strip and sends that slide as a second picture.
        page(present.bigPager, 1).performClick();
        assertEquals(1, present.smallPager.getCurrentItem());
        // The current thumbnail is fully opaque and the others are dimmed to half.
        assertEquals(1f, page(present.smallPager, 1).getAlpha(), 0f);
        assertEquals(0.5f, page(present.smallPager, 0).getAlpha(), 0f);
        App.waitFor(() -> pictures().size() == 2);
        // The bytes are compared, not the paths, so the sent file must hold the current slide's
        // content.
        assertArrayEquals(Files.readAllBytes(new File(present.media.getCurrentPath()).toPath()),
                Files.readAllBytes(new File(pictures().get(1)).toPath()));
    }

    @Test
    public void slideThatFailsOffersRetryAndTheLastPageEndsTheShow() throws Exception {
        // Three bytes that cannot be decoded as a picture; this makes the album three pictures.
        File broken = new File(App.STORAGE, "PresentTest/c.jpg");
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        ExplorerActivity explorer = App.start();
        openAlbum(explorer, 3);
        PresentActivity present = present(explorer);
        int failing = 0;
        // The test does not fix the slide order, so the broken file's index is looked up by its
        // path.
        while (!present.media.getSlidePath(failing, true).equals(broken.getAbsolutePath())) {
            failing++;
        }
        final View page = page(present.bigPager, failing);
        // A failed slide shows "Tap to retry" and keeps its image hidden.
        App.waitFor(() -> text(page).equals("Tap to retry"));
        assertTrue(!page.findViewById(R.id.slide_image).isShown());
        // The file is rewritten as a real blue picture before the retry, so the reload can
        // succeed.
        App.picture("PresentTest/c.jpg", Color.BLUE);
        page.findViewById(R.id.slide_progress).performClick();
        int frame = explorer.getResources().getDimensionPixelSize(R.dimen.frame_width);
        // centre() reads the rewritten file, so the retried slide must show the new picture.
        assertEquals(centre(broken.getPath()), shown(present.bigPager, failing).getPixel(frame + 32, frame + 24));

        // With three slides, position 3 is the closing page.
        present.bigPager.setCurrentItem(3);
        assertEquals("End of slideshow", text(page(present.bigPager, 3)));
    }

    /** A slide of a selection that the pager lets go of stops loading. */
    @Test
    public void slideOfASelectionLeftBehindStopsLoading() throws Exception {
        // Four more pictures make the album six.
        for (String name : new String[] {"c", "d", "e", "f"}) {
            App.picture("PresentTest/" + name + ".jpg", Color.BLUE);
        }
        ExplorerActivity explorer = App.start();
        GridView grid = openAlbum(explorer, 6);
        // Checking items 1 to 5 makes a selection of five slides, so position 4 is the last slide.
        for (int i = 1; i < 6; i++) {
            grid.setItemChecked(i, true);
        }
        // the slides load only once the first one is left
        Runnable release = App.holdTasks();
        // Started while tasks are held, so no slide has loaded yet.
        PresentActivity present = present(explorer);
        View left = page(present.bigPager, 1);
        // Jumping straight to 5 without scrolling moves far enough for the pager to drop page 1,
        // which the next assertion checks.
        present.bigPager.setCurrentItem(5, false);
        App.run(300);
        assertEquals(null, present.bigPager.findViewWithTag(1));
        // The held tasks run only now, after page 1 was dropped; showing slide 4 proves loading
        // went on.
        release.run();
        shown(present.bigPager, 4);
        // the slide's image was let go of, and no slide came after
        assertEquals(null, ((BitmapDrawable) ((ImageView) left.findViewById(R.id.slide_image)).getDrawable()).getBitmap());
    }

    @Test
    public void leavingReturnsFullscreenToTheSlideLastShown() throws Exception {
        ExplorerActivity explorer = App.start();
        FullscreenActivity fullscreen = Devices.openFullscreen(explorer, "PresentTest", 0);
        PresentActivity present = present(fullscreen);
        // Thumbnail 1 becomes current before leaving, so it is the slide the result reports.
        page(present.smallPager, 1).performClick();
        leave();
        // Hands the presenter's result code and data back to fullscreen, as Android would when the
        // presenter closes.
        shadowOf(fullscreen).receiveResult(present.getIntent(), shadowOf(present).getResultCode(), shadowOf(present).getResultIntent());
        assertEquals(1, fullscreen.viewPager.getCurrentItem());
    }
}
