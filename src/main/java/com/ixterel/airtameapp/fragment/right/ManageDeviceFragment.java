/*
 * Shows the web pages of one device in a ViewPager with sliding tabs, built from the IP stored in
 * its arguments. The hosting activity must implement ManageDeviceCallback, and it is told once the
 * fragment's activity is created. updateLoading drives the progress bar from a page's load
 * progress. clearTabs empties the pager adapter when the pane is torn down.
 */
package com.ixterel.airtameapp.fragment.right;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.adapter.ManagePagerAdapter;
import com.ixterel.airtameapp.addons.SlidingTab;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.interfaces.RightFragmentInterface;
import com.ixterel.airtameapp.service.IxterelService;

/**
 * Right pane for one device: its web pages (setup, display, settings, updates) as tabs, with the
 * load progress of the page shown.
 */
public class ManageDeviceFragment extends Fragment implements RightFragmentInterface, SlidingTab.TabCallback {

    public interface ManageDeviceCallback {
        void manageDeviceLoaded();
    }

    private ManageDeviceCallback callback;
    private ManagePagerAdapter pagerAdapter;
    private ProgressBar progressBar;

    /**
     * The IP and name go into the arguments, so they survive the system recreating the fragment.
     */
    public static ManageDeviceFragment newInstance(IxterelService.IxterelDevice device) {
        ManageDeviceFragment fragment = new ManageDeviceFragment();
        Bundle args = new Bundle();
        args.putString("com.ixterel.airtameapp.device_ip", IxterelService.getIP(device));
        args.putString("com.ixterel.airtameapp.device_name", IxterelService.getName(device));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        /* Activities containing this fragment must implement its callbacks. */
        if (!(activity instanceof ManageDeviceCallback)) {
            throw new IllegalStateException("Activity must implement ManageDeviceCallback");
        }

        callback = (ManageDeviceCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.manage_device_fragment, container, false);
        progressBar = view.findViewById(R.id.webViewProgress);
        // The page fragments live in getFragmentManager(), the manager this fragment belongs to,
        // not in a child manager.
        pagerAdapter = new ManagePagerAdapter(getFragmentManager());
        // Only the IP reaches the adapter; the device name is used for the title alone.
        pagerAdapter.setData(getArguments().getString("com.ixterel.airtameapp.device_ip"));
        ViewPager viewPager = view.findViewById(R.id.webViewPager);
        viewPager.setAdapter(pagerAdapter);
        ((SlidingTab) view.findViewById(R.id.webViewTabs)).setViewPager(getActivity(), this, viewPager);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after the activity is created, so getActivity() has its action bar. The
        // callback then learns that the pane is ready.
        showCustomActionBar();
        callback.manageDeviceLoaded();
    }

    /** Shows the load progress (0 to 100) of a device page; hidden once loaded. */
    public void updateLoading(int progress) {
        // The bar is null before onCreateView, so any progress that arrives earlier is dropped.
        if (progressBar != null) {
            progressBar.setProgress(progress);
            // At 100 the bar is removed from the layout. Any lower value shows it again, for
            // example when a new page starts loading.
            progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void tabClicked(int position) {
    }

    @Override
    public void clearTabs() {
        // Nulling the adapter makes later calls do nothing.
        if (pagerAdapter != null) {
            pagerAdapter.clearAll();
            pagerAdapter.notifyDataSetChanged();
            pagerAdapter = null;
        }
    }

    /** Displays the device name in the action bar. */
    @Override
    public void showCustomActionBar() {
        // The activity must be an ActionBarActivity with a support action bar, or this throws.
        ActionBar bar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        bar.setDisplayShowTitleEnabled(true);
        bar.setTitle(FontManager.applyFont(getActivity(), getArguments().getString("com.ixterel.airtameapp.device_name")));
    }

    @Override
    public boolean exitSelectionMode() {
        // The fragment has no selection mode, so there is nothing to exit.
        return false;
    }
}
