/*
 * Long-pressing an added cloud account row opens the removal dialog for its mode id. Other rows
 * return false, leaving the long press unconsumed.
 */
package com.ixterel.airtameapp.fragment.drawer;

import android.view.View;
import android.widget.AdapterView;

class OnListItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final DrawerFragment fragment;

    OnListItemLongClickListener(DrawerFragment fragment) {
        this.fragment = fragment;
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        DrawerModel model = this.fragment.adapter.getItem(position);
        // The type is checked first because other rows have a null mode.
        if ((model.type == ModelType.MODE_ITEM) && (model.mode.isCloud)) {
            this.fragment.showRemoveCloud(model.mode.id);
            return true;
        }
        return false;
    }
}
