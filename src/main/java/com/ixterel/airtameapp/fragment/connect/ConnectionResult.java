/*
 * Holds one sheet row built from a device's state: its label, its icon, and whether the device is
 * connected or part-way through connecting or disconnecting.
 */
package com.ixterel.airtameapp.fragment.connect;

import android.graphics.drawable.Drawable;

class ConnectionResult {
    final IxterelFragment fragment;
    CharSequence name;
    Drawable icon;
    boolean connected;
    boolean transitioning;

    public ConnectionResult(IxterelFragment fragment, CharSequence name, Drawable icon, boolean connected, boolean transitioning) {
        this.fragment = fragment;
        this.name = name;
        this.icon = icon;
        this.connected = connected;
        this.transitioning = transitioning;
    }
}
