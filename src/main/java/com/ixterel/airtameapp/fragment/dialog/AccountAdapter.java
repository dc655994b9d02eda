/*
 * Renders each AccountModel as a row in the Google account picker, showing the name in the book
 * typeface and a cog icon for the footer row or an account icon otherwise. The inflater comes from
 * the owning fragment's activity, so rows can only be built while that fragment is attached.
 */
package com.ixterel.airtameapp.fragment.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.FontManager.FontType;

class AccountAdapter extends ArrayAdapter<AccountModel> {
    final PickGoogleFragment fragment;

    public AccountAdapter(final PickGoogleFragment fragment, Context context, int resource) {
        super(context, resource);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Activity activity = fragment.getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = convertView;
        // A recycled row is reused when the list passes one, so a new row is inflated only when
        // none is available.
        if (convertView == null) {
            view = inflater.inflate(R.layout.row, parent, false);
        }
        ImageView image = view.findViewById(R.id.row_image);
        TextView text = view.findViewById(R.id.row_name);
        FontManager.setTypeface(fragment.getActivity(), text, FontType.GOTHAM_ROUNDED_BOOK);

        AccountModel model = getItem(position);
        image.setImageResource(model.isFooter ? R.drawable.ic_drawer_cog : R.drawable.ic_account);
        text.setText(model.name);
        return view;
    }
}
