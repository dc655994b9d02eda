/*
 * Lets a host clear tabs, show the action bar and leave selection mode.
 */
package com.ixterel.airtameapp.interfaces;

public interface RightFragmentInterface {

    void clearTabs();

    void showCustomActionBar();

    boolean exitSelectionMode();
}
