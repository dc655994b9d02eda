/*
 * Shows a dialog listing the device's Google accounts plus a footer row for adding one. onCreate
 * builds and fills the adapter before onCreateDialog binds it to an AlertDialog, so the list is
 * read once per fragment instance. OnAccountClickListener then calls updateAccount or addAccount,
 * which hand the choice to the drive data manager. The dialog dismisses itself whenever the
 * fragment pauses.
 */
package com.ixterel.airtameapp.fragment.dialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.data.manager.DriveDataManager;
import com.ixterel.airtameapp.data.manager.MainDataManager;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.FontManager.FontType;

public class PickGoogleFragment extends DialogFragment {

    private DriveDataManager getManager() {
        return MainDataManager.getDriveManager();
    }

    AccountAdapter adapter;

    public static PickGoogleFragment newInstance() {
        return new PickGoogleFragment();
    }

    private void fetchAccounts() {
        AccountManager manager = AccountManager.get(getActivity());
        // Only accounts of type com.google are listed; with none on the device, the list holds
        // just the footer row.
        Account[] accounts = manager.getAccountsByType("com.google");
        for (Account account : accounts) {
            adapter.add(new AccountModel(this, account.name));
        }
        // Footer entry that opens the system "add account" screen
        adapter.add(new AccountModel(this, getResources().getString(R.string.add_more_accounts), true));
    }

    /**
     * The chosen name is set on the drive manager before login is called, and the toast only asks
     * the user to wait.
     */
    final void updateAccount(int position) {
        AccountModel account = adapter.getItem(position);
        getManager().setAccountName(account.name);
        getManager().login(getActivity());
        Toast.makeText(getActivity(), R.string.please_wait_google, Toast.LENGTH_SHORT).show();
    }

    public void addAccount() {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
        startActivity(intent);
        // The drive manager is flagged right after the system add-account screen is launched.
        getManager().setHasNewAccount();
    }

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        adapter = new AccountAdapter(this, getActivity(), R.layout.row);
        fetchAccounts();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final TextView text = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_title, null);
        text.setText(R.string.menu_pick_google_account);
        FontManager.setTypeface(getActivity(), text, FontType.GOTHAM_ROUNDED_MEDIUM);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setCustomTitle(text)
                .setAdapter(adapter, new OnAccountClickListener(this));
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    @Override
    public void onPause() {
        // Because launching the add-account screen pauses this fragment, the dialog is closed and
        // not shown again on return.
        dismiss();
        super.onPause();
    }

}
