/*
 * Stream-info callback for one AudioItem: success passes the ShoutcastInfo to showTrackInfo, while
 * failure only stores the received text in lastBadHtml.
 */
package com.garnerix.djremixkawenimerry;

final class TrackInfoStreamCallback implements StreamInfoTask.Callback {
    final Audio626973 outer;
    final AudioItem item;

    TrackInfoStreamCallback(Audio626973 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onComplete(ShoutcastInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only these error codes keep the received text
        if (code == -3 || code == -1) {
            // Any other code returns without changes, so an earlier lastBadHtml value stays in
            // place.
            this.outer.lastBadHtml = html;
        }

    }
}
