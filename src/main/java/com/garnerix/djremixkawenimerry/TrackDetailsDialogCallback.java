/*
 * Callback that fills the track-info fields of an Audio626973 from a TrackInfo result, then swaps
 * dialog 3 for dialog 2. Title and description always come from the AudioItem given at
 * construction. A null result leaves artist, album and year as empty strings.
 */
package com.garnerix.djremixkawenimerry;

final class TrackDetailsDialogCallback implements TrackInfoCallback {
    final Audio626973 outer;
    final AudioItem item;

    TrackDetailsDialogCallback(Audio626973 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo details) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoState();
        this.outer.trackInfoTitle = this.item.title;
        if (details != null) {
            this.outer.trackInfoArtist = details.artist;
            this.outer.trackInfoAlbum = details.album;
            this.outer.trackInfoYear = details.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // Cleared in both branches, so no Shoutcast text from an earlier lookup survives into this
        // dialog.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
