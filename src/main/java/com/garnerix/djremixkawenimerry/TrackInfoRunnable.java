/*
 * Runnable that shows dialog 2 for an AudioItem with only its title and description, every other
 * track-info field set to empty. Unlike TrackDetailsDialogCallback, it calls
 * prepareTrackInfoDialog before filling the fields.
 */
package com.garnerix.djremixkawenimerry;

final class TrackInfoRunnable implements Runnable {
    final Audio626973 outer;
    final AudioItem item;

    TrackInfoRunnable(Audio626973 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfoState();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
