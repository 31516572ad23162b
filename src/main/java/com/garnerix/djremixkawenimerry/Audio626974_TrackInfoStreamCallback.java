/*
 * Bridges StreamInfoTask to the activity for one AudioItem: on success the item and its
 * ShoutcastInfo go to showTrackInfo, and on some failures the raw output is stored on the
 * activity.
 */
package com.garnerix.djremixkawenimerry;

// Receives the stream info for the item
final class Audio626974_TrackInfoStreamCallback implements StreamInfoTask.Callback {


	
	/**
	 * Keeps the activity and item so the results are shown for the item that started the request.
	 */
	Audio626974_TrackInfoStreamCallback(Audio626974 argActivity, AudioItem argItem) {
		activity = argActivity;
		item = argItem;
	}

	// Called when Shoutcast details are available
	@Override
	public final void onComplete (ShoutcastInfo shoutcastInfo) {
		// The item stored at construction is passed, not whatever item the activity shows now.
		activity.showTrackInfo(item, shoutcastInfo);
	}

	// Called on error; keeps the output for error codes -3 and -1
	@Override
	public final void onError (String output, int errorCode) {
		// Only error codes -3 and -1 keep the returned output; other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			// Each such error replaces the previous lastBadHtml; no error shows anything to the
			// user from here.
			activity.lastBadHtml = output;
		}
	}

	final Audio626974 activity;
	final AudioItem item;
}
