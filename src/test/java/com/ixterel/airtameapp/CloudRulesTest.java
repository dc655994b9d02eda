/*
 * Checks, for each mode in MainDataManager's cloud list, the rules the cloud managers rest on,
 * calling DataManager methods directly instead of going through the screens. setUp gives every tab
 * a fresh manager through CloudTest.newManagers and rebuilds each mode's served folder with
 * A/B/deep.jpg and A/notes.pdf, so every test starts from the same two-level tree. The tests then
 * run login, scan and list calls in the order the app uses them. They read what each service kept
 * of a sign-in through CloudTest.signIn.
 */
package com.ixterel.airtameapp;

import android.graphics.Color;

import com.ixterel.airtameapp.data.manager.DataManager;
import com.ixterel.airtameapp.data.manager.DownloadedDataManager;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.data.manager.MainDataManager.AppMode;
import com.ixterel.airtameapp.data.metadata.DummyMetadata;
import com.ixterel.airtameapp.data.metadata.Metadata;
import com.ixterel.airtameapp.helper.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the cloud jobs rest on: folder maps and child paths, the Downloaded list's round trip, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {
    @Before
    public void setUp() throws Exception {
        // Fresh managers come first, so no listing or sign-in cached by an earlier test is still
        // held in them.
        CloudTest.newManagers();
        // Created so that scans starting from device storage find the folder, even though nothing
        // is written there in this class.
        App.STORAGE.mkdirs();
        for (AppMode mode : MainDataManager.getCloudList()) {
            File root = CloudTest.folder(mode);
            // Clearing the folder first keeps files written by other tests, such as CloudTest's
            // Talks tree, out of the listings asserted below.
            Docs.delete(root);
            // jpeg creates the missing A/B parents, which also makes A, so notes.pdf can then be
            // written into A by Files.write, which creates no folders.
            CloudTest.jpeg(new File(root, "A/B/deep.jpg"), Color.RED);
            Files.write(new File(root, "A/notes.pdf").toPath(), new byte[10]);
        }
    }

    /**
     * Pushes path onto the manager's history before reading the cached sorted list, so the result
     * is the listing of that folder. The entry is never popped, so later calls on the same manager
     * stack on top of it.
     */
    private static String[] list(DataManager manager, String path) {
        manager.getHistory().addLast(path);
        return manager.getCachedSortedFileList();
    }

    /** Each service's folders are found by the path the app built for them, two levels down, with "/" between names. */
    @Test
    public void subfoldersAreScannedThroughTheirRememberedIdsAndChildPathsKeepTheirSlash() throws Exception {
        ExplorerActivity explorer = App.start();
        // Only the Drive manager is given an account name, and it is set before any login in the
        // loop.
        MainDataManager.getDriveManager().setAccountName("tester@example.com");
        for (AppMode mode : MainDataManager.getCloudList()) {
            DataManager manager = MainDataManager.getManager(mode.id, 0);
            manager.login(explorer);
            // Gives the sign-in started by login time to finish before the first scan.
            App.run(100);
            manager.scanAll(explorer);
            // The root scan shows only the folder A; notes.pdf and deep.jpg lie below it.
            assertEquals(mode.name, Arrays.asList("/A"), Arrays.asList(manager.getCachedSortedFileList()));
            // Both levels are scanned before any listing, so the /A/B entry and its file count are
            // known when asserted.
            manager.scanDir(explorer, "/A");
            manager.scanDir(explorer, "/A/B");
            // Child paths keep the "/" between parent and name, e.g. "/A" and "B" give "/A/B",
            // never "/AB".
            assertEquals(mode.name, Arrays.asList("/A/B", "/A/notes.pdf"), Arrays.asList(list(manager, "/A")));
            assertEquals(mode.name, Arrays.asList("/A/B/deep.jpg"), Arrays.asList(list(manager, "/A/B")));
            // The count is the single picture inside /A/B.
            assertEquals(mode.name, 1, manager.getFolderSize("/A/B"));
        }
    }

    /** The Downloaded list is saved and read back per service, keeping what finds the slides again. */
    @Test
    public void downloadedListsRoundTripPerServiceAndForgetRemovedFiles() throws Exception {
        ExplorerActivity explorer = App.start();
        // The arguments give name, path, size, last-modified time and a fifth number; the
        // assertions below read back the first four through the Metadata getters and the slide
        // key.
        Metadata slides = new DummyMetadata("slides.pdf", "/A/slides.pdf", 1234, 1700000000000L, 42);
        // Keyed by the explorer tab name, the same form that newManagers builds from a _DOWNLOADED
        // tab.
        DownloadedDataManager saved = new DownloadedDataManager("BOX_EXPLORER");
        // This 3 is read back below as nbSlidesDownloaded.
        saved.addItem(new ItemInfo(slides, 3));
        saved.addItem(new ItemInfo(new DummyMetadata("old.ppt", "/old.ppt", 5, 1600000000000L, 7), 1));
        saved.saveFiles(explorer);

        // A new manager with the same key holds nothing until scanDir reads the saved list, as
        // after a restart.
        DownloadedDataManager restored = new DownloadedDataManager("BOX_EXPLORER");
        restored.scanDir(explorer, "/");
        ItemInfo back = restored.getFileInfo("/", "/A/slides.pdf", 0);
        assertEquals("slides.pdf", back.getMetadata().name());
        assertEquals(1234, back.getMetadata().size());
        assertEquals(1700000000000L, back.getMetadata().lastModified());
        assertEquals(3, back.getStatus().nbSlidesDownloaded);
        // The key must come out the same from the restored metadata, or the slides already made
        // for the file would not be found again.
        assertEquals(Utils.generateSlideKey(slides, 0), Utils.generateSlideKey(back.getMetadata(), 0));
        assertTrue(restored.isDownloaded("/old.ppt"));
        // A different key reads its own list, so BOX_EXPLORER's saved entries must not appear
        // under DROPBOX_EXPLORER.
        DownloadedDataManager other = new DownloadedDataManager("DROPBOX_EXPLORER");
        other.scanDir(explorer, "/");
        assertTrue(other.isEmpty());

        // Saving after the removal and reading into a third manager checks that the removal
        // persists while the other entry survives.
        restored.removeFile("/", "/old.ppt");
        restored.saveFiles(explorer);
        DownloadedDataManager again = new DownloadedDataManager("BOX_EXPLORER");
        again.scanDir(explorer, "/");
        assertEquals(Arrays.asList("/A/slides.pdf"), Arrays.asList(again.getCachedSortedFileList()));
    }

    /** Signing out drops the kept token, so nothing is saved for the next start and the service is not reached. */
    @Test
    public void signOutClearsTheTokenAndTheServiceIsNoLongerReached() throws Exception {
        ExplorerActivity explorer = App.start();
        // These two modes keep the app's own access token, so they share one path; OneDrive and
        // Drive keep other things and are checked separately below.
        for (AppMode mode : Arrays.asList(AppMode.DROPBOX, AppMode.BOX)) {
            DataManager manager = MainDataManager.getManager(mode.id, 0);
            manager.login(explorer);
            // finishLogin is called directly, with no sign-in screen in between, so the token is
            // in hand before saveCredentials.
            manager.finishLogin(explorer);
            manager.saveCredentials(explorer);
            assertNotNull(mode.name, CloudTest.signIn(mode));
            manager.scanAll(explorer);
            assertFalse(mode.name, manager.isEmpty());

            // A further saveCredentials must still leave nothing, so the token is dropped from the
            // manager itself and not only from the preferences.
            manager.clearCredentials(explorer);
            assertNull(mode.name, CloudTest.signIn(mode));
            manager.saveCredentials(explorer);
            assertNull(mode.name, CloudTest.signIn(mode));
            // clearAll empties the cached listing, so the scan after it shows whether the service
            // is still reached without a token.
            manager.clearAll(explorer);
            manager.scanAll(explorer);
            assertTrue(mode.name, manager.isEmpty());
        }

        DataManager oneDrive = MainDataManager.getManager(AppMode.ONEDRIVE.id, 0);
        oneDrive.login(explorer);
        App.run(100);
        // OneDrive keeps its own refresh token; the test only asserts that the next sign-in yields
        // a different one.
        String first = CloudTest.signIn(AppMode.ONEDRIVE);
        oneDrive.clearCredentials(explorer);
        oneDrive.clearAll(explorer);
        oneDrive.scanAll(explorer);
        assertTrue(oneDrive.isEmpty());
        // the next sign-in logs the old one out first, then signs in anew
        oneDrive.login(explorer);
        App.run(100);
        assertNotEquals(first, CloudTest.signIn(AppMode.ONEDRIVE));
        oneDrive.scanAll(explorer);
        // Signed in again, the scan reaches the service and lists the folder again.
        assertEquals(Arrays.asList("/A"), Arrays.asList(oneDrive.getCachedSortedFileList()));

        DataManager drive = MainDataManager.getDriveManager();
        // Drive's kept sign-in is the account name itself, so the saved value must equal the name
        // set here.
        MainDataManager.getDriveManager().setAccountName("tester@example.com");
        drive.login(explorer);
        drive.saveCredentials(explorer);
        assertEquals("tester@example.com", CloudTest.signIn(AppMode.DRIVE));
        drive.clearCredentials(explorer);
        assertNull(CloudTest.signIn(AppMode.DRIVE));
        drive.clearAll(explorer);
        drive.scanAll(explorer);
        assertTrue(drive.isEmpty());
    }
}
