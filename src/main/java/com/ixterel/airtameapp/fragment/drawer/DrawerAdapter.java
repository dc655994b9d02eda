/*
 * Turns each DrawerModel in the fragment's list into a drawer row. getView picks one of three
 * layouts by the model's type: a section header, a mode or add-account item, or a delimiter. Each
 * setup helper inflates that layout, fills its text and icon, and applies the shared font through
 * FontManager. The list passed in is the same one DrawerFragment rebuilds, so rows show whatever
 * that list holds when they are drawn.
 */
package com.ixterel.airtameapp.fragment.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.helper.FontManager;

import java.util.ArrayList;

class DrawerAdapter extends ArrayAdapter<DrawerModel> {
    private final Context context;
    final DrawerFragment fragment;
    /**
     * Same list instance the fragment refills in refreshData; getView indexes into it directly by
     * position.
     */
    private final ArrayList<DrawerModel> modelList;

    public DrawerAdapter(DrawerFragment fragment, Context context, ArrayList<DrawerModel> list) {
        super(context, R.layout.drawer_item, list);
        this.fragment = fragment;
        this.context = context;
        this.modelList = list;
    }

    private View setupDelimiter(ViewGroup parent, LayoutInflater inflater) {
        View rowView = inflater.inflate(R.layout.drawer_delimiter, parent, false);
        rowView.setOnClickListener(null);
        return rowView;
    }

    private View setupMode(ViewGroup parent, LayoutInflater inflater, DrawerModel model) {
        View viewItem = inflater.inflate(R.layout.drawer_item, parent, false);
        ImageView modeIcon = viewItem.findViewById(R.id.itemPhoto);
        TextView modeName = viewItem.findViewById(R.id.itemName);
        // Mode items show their mode's icon and name and get the state-list background. The
        // add-account row, built with the name constructor and so holding a null mode, gets a
        // fixed cloud icon and its own name instead.
        if (model.type == ModelType.MODE_ITEM) {
            modeIcon.setImageResource(model.mode.drawerIcon);
            modeName.setText(model.mode.name);
            viewItem.setBackgroundResource(R.drawable.drawer_item_states);
        }
        else {
            modeIcon.setImageResource(R.drawable.ic_add_cloud);
            modeName.setText(model.name);
        }
        FontManager.setTypeface(this.context, modeName, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
        return viewItem;
    }

    private View setupSection(ViewGroup parent, LayoutInflater inflater, DrawerModel model) {
        View rowView = inflater.inflate(R.layout.drawer_header, parent, false);
        TextView textView = rowView.findViewById(R.id.headerText);
        FontManager.setTypeface(this.context, textView, FontManager.FontType.GOTHAM_ROUNDED_BOOK);
        textView.setText(model.name);
        rowView.setOnClickListener(null);
        return rowView;
    }

    /**
     * A new row is inflated on every call and convertView is not reused. All four ModelType values
     * are handled, so result is set for any non-null type.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DrawerModel model = this.modelList.get(position);
        View result = null;
        switch (model.type) {
            case SECTION_TITLE:
                result = setupSection(parent, inflater, model);
                break;
            case MODE_ITEM:
            case ADD_ITEM:
                result = setupMode(parent, inflater, model);
                break;
            case DELIMITER:
                result = setupDelimiter(parent, inflater);
                break;
        }
        return result;
    }
}
