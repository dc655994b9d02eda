package com.ixterel.airtameapp.adapter;

import android.view.View;

class FullscreenAdapter$OnImageClickListener implements View.OnClickListener {
	final FullscreenAdapter adapter;
	private int position ;

	public FullscreenAdapter$OnImageClickListener(FullscreenAdapter fullscreenAdapter, int pos) {
		super();
		this.adapter = fullscreenAdapter;
		this.position = pos;
	}

	@Override
	public void onClick(View view) {
		// The position is the media position fixed when the page was built.
		adapter.layoutManager.toggle(position) ;
	}
}
