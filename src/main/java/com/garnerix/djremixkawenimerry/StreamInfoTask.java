/*
 * Fetches a Shoutcast server's status page on a background thread, parses its single line into a
 * ShoutcastInfo, and passes the result or the exception back on the main thread. doInBackground
 * never throws: it returns either the info or the exception as the result. onPostExecute then
 * tells that result to whichever listener the task was built with, preferring the
 * ProgressListener. parseStatusPage is static and does no I/O, so it can be called on its own.
 */
package com.garnerix.djremixkawenimerry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a Shoutcast stream, executed with the stream's URL. It fetches the server's
 * status page "/7.html" on the stream's host and port, whose body is one comma-separated line:
 * <pre>
 * &lt;html&gt;&lt;body&gt;currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle&lt;/body&gt;&lt;/html&gt;
 * </pre>
 * The song title is last and may itself contain commas.
 */
class StreamInfoTask extends MetadataLoadTask<String> {

    /**
     * Receives the stream info of one request.
     */
    interface Callback {

        /** Called with the stream's status. */
        void onComplete(ShoutcastInfo shoutcastInfo);

        /**
         * Called when the status could not be read; output is the text the server sent, if any,
         * and errorCode a negative failure code.
         */
        void onError(String output, int errorCode);
    }

    /**
     * Each constructor sets one kind of listener. onPostExecute tries progressListener first and
     * loadListener second.
     */
    StreamInfoTask(ProgressListener listener) {
        super(listener);
    }

    StreamInfoTask(MetadataLoadListener listener) {
        super(listener);
    }

    /**
     * Returns the ShoutcastInfo, or the exception when the page could not be fetched or parsed.
     */
    @Override
    protected Object doInBackground(String... params) {
        try {
            // Resolving an absolute path against the stream URL keeps its scheme, host and port
            // and replaces its path. A stream on port 8000 at /stream gives /7.html on that same
            // host and port.
            URL statusUrl = new URL(new URL(params[0]), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
            try {
                // The server sends the status page only to browsers; any other client gets the
                // audio stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // A non-200 status is returned as an exception and not thrown, so it reaches
                    // onError the same way a network failure does.
                    return new IOException("HTTP " + code + " for " + statusUrl);
                }
                InputStream in = connection.getInputStream();
                try {
                    // The stream is closed in the finally block even when parsing fails. The
                    // connection is disconnected in the outer finally after that.
                    return parseStatusPage(readText(in));
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad stream URL also ends up here.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Any result that is not a ShoutcastInfo is an exception, so it goes down the error path.
        if (result instanceof ShoutcastInfo) {
            ShoutcastInfo info = (ShoutcastInfo) result;
            if (progressListener != null) {
                progressListener.onProgress(info);
            } else if (loadListener != null) {
                // There is no AudioItem for a stream status, so the load listener gets null in its
                // place.
                loadListener.onTrackLoadComplete((AudioItem) null, info);
            }
        } else {
            if (progressListener != null) {
                progressListener.onError(result);
            } else if (loadListener != null) {
                // Only the progress listener receives the exception. The load listener gets nulls.
                loadListener.onTrackLoadFail(null, null);
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // The whole body is buffered and then decoded as UTF-8. The page is a single short line,
        // so the buffer stays small.
        return out.toString("UTF-8");
    }

    /**
     * Parses the status line between &lt;body&gt; and &lt;/body&gt; (tags in any case). For
     * example "12,1,40,100,10,128,Artist - Song" gives 12 listeners, online, peak 40, max 100,
     * 10 unique, 128 kbps and the title "Artist - Song".
     *
     * @throws IOException when the page has no such line
     */
    static ShoutcastInfo parseStatusPage(String html) throws IOException {
        // The lower-cased copy is used only to find the tags. The values are cut from the original
        // text, so the song title keeps its case.
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        // Searching from start + 1 keeps end after the opening tag. When start is -1, the check
        // below rejects the page anyway.
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            throw new IOException("No status line in: " + html);
        }
        // The limit of 7 leaves any commas in the last field. "12,1,40,100,10,128,A, B" gives the
        // title "A, B".
        String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
        // With fewer than six commas there are not enough fields, and "" would give a single
        // field.
        if (values.length < 7) {
            throw new IOException("No status line in: " + html);
        }
        try {
            // The numbers are trimmed, but the title is kept exactly as sent, including any
            // leading space.
            return new ShoutcastInfo(
                    Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()),
                    values[6]);
        } catch (NumberFormatException e) {
            // A field that is not a number is reported as the same missing status line, so callers
            // see a single failure type.
            throw new IOException("No status line in: " + html, e);
        }
    }
}
