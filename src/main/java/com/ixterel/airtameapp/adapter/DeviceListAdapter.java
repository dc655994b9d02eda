/*
 * Fills a device list from the device map that the owning fragment supplies, one row per map
 * entry, each showing the device name, an icon for its connection state and a cancel button. The
 * fragment given to the constructor must implement DeviceListCallback. The adapter keeps it to
 * read the map on every getCount and getView, and to ask it to disconnect when a cancel button is
 * tapped. Each getView inflates or reuses a row, rebinds the holder's views and listener, then
 * styles the row from the device's state.
 */
package com.ixterel.airtameapp.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixterel.airtameapp.R;
import com.ixterel.airtameapp.helper.FontManager;
import com.ixterel.airtameapp.helper.FontManager.FontType;
import com.ixterel.airtameapp.helper.Utils;
import com.ixterel.airtameapp.service.IxterelService;
import com.ixterel.airtameapp.service.IxterelService.IxterelDevice;

import java.util.TreeMap;

public class DeviceListAdapter extends ArrayAdapter<String> {

    private Activity activity;
    /**
     * Package-private so OnCancelClickListener can reach it; it is the same object as the
     * constructor's fragment.
     */
    DeviceListAdapter.DeviceListCallback callback;
    /**
     * When false the cancel button stays hidden even for a connected device.
     */
    private final boolean allowDisconnect;

    /**
     * Throws ClassCastException here if the fragment does not implement DeviceListCallback; the
     * str array only satisfies ArrayAdapter, while row count and data come from the callback.
     */
    public DeviceListAdapter(Fragment fragment, int resource, String[] str, boolean allowDisconnect) {
        super(fragment.getActivity(), resource, str);
        activity = fragment.getActivity();
        callback = (DeviceListAdapter.DeviceListCallback) fragment;
        this.allowDisconnect = allowDisconnect;
    }

    @Override
    public int getCount(){
        // Read from the callback's map on each call, so the count is the map's size at that
        // moment, not the array's length.
        return callback.getDeviceList().size();
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row gets a fresh holder; a reused row carries its holder in the tag that
        // setupViewHolder set.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.deviceitem, parent, false);
            holder = new ViewHolder(this);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs for reused rows too, so the view lookups, typeface and a new cancel listener are
        // applied on every bind.
        setupViewHolder(convertView, holder);
        addDataToView(pos, holder);
        return convertView;
    }

    private View setupViewHolder(View convertView, ViewHolder holder) {
        holder.deviceName = convertView.findViewById(R.id.device_name);
        FontManager.setTypeface(activity, holder.deviceName, FontManager.FontType.GOTHAM_ROUNDED_BOOK);

        ImageView icon = convertView.findViewById(R.id.connection_icon);
        holder.connectionIcon = icon;

        Button cancel = convertView.findViewById(R.id.cancel_icon);
        cancel.setOnClickListener(new OnCancelClickListener(this));
        holder.cancelIcon = cancel;

        convertView.setTag(holder);
        return convertView;
    }

    private void addDataToView(int pos, ViewHolder holder) {

        // IxterelService.getInfo picks the device for row pos out of the callback's map.
        IxterelService.IxterelDevice item = IxterelService.getInfo(callback.getDeviceList(), pos);
        holder.deviceName.setText(IxterelService.getName(item));
        // Reset to the idle color first, so a reused row that showed a connected device loses its
        // highlight unless this device is connected too.
        holder.deviceName.setTextColor(activity.getResources().getColor(R.color.connection_idle_color));

        switch (item.state) {
            case DEVICE_CONNECTED:
                holder.connectionIcon.setImageResource(R.drawable.icon_check);
                // The cancel button shows only for a connected device, and only when the adapter
                // was built with allowDisconnect true.
                int visibility = allowDisconnect ? View.VISIBLE : View.INVISIBLE;
                holder.cancelIcon.setVisibility(visibility);
                holder.deviceName.setTextColor(activity.getResources().getColor(R.color.ixterel_lightest_blue));
                break;
            case DEVICE_DISCONNECTED:
                holder.connectionIcon.setImageResource(R.drawable.item_uncheck);
                holder.cancelIcon.setVisibility(View.INVISIBLE);
                break;
            // Connecting and disconnecting look the same: a loader icon animated by Utils.animate
            // and a hidden cancel button.
            case DEVICE_CONNECTING:
                holder.connectionIcon.setImageResource(R.drawable.icon_loader_connect_selector);
                Utils.animate(holder.connectionIcon);
                holder.cancelIcon.setVisibility(View.INVISIBLE);
                break;
            case DEVICE_DISCONNECTING:
                holder.connectionIcon.setImageResource(R.drawable.icon_loader_connect_selector);
                Utils.animate(holder.connectionIcon);
                holder.cancelIcon.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Implemented by the fragment that owns the list; the adapter casts the fragment to it.
     */
    public interface DeviceListCallback {
        public TreeMap<String, IxterelService.IxterelDevice> getDeviceList();
        public void disconnectDevice();
    }

    static class OnCancelClickListener implements View.OnClickListener {
        final DeviceListAdapter adapter;

        OnCancelClickListener(DeviceListAdapter deviceListAdapter) {
            this.adapter = deviceListAdapter;
        }

        @Override
        public void onClick(View clickedView) {
            // No row position is passed, so the callback itself decides which device to
            // disconnect.
            adapter.callback.disconnectDevice();
        }
    }

    static class ViewHolder {
        final DeviceListAdapter adapter;
        TextView deviceName;
        ImageView connectionIcon;
        Button cancelIcon;

        ViewHolder(DeviceListAdapter deviceListAdapter){
            this.adapter = deviceListAdapter;
        }
    }
}
