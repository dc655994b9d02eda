/*
 * One test starts the splash twice. The first start shows the icon of the mode saved in
 * preferences, sets up DiskManager, scans the documents, hides the bottom icon, then opens the
 * explorer and finishes. The second start sees that set-up already done and opens the explorer at
 * once, without any splash layout.
 */
package com.ixterel.airtameapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.ixterel.airtameapp.addons.disk.DiskManager;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.fragment.left.DocExplorerFragment;
import com.ixterel.airtameapp.service.IxterelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first start goes through the splash; a second one skips it (one test: DiskManager is static). */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void splashShowsSavedModeScansAnimatesOutAndIsSkippedOnSecondStart() throws Exception {
        // A PDF in a Slides folder, for the documents scan to find.
        File doc = new File(App.STORAGE, "SplashTest/Slides/deck.pdf");
        doc.getParentFile().mkdirs();
        new FileWriter(doc).append("%PDF-1.4").close();
        int documents = MainDataManager.AppMode.DOCUMENTS.id;
        // The saved mode is written before the splash starts, so the splash reads the documents
        // mode.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ixterel.airtameapp.pref_drawer_state",
                Context.MODE_PRIVATE).edit().putInt("com.ixterel.airtameapp.mode_id", documents).commit();
        App.service(IxterelService.class.getName());
        // The launcher intent from the manifest, as a tap on the app icon sends.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());

        assertFalse(DiskManager.isInitialized());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        ImageView top = (ImageView) splash.findViewById(R.id.splashTopIcon);
        assertEquals(MainDataManager.getSplashIcon(documents), shadowOf(top.getDrawable()).getCreatedFromResId());
        // Nothing starts right after setup; the explorer comes only after the splash work, which
        // App.follow waits for.
        assertNull(shadowOf(splash).getNextStartedActivity());

        ExplorerActivity explorer = App.follow(splash, ExplorerActivity.class);
        assertTrue(DiskManager.isInitialized());
        // The scan has registered the Slides folder with the documents manager.
        assertTrue(MainDataManager.getManager(documents, 0).exists(doc.getParent()));
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.splashBottomIcon).getVisibility());
        assertTrue(splash.isFinishing());
        assertTrue(explorer.getLeftFragment() instanceof DocExplorerFragment);

        Activity again = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertEquals(ExplorerActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The second start sets no splash layout, so the top icon is absent.
        assertNull(again.findViewById(R.id.splashTopIcon));
        assertTrue(again.isFinishing());
    }
}
