/*
 * A confirmation dialog that, when the user taps the clear button, undoes a document's conversion.
 * It resets the item's conversion status, deletes the generated slide files, removes the item from
 * the starred or downloaded list, and passes the item's metadata path to the host activity. The
 * media item is rebuilt in onCreateDialog from the mode id, tab position and list position that
 * newInstance stores, so clearConversion depends on onCreateDialog having run first. The host
 * activity must implement ConversionClearCallback. After onDetach, conversionCleared goes to a
 * no-op implementation instead of the former activity.
 */
package com.ixterel.airtameapp.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.conversion.ConversionManager.ConversionState;
import com.ixterel.airtameapp.conversion.ConversionManager.ConversionStatus;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.ListMediaModel;
import com.ixterel.airtameapp.media.MediaModel;

import java.io.File;

public class ClearFileFragment extends DialogFragment {

  /**
   * Implemented by the host activity, which receives the metadata path of the item whose
   * conversion was cleared.
   */
  public interface ConversionClearCallback {

    public void conversionCleared(String filePath);

  }

  /**
   * Set to the activity in onAttach and replaced by dummyCallback in onDetach.
   */
  private ConversionClearCallback callback;

  private ConversionClearCallback dummyCallback = new ConversionClearCallback() {

    @Override
    public void conversionCleared(String filePath) {
      // Do nothing
    }
  };

  /**
   * Stays null until onCreateDialog builds it.
   */
  private MediaModel media;

  /**
   * Runs from the dialog's positive button in a fixed order: reset the status, delete the slides,
   * drop the list entry, then notify the callback.
   */
  final void clearConversion() {
    ItemInfo itemInfo = media.getItemInfo();

    // reset conversion status
    ConversionStatus toCancel = new ConversionStatus(ConversionState.UNDEFINED, 0, 0,
            null, 0);
    // An UNDEFINED state with zero counts is the state FileDetailsFragment checks before offering
    // conversion, so a supported, non-cloud item can be converted again.
    itemInfo.setStatus(toCancel);

    // remove the converted slide files, from index 0 up to the first missing one. The return value
    // of delete() is ignored, so a file that cannot be removed is left in place without any error.
    String slideKey = Utils.generateSlideKey(itemInfo.getMetadata(), 0);
    File slideFile = new File(Utils.generateSlidePath(media.getModeId(), slideKey));

    // For example, if slides 0, 1 and 2 exist and slide 3 does not, the loop deletes 0, 1 and 2
    // and stops at 3. If slide 0 is missing, nothing is deleted. The index advances whatever
    // delete() returns, so a file that stays on disk cannot make the loop repeat forever.
    for (int slide = 1; slideFile.exists(); slide++) {
      slideFile.delete();
      slideKey = Utils.generateSlideKey(itemInfo.getMetadata(), slide);
      slideFile = new File(Utils.generateSlidePath(media.getModeId(), slideKey));
    }

    // Local documents are removed from the starred list, and all other items from the downloaded
    // list of their mode.
    if (media.isLocalDocument()) {
      MainDataManager.removeStarred(itemInfo);
    } else {
      MainDataManager.removeDownloaded(media.getModeId(), itemInfo);
    }

    // notify receiver
    callback.conversionCleared(itemInfo.getMetadata().path());
  }

  /**
   * The three ints are kept in the fragment arguments, so they survive recreation and are read
   * again in onCreateDialog.
   */
  public static ClearFileFragment newInstance(int modeId, int tabPosition, int position) {
    ClearFileFragment fragment = new ClearFileFragment();
    Bundle arguments = new Bundle();
    arguments.putInt("com.ixterel.airtameapp.mode_id", modeId);
    arguments.putInt("com.ixterel.airtameapp.tab_position", tabPosition);
    arguments.putInt("com.ixterel.airtameapp.current_position", position);
    fragment.setArguments(arguments);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Throwing here makes a host that lacks the interface fail when the fragment attaches, not
    // later when the user clears an item.
    if (activity instanceof ConversionClearCallback) {
      callback = (ConversionClearCallback) activity;
    } else {
      throw new IllegalStateException("Activity must implement ClearCallback");
    }
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    int modeId = getArguments().getInt("com.ixterel.airtameapp.mode_id");
    int tabPosition = getArguments().getInt("com.ixterel.airtameapp.tab_position");
    int currentPosition = getArguments().getInt("com.ixterel.airtameapp.current_position");
    // Rebuilt every time the dialog is created, including after recreation, so the model matches
    // the stored positions.
    media = new ListMediaModel(modeId, tabPosition, currentPosition);

    final String message = "Clear converted file \"" + media.getTitle() + "\"?";
    Utils.logScreen("clear", getActivity().getApplication());
    // The cancel button has a null listener, so it only closes the dialog.
    return new AlertDialog.Builder(getActivity()).setMessage(message).setCancelable(
        true).setPositiveButton(R.string.action_clear,
            new DialogInterface.OnClickListener() {
              public void onClick(final DialogInterface dialog,
                  final int id) {
                clearConversion();
              }
            }).setNegativeButton(R.string.action_cancel, null)
        .create();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    callback = dummyCallback;
  }
}
