package com.ixterel.airtameapp.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Caches one row's views. It is stored as the row's tag and refilled on each bind.
 */
class DeviceListAdapter$ViewHolder {
	final DeviceListAdapter adapter;
	TextView deviceName;
	ImageView connectionIcon;
	Button cancelIcon;
	
	DeviceListAdapter$ViewHolder(DeviceListAdapter deviceListAdapter){
		this.adapter = deviceListAdapter;
	}
}
