package com.ixterel.airtameapp.adapter;

import android.view.View;

class DeviceListAdapter$OnCancelClickListener implements View.OnClickListener {
	final DeviceListAdapter adapter;
	
	DeviceListAdapter$OnCancelClickListener(DeviceListAdapter deviceListAdapter) {
		this.adapter = deviceListAdapter;
	}

	@Override
	public void onClick(View clickedView) {
		// disconnectDevice takes no argument, so every row's cancel button makes the same call.
		adapter.callback.disconnectDevice();
	}
}
