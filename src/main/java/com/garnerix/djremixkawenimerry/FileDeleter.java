/*
 * Deletes the given paths on an AsyncTask worker thread and hands one overall result to an
 * optional callback once the task finishes.
 */
package com.garnerix.djremixkawenimerry;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result to its callback on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        /**
         * @param success true when every file is gone afterwards
         */
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    /**
     * A file that does not exist counts as deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            // The second exists() check means a delete() that returned false still counts as
            // success when the file is gone anyway, for example because something else removed it
            // first.
            if (file.exists() && !file.delete() && file.exists())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
            callback.onDeleted(success);
    }
}
