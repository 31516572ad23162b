/*
 * Loads the tags of one local or remote audio file in the background with MediaMetadataRetriever.
 * It uses the readTags helper and the result delivery inherited from MetadataLoadTask.
 */
package com.garnerix.djremixkawenimerry;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, executed with its uri: a local path, or an http(s) URL read over the
 * network.
 */
class FileMetadataTask extends MetadataLoadTask<String> {

    FileMetadataTask(ProgressListener listener) {
        super(listener);
    }

    FileMetadataTask(MetadataLoadListener listener) {
        super(listener);
    }

    /**
     * Returns the tag map, or the exception when the file could not be read.
     */
    @Override
    protected Object doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only these two schemes use the overload with the header map; any other string is
            // passed to the single-argument setDataSource as a path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return e;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
