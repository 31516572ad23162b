/*
 * Failure path for a track info request. When the handler runs it, the waiting dialog is removed
 * and a long toast reports that no track info could be fetched.
 */
package com.garnerix.djremixkawenimerry;

import android.widget.Toast;

// This is run by the track info handler.
final class Audio626974_ToastErrorRunnable implements Runnable {


	
	/**
	 * Handler task that removes the progress dialog and shows a toast instead of the track info
	 * dialog.
	 */
	Audio626974_ToastErrorRunnable(Audio626974 argActivity) {
		activity = argActivity;
	}

	// Called by handler
	@Override
	public final void run () {
		// removeDialog also drops the managed dialog's saved instance, so a later showDialog
		// builds a new one.
		activity.removeDialog(Audio626974.DIALOG_PROGRESS);
		// LENGTH_LONG keeps the failure message on screen longer than LENGTH_SHORT.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio626974 activity;
}
