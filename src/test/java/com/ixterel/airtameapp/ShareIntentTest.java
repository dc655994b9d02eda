/*
 * Robolectric tests of how the app handles content shared by other apps. share() resolves an
 * intent through the package manager, so the activity chosen comes from the app's declared intent
 * filters, and then builds it. Shared pictures, as a file or as several content URIs, open
 * FullscreenActivity; a picture that cannot be read finishes it; a PDF opens IntentGridActivity
 * with a loading fragment. clean empties the test folder and calls App.service with IxterelService
 * before each test.
 */
package com.ixterel.airtameapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.ImageView;

import com.ixterel.airtameapp.fragment.dialog.LoadingFragment;
import com.ixterel.airtameapp.fragment.right.GridFragment;
import com.ixterel.airtameapp.service.IxterelService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareIntentTest {
    @Before
    public void clean() throws Exception {
        Grids.clean("ShareIntentTest");
        App.service(IxterelService.class.getName());
    }

    /** Hands the intent another app sends to the activity Android picks for it, and starts it. */
    private static Activity share(Intent intent) throws Exception {
        // A null result means no declared filter matches this action and type.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(info);
        // Makes the intent explicit for the resolved activity, whose class is then loaded by name.
        intent.setClassName(RuntimeEnvironment.getApplication(), info.activityInfo.name);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent send(String action, String type) {
        Intent intent = new Intent(action);
        intent.setType(type);
        return intent;
    }

    private static void assertPictureShown(final FullscreenActivity full, final int position) throws Exception {
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The page may not exist yet, so a missing page or image counts as not shown.
                View page = full.viewPager.findViewWithTag(position);
                ImageView image = page == null ? null : (ImageView) page.findViewById(R.id.activity_fullscreen_content);
                return image != null && image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
            }
        });
    }

    @Test
    public void sharedPictureFileOpensFullscreen() throws Exception {
        Intent intent = send(Intent.ACTION_SEND, "image/jpeg");
        // A file URI pointing at a red test picture.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(App.picture("ShareIntentTest/one.jpg", Color.RED)));
        FullscreenActivity full = (FullscreenActivity) share(intent);
        assertFalse(full.isFinishing());
        assertEquals(1, full.viewPager.getAdapter().getCount());
        assertPictureShown(full, 0);
    }

    @Test
    public void severalSharedPictureContentsOpenAsPages() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            byte[] jpeg = Files.readAllBytes(App.picture("ShareIntentTest/s" + i + ".jpg", Color.GREEN).toPath());
            // These content URIs have no real provider; the shadow resolver serves the JPEG bytes
            // for each one.
            Uri uri = Uri.parse("content://com.example.gallery/images/" + i);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg));
            uris.add(uri);
        }
        Intent intent = send(Intent.ACTION_SEND_MULTIPLE, "image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        FullscreenActivity full = (FullscreenActivity) share(intent);
        assertFalse(full.isFinishing());
        assertEquals(2, full.viewPager.getAdapter().getCount());
        assertPictureShown(full, 0);
        MenuBuilder menu = new MenuBuilder(full);
        full.onCreateOptionsMenu(menu);
        // Pictures shared this way can be rotated from the menu.
        assertTrue(menu.findItem(R.id.fullscreen_rotate_item).isVisible());
        full.viewPager.setCurrentItem(1);
        assertPictureShown(full, 1);
        // the second picture can be rotated too
        assertTrue(menu.findItem(R.id.fullscreen_rotate_item).isVisible());
    }

    @Test
    public void sharedPictureThatCannotBeReadClosesFullscreen() throws Exception {
        Intent intent = send(Intent.ACTION_SEND, "image/png");
        // Nothing is ever written at this path, so opening it fails and fullscreen closes.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(App.STORAGE, "ShareIntentTest/gone.png")));
        assertTrue(share(intent).isFinishing());
    }

    @Test
    public void sharedPdfOpensIntentGridWithLoading() throws Exception {
        File pdf = new File(App.STORAGE, "ShareIntentTest/doc.pdf");
        pdf.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(pdf);
        // A few bytes that carry a PDF header and end marker.
        out.write("%PDF-1.4\n%%EOF\n".getBytes("US-ASCII"));
        out.close();
        Intent intent = send(Intent.ACTION_SEND, "application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf));
        IntentGridActivity grid = (IntentGridActivity) share(intent);
        assertFalse(grid.isFinishing());
        assertEquals(pdf.getPath(), grid.filePath);
        GridFragment fragment = (GridFragment) grid.getSupportFragmentManager().findFragmentById(R.id.gridView);
        assertNotNull(fragment.getView().findViewById(R.id.grid));
        assertTrue(grid.getSupportFragmentManager().findFragmentById(R.id.loadingFragment) instanceof LoadingFragment);
        // The title capitalises the file name: doc.pdf shows as Doc.pdf.
        assertEquals("Doc.pdf", grid.getSupportActionBar().getTitle().toString());
    }
}
