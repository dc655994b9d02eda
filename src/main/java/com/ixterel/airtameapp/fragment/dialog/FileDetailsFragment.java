/*
 * Shows a details dialog for one list item with its name, modified date and size, plus a convert
 * button when the item's state allows conversion. onCreate rebuilds the media model from the
 * arguments stored by newInstance, and onCreateDialog inflates the view through setupView and
 * wraps it in an AlertDialog. A tap on the convert button either starts a ConversionManager
 * conversion or, when there is no network and the item is not a local PDF, asks the callback to
 * show a network error. Either way the dialog is then dismissed. The callback is not taken from
 * the activity and has to be supplied through setCallback.
 */
package com.ixterel.airtameapp.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.conversion.ConversionManager;
import com.ixterel.airtameapp.conversion.ConversionManager.ConversionState;
import com.ixterel.airtameapp.data.manager.ItemInfo;
import com.ixterel.airtameapp.fragment.left.DocExplorerFragment.ExplorerCallback;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.FontManager.FontType;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.media.ListMediaModel;
import com.ixterel.airtameapp.media.MediaModel;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FileDetailsFragment extends DialogFragment {

  /**
   * Only set through setCallback, and only used on the network-error path. It must be set before a
   * convert tap can happen without a connection.
   */
  ExplorerCallback callback;
  MediaModel media;

  public static FileDetailsFragment newInstance(int modeId, int tabPosition, int position) {
    FileDetailsFragment fragment = new FileDetailsFragment();
    Bundle arguments = new Bundle();
    arguments.putInt("com.ixterel.airtameapp.mode_id", modeId);
    arguments.putInt("com.ixterel.airtameapp.tab_position", tabPosition);
    arguments.putInt("com.ixterel.airtameapp.current_position", position);
    fragment.setArguments(arguments);
    return fragment;
  }

  /**
   * Builds the dialog around the inflated view and calls show() on it before returning it to
   * onCreateDialog.
   */
  private AlertDialog setupDialog(final View view) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(view);

    final AlertDialog alertDialog = builder.create();

    alertDialog.setCanceledOnTouchOutside(true);
    alertDialog.show();

    return alertDialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    int modeId = getArguments().getInt("com.ixterel.airtameapp.mode_id");
    int tabPosition = getArguments().getInt("com.ixterel.airtameapp.tab_position");
    int currentPosition = getArguments().getInt("com.ixterel.airtameapp.current_position");

    // Built in onCreate so that it exists before onCreateDialog calls setupView.
    media = new ListMediaModel(modeId, tabPosition, currentPosition);
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    // The dialog returned by super is not used; the result comes from setupDialog.
    super.onCreateDialog(savedInstanceState);

    return setupDialog(setupView());
  }

  public void setCallback(ExplorerCallback callback) {
    this.callback = callback;
  }

  public View setupView() {
    final Activity activity = getActivity();
    final LayoutInflater inflater = activity.getLayoutInflater();
    final View view = inflater.inflate(R.layout.dialog_file_details, null);
    ItemInfo item = media.getItemInfo();

    Button btnConvert = view.findViewById(R.id.details_convert);

    // convert file click
    btnConvert.setOnClickListener(new OnConvertClickListener(this));

    // get UI elements
    final TextView fileName = view.findViewById(R.id.details_file_name);
    final TextView fileSize = view.findViewById(R.id.details_file_size);
    final TextView fileDate = view.findViewById(R.id.details_file_date);
    final TextView convertLabel = view.findViewById(R.id.details_convert_label);

    FontManager.setTypeface(getActivity(), fileName, FontType.GOTHAM_ROUNDED_MEDIUM);
    FontManager.setTypeface(getActivity(), fileSize, FontType.GOTHAM_ROUNDED_BOOK);
    FontManager.setTypeface(getActivity(), fileDate, FontType.GOTHAM_ROUNDED_BOOK);
    FontManager.setTypeface(getActivity(), convertLabel, FontType.GOTHAM_ROUNDED_BOOK);

    // The metadata's lastModified value is treated as milliseconds since the epoch and shown as
    // day, full month name in the default locale, and year.
    Date date = new Date(item.getMetadata().lastModified());
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    int day = cal.get(Calendar.DAY_OF_MONTH);
    String monthString = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
    int year = cal.get(Calendar.YEAR);

    // set file name and date
    fileName.setText(Utils.capitalizeFirstLetter(item.getMetadata().name()));
    fileDate.setText("Created: " + day + " " + monthString + " " + year);

    long fileSizeLong = item.getMetadata().size();
    // A size of 0 is shown as "unknown". Any other size is formatted by Utils.sizeToString with
    // its flag set to true.
    String fileSizeString = fileSizeLong == 0 ? "unknown" : Utils.sizeToString(fileSizeLong, true);
    fileSize.setText("File size: " + fileSizeString);

    // show convert option for supported unconverted files, or after a failed or cancelled conversion
    if (!media.isCloudImage() && media.getManager().isSupported(item.getMetadata())
        && item.getStatus().state == ConversionState.UNDEFINED
        || item.getStatus().state == ConversionState.ERROR
        || item.getStatus().state == ConversionState.CANCELLED) {
      // Because && binds before ||, the ERROR and CANCELLED states reach this line even for cloud
      // images or unsupported files. For UNDEFINED, the item must also be supported and not a
      // cloud image. Otherwise the button and label keep the visibility set in the layout.
      btnConvert.setVisibility(View.VISIBLE);
      convertLabel.setVisibility(View.VISIBLE);
    }

    return view;
  }

  /**
   * Static, so it holds the fragment only through this explicit field and reads its media and
   * callback when clicked.
   */
  static class OnConvertClickListener implements View.OnClickListener {

    final FileDetailsFragment fragment;

    OnConvertClickListener(FileDetailsFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

      // local PDFs can be converted without a network connection
      if ((Utils.isDataAvailable(fragment.getActivity())) || fragment.media.isLocalPdf()) {
        // Reached when data is available or the item is a local PDF.
        ConversionManager manager =
                new ConversionManager(fragment.getActivity(), fragment.media);
        manager.convert();
      } else {
        // Reached only when there is no data and the item is not a local PDF.
        fragment.callback.showNetworkError();
      }

      // dismiss dialog
      fragment.dismiss();
    }
  }
}
