/*
 * Handles a tap in the add-cloud dialog by passing the chosen AppMode's id to the fragment's
 * current callback, which is the host activity or a no-op after detach, then logging the choice by
 * name.
 */
package com.ixterel.airtameapp.fragment.drawer;

import android.content.DialogInterface;

import com.ixterel.airtameapp.data.manager.MainDataManager.AppMode;
import com.ixterel.airtameapp.helper.Utils;

class OnAccountClickListener implements DialogInterface.OnClickListener {
    final AddCloudFragment fragment;

    OnAccountClickListener(final AddCloudFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppMode model = fragment.adapter.getItem(which);
        fragment.callback.cloudServiceAdded(model.id);
        Utils.logEvent("cloud added", model.name, fragment.getActivity().getApplication());
    }
}
