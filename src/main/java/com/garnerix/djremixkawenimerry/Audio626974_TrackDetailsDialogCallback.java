package com.garnerix.djremixkawenimerry;

// Callback that receives the track info for the item
final class Audio626974$17 implements TrackInfoCallback
{

	// Called with results
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		// Dialog 3 is removed and the handler cancelled before the dialog fields are set.
		activity.removeDialog(3);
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
		activity.trackInfoDescription = item.description;

		// Construct and open the dialog
		activity.constructTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.finishTrackInfoRequest();
		activity.showDialog(2);
	}

	Audio626974$17(Audio626974 argActivity, AudioItem argItem) {
		activity = argActivity;
		item = argItem;
	}

	final Audio626974 activity;
	final AudioItem item;
}
