/*
 * Shares the result handling of the track info loaders. A subclass's doInBackground returns either
 * the tag map built by readTags or any other value to signal failure, and onPostExecute routes
 * that to the listener the task was built with. Each constructor sets exactly one listener field
 * and leaves the other null, and that null is what selects the delivery path.
 */
package com.garnerix.djremixkawenimerry;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the tasks that load the track info for the info dialog. A task reports to the listener
 * it was made with: a ProgressListener (Audio626973) or a MetadataLoadListener (Audio626974). It
 * reports from onPostExecute, on the main thread, and not at all once cancelled.
 *
 * @param <P> what the task is executed with
 */
abstract class MetadataLoadTask<P> extends AsyncTask<P, Object, Object> {

    /** Set when made for Audio626973, otherwise null. */
    final ProgressListener progressListener;
    /** Set when made for Audio626974, otherwise null. */
    final MetadataLoadListener loadListener;

    MetadataLoadTask(ProgressListener listener) {
        progressListener = listener;
        loadListener = null;
    }

    MetadataLoadTask(MetadataLoadListener listener) {
        progressListener = null;
        loadListener = listener;
    }

    /**
     * Reads the tags of the retriever's data source. Only tags that are present are put in the
     * map, so a file without tags gives an empty map.
     */
    static HashMap<String, String> readTags(MediaMetadataRetriever retriever) {
        HashMap<String, String> tags = new HashMap<String, String>();
        // The keys are plain strings chosen here, and onPostExecute reads title, album, artist and
        // year back by the same strings, so renaming a key means changing both places.
        // album_artist is never copied into AudioFileMetadata, so only the ProgressListener path
        // passes it on.
        putTag(tags, "title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        putTag(tags, "artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        putTag(tags, "album_artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
        putTag(tags, "album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        putTag(tags, "year", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return tags;
    }

    private static void putTag(HashMap<String, String> tags, String name, String value) {
        if (value != null) {
            tags.put(name, value);
        }
    }

    /**
     * Delivers the result of a file task: the tag map from readTags, or the exception that stopped
     * the read. Audio626973 gets the map as element 0 of a new list; Audio626974 gets it as an
     * AudioFileMetadata. StreamInfoTask delivers its own result.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void onPostExecute(Object result) {
        // Any result that is not a map counts as a failure, including the RuntimeException
        // returned by FileMetadataTask and a null result.
        if (result instanceof HashMap) {
            HashMap<String, String> tags = (HashMap<String, String>) result;
            if (progressListener != null) {
                // The list always wraps exactly one map, so a ProgressListener gets one entry per
                // completed load.
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                list.add(tags);
                progressListener.onProgress(list);
            } else if (loadListener != null) {
                AudioFileMetadata metadata = new AudioFileMetadata();
                // A key that readTags left out because the tag was missing makes get return null,
                // so the matching metadata field stays null.
                metadata.title = tags.get("title");
                metadata.album = tags.get("album");
                metadata.artist = tags.get("artist");
                metadata.year = tags.get("year");
                loadListener.onTrackLoadComplete((AudioItem) null, metadata);
            }
        } else {
            if (progressListener != null) {
                // The raw result, usually the exception, is passed on unchanged.
                progressListener.onError(result);
            } else if (loadListener != null) {
                // Both arguments are null: the task holds no item, and a file load has no stream
                // info to offer.
                loadListener.onTrackLoadFail(null, null);
            }
        }
    }
}
