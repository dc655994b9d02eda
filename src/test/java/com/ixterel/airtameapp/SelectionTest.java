/*
 * One Robolectric test of grid selection in the explorer: a long press selects a cell, the count
 * button's menu selects all or none, the options menu starts an empty selection, and Show opens
 * fullscreen on the selected pictures only. count, counter and overlay read the count button, its
 * popup menu and a cell's marking, and clean empties the test folder before each run.
 */
package com.ixterel.airtameapp;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupMenu;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    /** Picks an entry of the count button's menu, as a tap on it does. */
    private static void count(ExplorerActivity explorer, int itemId) {
        // Taps the count button, then calls the listener of the popup it opened directly, as a tap
        // on that menu row would.
        explorer.findViewById(R.id.number).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private static String counter(ExplorerActivity explorer) {
        return ((Button) explorer.findViewById(R.id.number)).getText().toString();
    }

    /**
     * Colour of the current state of the cell's dots background; that state must be a plain colour
     * drawable.
     */
    private static int overlay(GridView grid, int position) {
        return ((ColorDrawable) grid.getChildAt(position).findViewById(R.id.imageButton_dots).getBackground().getCurrent()).getColor();
    }

    @Before
    public void clean() {
        Grids.clean("SelectionTest");
    }

    @Test
    public void longPressSelectsThenAllOrNoneAndMenuSelectionShowsFullscreen() throws Exception {
        Grids.pictures("SelectionTest/Album", Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        ExplorerActivity explorer = App.start();
        GridView grid = Grids.open(explorer, "SelectionTest/Album");
        View cell = grid.getChildAt(1);
        // Centre of cell 1, in the grid's coordinates.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        Grids.touch(grid, MotionEvent.ACTION_DOWN, x, y);
        // Holding for a second on the main looper, between down and up, makes the touch a long
        // press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Grids.touch(grid, MotionEvent.ACTION_UP, x, y);
        assertEquals(1, grid.getCheckedItemCount());
        assertEquals("1", counter(explorer));
        // the selected cell is marked
        assertNotEquals(overlay(grid, 0), overlay(grid, 1));
        // Show is enabled once something is selected.
        assertTrue(explorer.findViewById(R.id.show).isEnabled());

        count(explorer, R.id.select_all);
        assertEquals(4, grid.getCheckedItemCount());
        assertEquals("4", counter(explorer));
        count(explorer, R.id.unselect_all);
        assertEquals(0, grid.getCheckedItemCount());
        // Gives the end of selection mode time to run before the button is checked.
        App.run(300);
        // with nothing checked the selection mode ends
        View number = explorer.findViewById(R.id.number);
        // The count button may be gone or only hidden; either passes.
        assertFalse(number != null && number.isShown());

        // from the menu: no cell checked yet, Show off until one is
        Menu menu = new MenuBuilder(explorer);
        // Builds the options menu and picks Start selection, as the action bar would.
        explorer.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        explorer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.start_selection));
        assertEquals("0", counter(explorer));
        assertFalse(explorer.findViewById(R.id.show).isEnabled());
        // In selection mode a tap checks the cell, so these two taps check items 0 and 2.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals("2", counter(explorer));
        explorer.findViewById(R.id.show).performClick();
        FullscreenActivity full = App.follow(explorer, FullscreenActivity.class);
        assertEquals(2, full.viewPager.getAdapter().getCount());
        assertEquals(0, full.viewPager.getCurrentItem());
        // Fullscreen shows only the two checked pictures and maps its page 1 back to grid item 2.
        assertEquals(2, full.media.getSelectedPosition(1));
    }
}
