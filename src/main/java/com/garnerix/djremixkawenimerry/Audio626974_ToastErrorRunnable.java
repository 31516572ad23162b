package com.garnerix.djremixkawenimerry;

import android.widget.Toast;

// This is run by the track info handler.
final class Audio626974$19 implements Runnable {


	
	/**
	 * Handler task that removes dialog 3 and shows a toast instead of the track info dialog.
	 */
	Audio626974$19(Audio626974 argActivity) {
		activity = argActivity;
	}

	// Called by handler
	@Override
	public final void run () {
		activity.removeDialog(3);
		// LENGTH_LONG keeps the failure message on screen longer than LENGTH_SHORT.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio626974 activity;
}
