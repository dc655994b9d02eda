/*
 * Asks the user whether to turn on screen rotation. The enable button calls Utils.enabledRotation
 * with the host activity. The disagree button, back, or a touch outside only close the dialog. The
 * fragment takes no arguments, so newInstance just constructs it.
 */
package com.ixterel.airtameapp.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.helper.Utils;

public class EnableRotationFragment extends DialogFragment {

    public static EnableRotationFragment newInstance() {
        return new EnableRotationFragment();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // setup message
        final String title = getResources().getString(R.string.alert_dialog_enable_rotation_title);
        final String message = getResources().getString(R.string.alert_dialog_enable_rotation_upper);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(message)
                .setCancelable(true).setPositiveButton(R.string.action_enable,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                // getActivity() is read when the button is tapped, not when the
                                // dialog is built.
                                Utils.enabledRotation(getActivity());
                            }
                        }).setNegativeButton(R.string.disagree, null).create();

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
