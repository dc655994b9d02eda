/*
 * Holds one account-picker row: the name to display and whether it is the footer entry that adds
 * an account instead of selecting one.
 */
package com.ixterel.airtameapp.fragment.dialog;

class AccountModel {
    final PickGoogleFragment fragment;
    String name;
    boolean isFooter;

    public AccountModel(final PickGoogleFragment fragment, String name) {
        this.fragment = fragment;
        this.name = name;
        this.isFooter = false;
    }

    public AccountModel(final PickGoogleFragment fragment, String name, boolean isFooter) {
        this.fragment = fragment;
        this.name = name;
        this.isFooter = isFooter;
    }
}
