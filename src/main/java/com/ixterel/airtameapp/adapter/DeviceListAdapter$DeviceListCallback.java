package com.ixterel.airtameapp.adapter;

import com.ixterel.airtameapp.service.IxterelService$IxterelDevice;

import java.util.TreeMap;

public interface DeviceListAdapter$DeviceListCallback {
	/**
	 * The adapter rereads this map on every getCount and row bind and keeps no copy.
	 */
	public TreeMap<String, IxterelService$IxterelDevice> getDeviceList();
	public void disconnectDevice();
}
