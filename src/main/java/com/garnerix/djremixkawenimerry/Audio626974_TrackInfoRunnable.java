/*
 * Handler task that shows the track info dialog for an AudioItem using only the item's own data.
 * It removes the progress dialog, cancels pending handler work and ends the request, then fills
 * the activity's trackInfo fields and opens DIALOG_TRACK_INFO.
 */
package com.garnerix.djremixkawenimerry;

// This is run by the track info handler.
final class Audio626974_TrackInfoRunnable implements Runnable {


	
	/**
	 * Builds the same dialog as the track info callback, but only with the item's own title and
	 * description.
	 */
	Audio626974_TrackInfoRunnable(Audio626974 argActivity, AudioItem argItem) {
		activity = argActivity;
		item = argItem;
	}

	// Called by handler
	@Override
	public final void run () {
		activity.removeDialog(Audio626974.DIALOG_PROGRESS);
		activity.cancelTrackInfoHandler();
		// The request is finished here, before the fields are set, whereas the callback finishes
		// it only just before showing the dialog.
		activity.finishTrackInfoRequest();

		// Set the track info Strings
		activity.trackInfoTitle = item.title;
		// No track info is available on this path, so these fields are emptied.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";

		// Add the item description
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Construct and open the dialog
		activity.constructTrackInfoDialog();
		activity.showingTrackInfo = true;
		// showDialog opens the dialog that constructTrackInfoDialog built from the fields set
		// above.
		activity.showDialog(Audio626974.DIALOG_TRACK_INFO);
	}

	final Audio626974 activity;
	final AudioItem item;
}
