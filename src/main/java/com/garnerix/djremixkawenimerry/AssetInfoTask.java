/*
 * Background metadata read for a file packaged as an asset. doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range and passes it to the inherited readTags.
 * It then returns either that result or the runtime failure as an Object.
 */
package com.garnerix.djremixkawenimerry;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, executed with the asset's AssetFileDescriptor. The task closes the
 * descriptor when it is done.
 */
class AssetInfoTask extends MetadataLoadTask<AssetFileDescriptor> {

    AssetInfoTask(ProgressListener listener) {
        super(listener);
    }

    AssetInfoTask(MetadataLoadListener listener) {
        super(listener);
    }

    /**
     * Returns the tag map, or the exception when the asset could not be read.
     */
    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        // Only params[0] is read.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the APK, so the retriever gets its offset and length.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Returned rather than thrown, so the caller can tell a failure from a tag map by its
            // type; setDataSource throws IllegalArgumentException or RuntimeException on data it
            // cannot open.
            return e;
        } finally {
            // The finally block runs on both paths after the return value is computed, so the
            // retriever is released and the descriptor closed only once the tags are read.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
