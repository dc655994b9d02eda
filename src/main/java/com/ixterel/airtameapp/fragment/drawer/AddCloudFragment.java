/*
 * Offers a dialog of cloud services whose ids are not in a list given by the caller, and reports
 * the picked one to the hosting activity. newInstance stores the excluded ids in the arguments.
 * onCreate reads them back and filters MainDataManager's cloud list into the adapter, and
 * onCreateDialog binds that adapter to an AlertDialog whose clicks go through
 * OnAccountClickListener. The activity must implement AddCloudCallback, which is checked on
 * attach; after detach the callback becomes a no-op.
 */
package com.ixterel.airtameapp.fragment.drawer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.data.manager.MainDataManager.AppMode;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.FontManager.FontType;
import com.ixterel.airtameapp.helper.Utils;

import java.util.ArrayList;
import java.util.List;

public class AddCloudFragment extends DialogFragment {
    private static final String MODE_ID_LIST = "mode_id_list";
    AccountAdapter adapter;
    AddCloudCallback callback;

    // Used after detach so a click never reaches a detached activity
    private AddCloudCallback dummyCallback = new AddCloudCallback() {
        @Override
        public void cloudServiceAdded(int modeId) {

        }
    };

    /**
     * Implemented by the hosting activity, which receives the id of the chosen AppMode.
     */
    public interface AddCloudCallback {
        void cloudServiceAdded(int modeId);
    }

    private void fetchData(ArrayList<Integer> idList) {
        final List<AppMode> cloudList = MainDataManager.getCloudList();
        for(AppMode appMode : cloudList) {
            // For example, if ids [2] are passed and the cloud list holds modes 1, 2 and 3, only
            // modes 1 and 3 are added, in the cloud list's order.
            if(!idList.contains(appMode.id)) {
                adapter.add(appMode);
            }
        }
    }

    public static AddCloudFragment newInstance(ArrayList<Integer> idList) {
        final AddCloudFragment fragment = new AddCloudFragment();
        final Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(MODE_ID_LIST, idList);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(!(activity instanceof AddCloudCallback)) {
            throw new IllegalStateException("Activity must implement CloudAddCallback");
        }
        callback = (AddCloudCallback) activity;
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        // The fragment must be created through newInstance, which stores the id list in the
        // arguments; since arguments survive recreation, the same filter is applied again.
        final ArrayList<Integer> idList = getArguments().getIntegerArrayList(MODE_ID_LIST);
        adapter = new AccountAdapter(this, getActivity(), R.layout.row);
        fetchData(idList);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final TextView text = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_title, null);
        text.setText(R.string.add_more_accounts);
        FontManager.setTypeface(getActivity(), text, FontType.GOTHAM_ROUNDED_MEDIUM);
        Utils.logScreen("add cloud", getActivity().getApplication());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setCustomTitle(text)
                .setAdapter(adapter, new OnAccountClickListener(this));
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = dummyCallback;
    }
}
