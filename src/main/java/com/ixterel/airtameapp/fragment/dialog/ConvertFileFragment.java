package com.ixterel.airtameapp.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.conversion.ConversionTracker;

/**
 * Asks the user to allow conversions, then resumes the pending conversion for one file.
 */
public class ConvertFileFragment extends DialogFragment {

  private String filePath;

  /**
   * Continues the pending conversion of the file.
   */
  final void convertFile() {
    // Uses whatever filePath holds. It stays null if the fragment was created without arguments.
    ConversionTracker.get(filePath).continueConversion();
  }

  public static ConvertFileFragment newInstance(String filePath) {
    ConvertFileFragment fragment = new ConvertFileFragment();
    Bundle arguments = new Bundle();
    arguments.putString("com.ixterel.airtameapp.file_path", filePath);
    fragment.setArguments(arguments);
    return fragment;
  }

  /**
   * Stores the allowance in app preferences, so it persists, and also enables conversion for the
   * running session through ConversionTracker.
   */
  final void savePreference() {
    SharedPreferences preferences =
        getActivity().getSharedPreferences("com.ixterel.airtameapp.pref_app_options",
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean("com.ixterel.airtameapp.convert_allowed", true);
    // commit() writes synchronously, so the flag is on disk before the conversion continues.
    editor.commit();
    ConversionTracker.allowConversion();
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    if (getArguments() != null) {
      filePath = getArguments().getString("com.ixterel.airtameapp.file_path");
    }
    // setup message
    final String title = getResources().getString(R.string.alert_dialog_convert_all_allow_title);
    final String message = getResources().getString(R.string.alert_dialog_convert_all_allow_upper);

    final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(title)
        .setMessage(message)
        .setCancelable(true).setPositiveButton(R.string.action_enable,
            new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog,
                  final int id) {
                // Runs before convertFile so conversion is already allowed when the pending one
                // resumes.
                savePreference();
                convertFile();
              }
            }).setNegativeButton(R.string.disagree, null).create();

    // Tapping outside or pressing back only dismisses the dialog. Neither stores the preference
    // nor continues the conversion, and onDismiss drops the pending conversion.
    dialog.setCanceledOnTouchOutside(true);

    return dialog;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Without consent the pending conversion never runs, so it leaves the tracker and no longer
    // counts as converting. A dialog closed only to be rebuilt after a rotation keeps it.
    if (!ConversionTracker.isConversionAllowed() && !getActivity().isChangingConfigurations()) {
      ConversionTracker.remove(filePath);
    }
  }
}
