/*
 * Receives the result of a track info lookup for one AudioItem and turns it into the activity's
 * track info dialog. It fills the activity's trackInfo fields with the item's title and
 * description and the lookup's artist, album and year, then builds and shows DIALOG_TRACK_INFO.
 */
package com.garnerix.djremixkawenimerry;

// Callback that receives the track info for the item
final class Audio626974_TrackDetailsDialogCallback implements TrackInfoCallback
{

	// Called with results
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		// The progress dialog is removed and the handler cancelled before the dialog fields are
		// set.
		activity.removeDialog(Audio626974.DIALOG_PROGRESS);
		activity.cancelTrackInfoHandler();

		// Set the track info Strings
		activity.trackInfoTitle = item.title;
		// Missing track info gives empty strings rather than nulls for artist, album and year.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;

		}

		// Missing track info
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		// Add the item description
		activity.trackInfoShoutcast = "";
		// The Shoutcast field set just before is emptied because this path has no stream details,
		// so nothing from an earlier item's stream remains; the description always comes from the
		// item.
		activity.trackInfoDescription = item.description;

		// Construct and open the dialog
		activity.constructTrackInfoDialog();
		// The dialog was built from the fields set above, so construction has to follow them and
		// come before showDialog.
		activity.showingTrackInfo = true;
		activity.finishTrackInfoRequest();
		activity.showDialog(Audio626974.DIALOG_TRACK_INFO);
	}

	Audio626974_TrackDetailsDialogCallback(Audio626974 argActivity, AudioItem argItem) {
		activity = argActivity;
		item = argItem;
	}

	final Audio626974 activity;
	final AudioItem item;
}
