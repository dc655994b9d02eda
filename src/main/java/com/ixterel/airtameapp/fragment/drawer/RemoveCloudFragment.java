/*
 * Shows a yes/no dialog that confirms removing the account of one app mode, whose id newInstance
 * stores in the fragment arguments. onCreateDialog looks that mode up in MainDataManager and
 * builds the message from its name. The Yes button calls removeAccount, which reports the mode id
 * to the host activity through RemoveCloudCallback, shows a toast and logs an event. The host must
 * implement the callback, and on detach a no-op callback takes its place.
 */
package com.ixterel.airtameapp.fragment.drawer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.data.manager.MainDataManager.AppMode;
import com.ixterel.airtameapp.helper.Utils;

public class RemoveCloudFragment extends DialogFragment {
    private RemoveCloudCallback callback;

    public static RemoveCloudFragment newInstance(int id) {
        RemoveCloudFragment frag = new RemoveCloudFragment();

        Bundle args = new Bundle();
        // The same key is read back in onCreateDialog, and keeping the id in the arguments bundle
        // lets it survive re-creation of the fragment.
        args.putInt("com.ixterel.airtameapp.mode_id", id);
        frag.setArguments(args);

        return frag;
    }

    final void removeAccount(final AppMode mode) {
        callback.cloudServiceRemoved(mode.id);
        Toast.makeText(getActivity(), mode.name + " account removed", Toast.LENGTH_SHORT).show();
        Utils.logEvent("cloud removed", mode.name, getActivity().getApplication());
    }

    private RemoveCloudCallback dummyCallback = new RemoveCloudCallback() {
        public void cloudServiceRemoved(int id) {

        }
    };

    public interface RemoveCloudCallback {
        void cloudServiceRemoved(int id);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checking here makes a host without the callback fail as soon as it attaches, not later
        // on the first Yes click.
        if (!(activity instanceof RemoveCloudCallback))
            throw new IllegalStateException("Activity must implement RemoveCloudCallback");
        this.callback = (RemoveCloudCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.callback = dummyCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int modeId = getArguments().getInt("com.ixterel.airtameapp.mode_id");
        final AppMode mode = MainDataManager.getMode(modeId);
        String message = "Remove " + mode.name + " account?";
        Utils.logScreen("remove cloud", getActivity().getApplication());

        // The dialog can be dismissed with Back or an outside tap, and the No button has no
        // listener, so both close it without removing anything.
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeAccount(mode);
                    }
                })
                .setNegativeButton(R.string.alert_no, null)
                .create();


    }

}
