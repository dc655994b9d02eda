/*
 * Drives the explorer's side drawer under Robolectric, across one activity run and a rebuild from
 * its saved state. Before the activity starts, the test stores one cloud account id in the
 * drawer-state preferences so the drawer lists that account. It then checks that the drawer starts
 * open on the album list. It switches modes by tapping drawer rows, toggles the drawer with the
 * home button and picks the second document tab. Finally it saves, destroys and rebuilds the
 * activity from the bundle. The helpers share one pattern: act on a drawer view, then let `settle`
 * play enough frames for the slide to finish before anything is asserted.
 */
package com.ixterel.airtameapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixterel.airtameapp.addons.SlidingTab;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.fragment.left.AlbumListFragment;
import com.ixterel.airtameapp.fragment.left.DocExplorerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The explorer's drawer: modes, first-run opening, and the mode and tab restored on the next start. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
    /**
     * Asks the DrawerLayout whether its drawer child `drawer_fragment` is open. This is the only
     * drawer-state check the test uses.
     */
    private static boolean drawerOpen(ExplorerActivity explorer) {
        return ((DrawerLayout) explorer.findViewById(R.id.drawer)).isDrawerOpen(explorer.findViewById(R.id.drawer_fragment));
    }

    /** Plays the display's frames while the drawer slides. */
    private static void settle(ExplorerActivity explorer) {
        DrawerLayout drawer = (DrawerLayout) explorer.findViewById(R.id.drawer);
        // Plays 60 frames of 16 ms, about 960 ms of main-looper time. Each frame calls
        // `computeScroll` directly so the drawer's slide keeps pace with the idled clock.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static void tapDrawerRow(ExplorerActivity explorer, int position) {
        ListView list = (ListView) explorer.findViewById(R.id.drawer_list);
        // The clicked row view comes from the adapter, built fresh with no convert view, and the
        // position is passed as the id too. `settle` follows so the drawer finishes moving before
        // the caller asserts on it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle(explorer);
    }

    @Test
    public void drawerOpensUntilLearnedSwitchesModesAndTheModeAndTabComeBack() throws Exception {
        // `commit` writes the preference at once, before `App.start`, so the explorer sees exactly
        // one connected account when it creates its drawer. The set holds that mode's id as a
        // string.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.ixterel.airtameapp.pref_drawer_state", Context.MODE_PRIVATE)
                .edit().putStringSet("cloud_id_list", Collections.singleton("" + MainDataManager.AppMode.DROPBOX.id)).commit();
        App.start();
        // `setup()` runs the activity through create, start, post-create, resume and visible.
        // `controller` is kept so the same activity can later be saved and destroyed.
        ActivityController<ExplorerActivity> controller = Robolectric.buildActivity(ExplorerActivity.class).setup();
        ExplorerActivity explorer = controller.get();
        App.run(500);
        // No learned flag was stored, and the drawer is expected open on this first start.
        assertTrue(drawerOpen(explorer));
        assertTrue(explorer.getLeftFragment() instanceof AlbumListFragment);
        // prod variant: no Manage devices row
        assertEquals(View.GONE, explorer.findViewById(R.id.manage_devices_item).getVisibility());

        // On phone: Images, Documents; Connected accounts: the added cloud, then Add account
        tapDrawerRow(explorer, 5);
        App.run(500);
        assertFalse(drawerOpen(explorer));
        assertTrue(explorer.getLeftFragment() instanceof DocExplorerFragment);
        assertEquals("Dropbox", explorer.getSupportActionBar().getTitle().toString());
        tapDrawerRow(explorer, 2);
        App.run(500);
        assertEquals("Documents", explorer.getSupportActionBar().getTitle().toString());

        // the hamburger at the root opens the drawer: the user has learned it
        explorer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(explorer);
        assertTrue(drawerOpen(explorer));
        explorer.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        settle(explorer);
        assertFalse(drawerOpen(explorer));

        // the Starred tab, then a restart with the saved state
        SlidingTab tabs = (SlidingTab) explorer.findViewById(R.id.tabsPager);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        App.run(500);
        Bundle state = new Bundle();
        // The state is saved before pause, stop and destroy, so the bundle holds the mode and tab.
        // `setup(state)` hands that bundle to the new activity's create.
        controller.saveInstanceState(state).pause().stop().destroy();
        ExplorerActivity again = Robolectric.buildActivity(ExplorerActivity.class).setup(state).get();
        App.run(500);
        // After the rebuild the drawer stays closed, and the Documents mode and tab 1 come back.
        assertFalse(drawerOpen(again));
        DocExplorerFragment documents = (DocExplorerFragment) again.getLeftFragment();
        assertEquals(1, documents.getCurrentTab());
        assertEquals("Documents", again.getSupportActionBar().getTitle().toString());
    }
}
