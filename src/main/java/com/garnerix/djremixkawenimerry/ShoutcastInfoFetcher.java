package com.garnerix.djremixkawenimerry;

/**
 * Holds the callback type that TrackInfoStreamCallback implements, Audio626973's counterpart of
 * StreamInfoTask.Callback. No fetcher is made; the screens use StreamInfoTask.
 */
interface ShoutcastInfoFetcher {

    /**
     * Receives the stream info of one request.
     */
    interface Callback {

        /** Called with the stream's status. */
        void onInfo(ShoutcastInfo info);

        /**
         * Called when the status could not be read; html is the text the server sent, if any,
         * and code a negative failure code.
         */
        void onError(String html, int code);
    }
}
