package com.ixterel.airtameapp;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixterel.airtameapp.data.manager.MainDataManager.AppMode;
import com.ixterel.airtameapp.fragment.left.DocListFragment;
import com.ixterel.airtameapp.media.ListMediaModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 6: cloud documents are downloaded (or shared by link), then converted, then listed as Downloaded. */
@RunWith(AppTestRunner.class)
public class CloudConversionTest {
    @Before
    public void setUp() throws Exception {
        CloudTest.newManagers();
        Docs.freshBroadcasts();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ixterel.airtameapp.pref_app_options", Context.MODE_PRIVATE)
                .edit().putBoolean("com.ixterel.airtameapp.convert_allowed", true).commit();
        com.ixterel.airtameapp.conversion.ConversionTracker.allowConversion();
    }

    private static String status(DocListFragment list, String entry) {
        return ((TextView) CloudTest.row(list, entry).findViewById(R.id.document_text2)).getText().toString();
    }

    /** Converts the entry from its side icon; returns the status lines seen until it shows its slides. */
    private static List<String> convert(final DocListFragment list, final String entry, final String last) throws Exception {
        CloudTest.row(list, entry).findViewById(R.id.document_side_icon).performClick();
        final Set<String> seen = new LinkedHashSet<>();
        App.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View row = CloudTest.row(list, entry);
                ProgressBar bar = (ProgressBar) row.findViewById(R.id.convert_progress);
                seen.add(status(list, entry) + (bar.getVisibility() == View.VISIBLE ? " " + bar.getProgress() + "%" : ""));
                return status(list, entry).equals(last);
            }
        }, 180000);
        return new ArrayList<>(seen);
    }

    private static DocListFragment start(AppMode mode, String... names) throws Exception {
        File root = CloudTest.folder(mode);
        CloudTest.delete(root);
        Docs.pdf(new File(root, "deck.pdf"), 2);
        Docs.odp(new File(root, "talk.odp"), "One", "Two");
        ExplorerActivity explorer = CloudTest.start(mode);
        return CloudTest.waitForList(explorer, 0, Arrays.asList("/deck.pdf", "/talk.odp"));
    }

    private static void assertDownloaded(DocListFragment list, String... entries) throws Exception {
        ExplorerActivity explorer = (ExplorerActivity) list.getActivity();
        CloudTest.waitForList(explorer, 1, Arrays.asList(entries));
    }

    @Test
    public void boxDocumentsAreDownloadedThenConvertedAndListedAsDownloaded() throws Exception {
        DocListFragment list = start(AppMode.BOX);
        // A PDF: downloaded with its progress in the first half, then drawn page by page here
        List<String> seen = convert(list, "/deck.pdf", "2 slides");
        assertTrue(seen.toString(), seen.get(0).startsWith("Downloading... "));
        assertTrue(seen.toString(), seen.toString().matches(".*Converting [12] / 2 slides... [5-9][0-9]%.*"));
        assertEquals(2, com.ixterel.airtameapp.helper.Utils.getNbSlides(AppMode.BOX.id,
                new ListMediaModel(AppMode.BOX.id, 0, CloudTest.shown(list).indexOf("/deck.pdf")).getItemInfo()));
        // Another document: downloaded, then through the conversion service
        seen = convert(list, "/talk.odp", "2 slides");
        assertTrue(seen.toString(), seen.get(0).startsWith("Downloading... "));
        assertTrue(seen.toString(), seen.toString().contains("Downloading "));
        assertDownloaded(list, "/deck.pdf", "/talk.odp");
    }

    @Test
    public void dropboxDocumentGoesToTheServiceByShareLink() throws Exception {
        DocListFragment list = start(AppMode.DROPBOX);
        List<String> seen = convert(list, "/talk.odp", "2 slides");
        // No download here: the service fetches the file from its share link
        assertTrue(seen.toString(), seen.get(0).startsWith("Uploading... "));
        for (String step : seen) {
            assertTrue(seen.toString(), !step.startsWith("Downloading... "));
        }
        assertDownloaded(list, "/talk.odp");
    }
}
