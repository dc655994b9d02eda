/*
 * Puts a two-slide presentation in a mode's stub cloud folder, starts the app in that mode, taps
 * the file's side icon and polls its status line until it reads "2 slides". setUp must run first:
 * it starts the stub server, runs CloudTest's setup, resets broadcasts and the conversion tracker,
 * and enables conversion. Each test then checks the statuses seen on the way and whether the file
 * was copied into the mode's download cache.
 */
package com.ixterel.airtameapp;

import android.content.Context;
import android.widget.TextView;

import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.conversion.ConversionTracker;
import com.ixterel.airtameapp.data.manager.MainDataManager.AppMode;
import com.ixterel.airtameapp.fragment.left.DocListFragment;
import com.ixterel.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Office documents of cloud accounts: downloaded through CloudStorageService, or shared by link from Dropbox, then converted by the service. */
@RunWith(AppTestRunner.class)
public class CloudConversionTest {
    @Before
    public void setUp() throws Exception {
        // the stand-ins' addresses are set before the managers read them
        StubServer.start(0);
        new CloudTest().setUp();
        // Reset after CloudTest's setup so that receivers of earlier screens do not hear this
        // test's broadcasts.
        Docs.freshBroadcasts();
        ConversionTracker.clear();
        // commit writes the option synchronously, so the flag is stored before conversion is
        // allowed and the app reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ixterel.airtameapp.pref_app_options", Context.MODE_PRIVATE)
                .edit().putBoolean("com.ixterel.airtameapp.convert_allowed", true).commit();
        ConversionTracker.allowConversion();
    }

    /** Converts the cloud presentation from its side icon and returns every status line seen on the way. */
    private static Set<String> convert(AppMode mode) throws Exception {
        Docs.odp(new File(CloudTest.folder(mode), "slides.odp"), "One", "Two");
        ExplorerActivity explorer = CloudTest.start(mode);
        final DocListFragment list = CloudTest.waitForList(explorer, 0, Arrays.asList("/Talks", "/photo.jpg", "/slides.odp"));
        CloudTest.row(list, "/slides.odp").findViewById(R.id.document_side_icon).performClick();
        // Each distinct status is kept once, in first-seen order, so a failed assertion shows the
        // sequence.
        final Set<String> seen = new LinkedHashSet<>();
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String status = ((TextView) CloudTest.row(list, "/slides.odp").findViewById(R.id.document_text2)).getText().toString();
                seen.add(status);
                // The two slides written above give "2 slides"; the limit is 180000 ms (three
                // minutes), not waitFor's default of 40 s.
                return status.equals("2 slides");
            }
        }, 180000);
        CloudTest.waitForList(explorer, 1, Arrays.asList("/slides.odp"));
        return seen;
    }

    /** The cloud file's copies in the mode's download cache. */
    private static List<byte[]> downloaded(AppMode mode) throws Exception {
        List<byte[]> copies = new ArrayList<>();
        File[] files = new File(DiskManager.getDownloadCache(mode.id)).listFiles();
        // listFiles gives null when the cache folder does not exist, which yields an empty list.
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().endsWith(".odp")) {
                copies.add(Files.readAllBytes(files[i].toPath()));
            }
        }
        return copies;
    }

    @Test
    public void boxPresentationIsDownloadedThenConvertedByTheService() throws Exception {
        Set<String> seen = convert(AppMode.BOX);
        assertTrue(seen.toString(), seen.contains("Uploading...") && seen.contains("Converting..."));
        List<byte[]> copies = downloaded(AppMode.BOX);
        assertEquals(1, copies.size());
        // Exactly one copy, byte for byte the stub folder's file.
        assertArrayEquals(Files.readAllBytes(new File(CloudTest.folder(AppMode.BOX), "slides.odp").toPath()), copies.get(0));
    }

    @Test
    public void dropboxPresentationGoesByShareLinkToTheService() throws Exception {
        Set<String> seen = convert(AppMode.DROPBOX);
        assertTrue(seen.toString(), seen.contains("Uploading...") && seen.contains("Converting..."));
        // No .odp in the Dropbox cache: the file reached the service without being downloaded.
        assertTrue(downloaded(AppMode.DROPBOX).isEmpty());
    }
}
