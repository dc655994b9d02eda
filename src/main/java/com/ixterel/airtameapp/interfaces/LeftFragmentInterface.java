/*
 * Declares what a host asks of the left pane: tab and history navigation, reload, search query
 * handling and options menu events.
 */
package com.ixterel.airtameapp.interfaces;

import android.view.MenuItem;

public interface LeftFragmentInterface {

    void clearTabs();

    void closeSearch();

    void goBack();

    int getCurrentTab();

    void reload();

    boolean isSubDir();

    void adjustHistory();

    boolean onOptionsMenuSelected(MenuItem item);

    void onQueryTextChange(String filter);

    void onQueryTextSubmit(String query);

}
