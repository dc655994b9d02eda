/*
 * Handles taps on drawer rows. Mode items become the selection, the add-account row opens the add
 * dialog, and titles and delimiters do nothing.
 */
package com.ixterel.airtameapp.fragment.drawer;

import android.view.View;
import android.widget.AdapterView;

class OnListItemClickListener implements AdapterView.OnItemClickListener {
    final DrawerFragment fragment;

    OnListItemClickListener(DrawerFragment fragment) {
        this.fragment = fragment;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DrawerModel model = this.fragment.adapter.getItem(position);
        switch (model.type) {
            case MODE_ITEM:
                this.fragment.selectItem(position);
                return;
            case ADD_ITEM:
                // Keeps the current selection checked instead of the tapped add row.
                this.fragment.listView.setItemChecked(this.fragment.currentPosition, true);
                this.fragment.showAddCloud();
                return;
            default:
                return;
        }
    }
}
