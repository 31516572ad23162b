/*
 * Streams one URL into a file on the calling thread. It checks the HTTP status and content type
 * before any file is written. It tells a listener the size and then the progress in chunks, and
 * the listener can cancel between chunks. The file is kept only when every byte was written and
 * nothing cancelled. The connection is always disconnected and the streams are always closed, even
 * on failure.
 */
package com.garnerix.djremixkawenimerry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file on the calling thread, reporting progress to a listener.
 */
public final class UrlDownloader
{
    /**
     * Receives the size and progress of a download.
     */
    public interface DownloadListener
    {
        /**
         * Called first, once the response has arrived; 0 when the size is unknown.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Called after each chunk of getBufferSize() bytes, and for the last, shorter chunk.
         *
         * @param progressBytes bytes written so far
         * @return true to cancel: the download stops and download() returns normally
         */
        boolean onProgress(long progressBytes);

        /**
         * The number of bytes between progress reports, read after setTotalBytes.
         */
        int getBufferSize();
    }

    /**
     * Only static methods, so the class is never instantiated.
     */
    private UrlDownloader()
    {
    }

    /**
     * Downloads uri into destination, replacing its content. A download that fails or is
     * cancelled leaves no file behind, so a partial file is never taken for a finished one.
     *
     * @param acceptHeader          sent as the Accept header; null sends none
     * @param unacceptableMimeTypes response types refused with an IOException (parameters such as
     *                              charset are ignored); null accepts every type
     * @throws IOException on a bad URL, an HTTP status other than 2xx, an unacceptable type, or a
     *                     read or write failure; its message describes the failure
     */
    public static void download(String uri, File destination, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException
    {
        // openConnection does not connect yet, so the Accept header can still be set before the
        // request goes out.
        URLConnection connection = new URL(uri).openConnection();
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);

        try
        {
            // Non-HTTP URLs, such as file URLs, have no status code, so they go straight to the
            // type check.
            if (connection instanceof HttpURLConnection)
            {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request and reads the status line. Any non-2xx status
                // fails here, before the destination file is opened.
                int code = http.getResponseCode();
                if (code < 200 || code >= 300)
                {
                    String message = http.getResponseMessage();
                    throw new IOException("HTTP " + code + (message != null ? " " + message : ""));
                }
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null)
            {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg". Both sides are compared trimmed
                // and lower-cased, so case and spacing in the refused list do not matter.
                String mimeType = contentType;
                int separator = mimeType.indexOf(';');
                if (separator >= 0)
                    mimeType = mimeType.substring(0, separator);
                mimeType = mimeType.trim().toLowerCase(Locale.US);

                for (String unacceptable : unacceptableMimeTypes)
                {
                    if (unacceptable != null && mimeType.equals(unacceptable.trim().toLowerCase(Locale.US)))
                        throw new IOException("Unacceptable content type " + mimeType);
                }
            }

            // getContentLength is -1 when the length is unknown, and also for bodies over 2 GB,
            // which do not fit in an int. Both cases are reported as 0.
            long totalBytes = connection.getContentLength();
            listener.setTotalBytes(totalBytes > 0 ? totalBytes : 0);
            // The chunk size is read only after setTotalBytes, so the listener can choose it from
            // the total.
            int chunkSize = listener.getBufferSize();

            InputStream in = connection.getInputStream();
            boolean keep = false;
            try
            {
                OutputStream out = new FileOutputStream(destination);
                try
                {
                    // The read buffer is capped at 64 KiB, but reporting still follows the chunk
                    // size. With a chunk size of 100000 and full reads, the first report comes
                    // after 131072 bytes.
                    byte[] buffer = new byte[Math.min(chunkSize, 64 * 1024)];
                    long progressBytes = 0;
                    long unreported = 0;
                    boolean cancelled = false;
                    int count;
                    while ((count = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        unreported += count;
                        // unreported is reset to 0 and not reduced by chunkSize, so any overshoot
                        // is not carried into the next chunk.
                        if (unreported >= chunkSize)
                        {
                            unreported = 0;
                            if (listener.onProgress(progressBytes))
                            {
                                cancelled = true;
                                break;
                            }
                        }
                    }
                    // Reports the leftover bytes after the last full chunk, so the final report
                    // always shows the full byte count. A cancel returned here still discards the
                    // file.
                    if (!cancelled && unreported > 0)
                        cancelled = listener.onProgress(progressBytes);

                    // keep becomes true only after the loop ends normally. An exception in read,
                    // write or onProgress leaves it false.
                    keep = !cancelled;
                }
                finally
                {
                    // The output is closed before the outer finally block runs, so the file is
                    // released before a possible delete.
                    out.close();
                }
            }
            finally
            {
                in.close();
                // The delete happens on cancel and on any exception, so a failed download leaves
                // no file at destination. Any content the file had before is lost as well.
                if (!keep)
                    destination.delete();
            }
        }
        finally
        {
            if (connection instanceof HttpURLConnection)
                ((HttpURLConnection) connection).disconnect();
        }
    }
}
