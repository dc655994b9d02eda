/*
 * Renders each AppMode offered by the add-cloud dialog as a row with its drawer icon and name in
 * the book typeface. A recycled row is reused when the list passes one, and a new row is inflated
 * otherwise. The inflater comes from the owning fragment's activity, so rows can only be built
 * while the fragment is attached.
 */
package com.ixterel.airtameapp.fragment.drawer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.data.manager.MainDataManager.AppMode;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.FontManager.FontType;

class AccountAdapter extends ArrayAdapter<AppMode> {
    final AddCloudFragment fragment;

    public AccountAdapter(final AddCloudFragment fragment, Context context, int resource) {
        super(context, resource);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Activity activity = fragment.getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = convertView;
        if (convertView == null) {
            view = inflater.inflate(R.layout.row, parent, false);
        }
        ImageView image = view.findViewById(R.id.row_image);
        TextView text = view.findViewById(R.id.row_name);

        AppMode model = getItem(position);
        image.setImageResource(model.drawerIcon);
        text.setText(model.name);
        FontManager.setTypeface(fragment.getActivity(), text, FontType.GOTHAM_ROUNDED_BOOK);
        return view;
    }

}
