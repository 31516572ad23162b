/*
 * Keeps per-uri download records and stores them as a JSON object holding an items array, with one
 * object per entry giving key, fileName, saved, state and progress. The setters create records
 * through obtain, notify statusListener outside the lock, and then run trimToCapacity. read fills
 * the map in bulk without notifying or trimming, mergeFrom copies another map and then trims, and
 * write serialises a snapshot. fileNameFor derives each record's file name from its uri, and paths
 * join that name to the static directory.
 */
package com.garnerix.djremixkawenimerry;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache records, keyed by item uri. Each change moves its entry to the end, so the
 * entries run from least to most recently changed. When there are more entries than the capacity,
 * the least recently changed saved entries are evicted: their files are deleted and the outcome
 * is reported through deleteListener. Files live in one directory shared by all maps, set by
 * AudioCacheService once it has a Context.
 *
 * The map is used from the service's main thread and from the loader, saver and updater worker
 * threads, so every access to the entries is synchronized.
 */
public class AudioCacheMap
{
    /**
     * Told about the deletes the map performs on its own files.
     */
    public interface FileDeleteListener
    {
        /**
         * @param key     uri of the evicted item
         * @param path    full path of its file
         * @param success true when the file is gone
         */
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A shared placeholder; AudioCacheService replaces it with a map of its own. */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /** The cache directory shared by all maps; "" until AudioCacheService sets it. */
    private static volatile String defaultDirectory = "";

    /**
     * Notified after changes made through setProgress, setState, setStatus and setSaved; null
     * means no one is told. read, mergeFrom and setTempPath never notify.
     */
    StatusListener statusListener;

    /**
     * Read each time a delete finishes, so the listener in place at that moment gets the outcome.
     */
    FileDeleteListener deleteListener;

    /**
     * Counts all entries, but only saved ones are evicted, so unsaved entries can keep the size
     * above it.
     */
    private final int capacity;

    /** Insertion order is the order of last change; the first entry changed least recently. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * @param capacity       the number of entries kept before saved entries are evicted
     * @param deleteListener told about files deleted by eviction; may be null
     */
    public AudioCacheMap(int capacity, FileDeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Sets the directory every map keeps its files in. AudioCacheService calls this in onCreate,
     * because the maps themselves are created without a Context.
     */
    static void setDefaultDirectory(String directory)
    {
        // Static and volatile, so a change applies to every map and worker threads see it without
        // locking.
        defaultDirectory = directory;
    }

    /**
     * @return the absolute path of the cache directory; it may not exist yet
     */
    public String getDirectory()
    {
        return defaultDirectory;
    }

    /**
     * Copies the other map's entries into this one. An entry of the other map replaces one under
     * the same key here, and counts as the most recent change.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // The other map's entries are taken under its own lock before this map's lock is taken, so
        // the two locks are never held together.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                // Removing before putting moves an existing key to the end, because put alone
                // keeps a LinkedHashMap key in its old position.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
        // A merge does not notify statusListener.
        trimToCapacity();
    }

    /**
     * Stores the item's resume position. Only items that already have a record keep one.
     */
    public void setProgress(String key, int value)
    {
        CacheItem.CacheState state;
        synchronized (this)
        {
            CacheItem item = items.get(key);
            // With no record, the value is dropped and no listener is told.
            if (item == null)
                return;
            item.progress = value;
            // A progress update counts as a change, so an item being played moves toward the end
            // and away from eviction.
            touch(key, item);
            state = item.state;
        }
        // Reported with the unchanged state, outside the lock, so a listener that calls back into
        // this map does not run while the lock is held.
        notifyStatus(key, state);
    }

    /**
     * Sets both the saved flag (non-zero = saved) and the state, creating the record if needed.
     */
    public void setState(String key, int saved, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            CacheItem item = obtain(key);
            item.saved = saved != 0;
            item.state = state;
        }
        notifyStatus(key, state);
        // Trimming comes after notifying. An entry changed here is newest, so this trim removes it
        // only when every older entry is unsaved and the map is still over capacity.
        trimToCapacity();
    }

    /**
     * Sets the item's state, creating the record for a key not seen before.
     */
    public void setStatus(String key, CacheItem.CacheState state)
    {
        synchronized (this)
        {
            CacheItem item = obtain(key);
            // Only the state changes; the saved flag of an existing record stays as it was.
            item.state = state;
        }
        notifyStatus(key, state);
        trimToCapacity();
    }

    /**
     * Sets whether the item's file is kept in the cache, creating the record if needed.
     */
    public void setSaved(String key, boolean saved)
    {
        CacheItem.CacheState state;
        synchronized (this)
        {
            CacheItem item = obtain(key);
            item.saved = saved;
            state = item.state;
        }
        notifyStatus(key, state);
        trimToCapacity();
    }

    /**
     * @return the item's state, NONE for a key without a record
     */
    public synchronized CacheItem.CacheState getState(String key)
    {
        CacheItem item = items.get(key);
        // NONE covers both a missing record and one stored with NONE.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * @return the item's record, or the shared empty item for a key without one
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // The live record is returned, so its fields can change afterwards under another thread.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return true when the map has a record for key, whatever its state
     */
    public synchronized boolean isDownloaded(String key)
    {
        // Any record counts, including one created by setTempPath or one in state NONE.
        return items.containsKey(key);
    }

    /**
     * @return true when the item's record says its file is saved in the cache directory
     */
    public synchronized boolean hasCachedFile(String key)
    {
        CacheItem item = items.get(key);
        // All three must hold: saved, and a file name that is non-null and non-empty.
        return item != null && item.saved && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * @return the full path of the item's file in the cache directory. A key without a record
     *         gets the path its file would have.
     */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        // A record whose file name is null or empty falls back to the derived name, so the result
        // always names a file inside the directory.
        String name = (item != null && item.fileName != null && item.fileName.length() > 0)
                ? item.fileName : fileNameFor(key);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * @return the name of the item's file, "" for a key without a record
     */
    public synchronized String getItemName(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * @return a path beside the item's file for a download in progress
     */
    public String getTempPath(String key)
    {
        // The suffix is appended to the full path, so a path ending in song.mp3 gives one ending
        // in song.mp3.part; the tempPath field is not used.
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String path)
    {
        // Creates the record and moves it to the end, but neither notifies nor trims, and write
        // never stores this path.
        obtain(key).tempPath = path;
    }

    /**
     * Reads entries written by write(OutputStream), in their stored order, into this map. Nothing
     * is reported to the listeners.
     *
     * @throws IOException when the stream cannot be read or holds no valid cache data
     */
    public void read(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole stream is buffered because the JSON is parsed as one string; the stream is not
        // closed here.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            bytes.write(buffer, 0, count);

        try
        {
            // A root that is not a JSON object, or one without an items array, throws
            // JSONException, which ends as IOException.
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            synchronized (this)
            {
                for (int index = 0; index < array.length(); index++)
                {
                    JSONObject json = array.getJSONObject(index);
                    CacheItem item = new CacheItem();
                    // key is required; the other fields fall back to their defaults when absent.
                    String key = json.getString("key");
                    item.fileName = json.optString("fileName", "");
                    item.saved = json.optBoolean("saved", false);
                    // valueOf throws IllegalArgumentException for a state name the enum lacks,
                    // which the catch turns into IOException.
                    item.state = CacheItem.CacheState.valueOf(json.optString("state", CacheItem.CacheState.NONE.name()));
                    item.progress = json.optInt("progress", 0);

                    // A key repeated in the stream keeps its last record, at the later position.
                    items.remove(key);
                    items.put(key, item);
                }
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            // Entries parsed before the failure stay in the map, since they are added one by one.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Writes the entries as JSON to the app's private file, least recently changed first.
     * Temporary paths are not written.
     */
    public void write(Context context, String fileName) throws IOException
    {
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try
        {
            JSONArray array = new JSONArray();
            // Built from a snapshot, so the lock is not held while the JSON is formed and written.
            for (Map.Entry<String, CacheItem> entry : snapshot())
            {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject();
                json.put("key", entry.getKey());
                // org.json drops a key whose value is null, so a null file name is left out and
                // read later gives it back as the empty default.
                json.put("fileName", item.fileName);
                json.put("saved", item.saved);
                json.put("state", item.state.name());
                json.put("progress", item.progress);
                array.put(json);
            }
            JSONObject root = new JSONObject();
            root.put("items", array);

            // Encoded as UTF-8 to match the decoding in read.
            out.write(root.toString().getBytes("UTF-8"));
            out.flush();
        }
        catch (JSONException e)
        {
            throw new IOException(e.getMessage(), e);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Builds the file name for a uri: a hash of the whole uri, so different uris never share a
     * file, followed by the uri's last path segment with unsafe characters replaced. For example
     * "http://host/music/my song.mp3" gives something like "5d41402a_my_song.mp3".
     */
    static String fileNameFor(String key)
    {
        String name = key != null ? key : "";
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0)
            end = query;
        int fragment = name.indexOf('#');
        // '#' only moves the end when it comes before any '?'.
        if (fragment >= 0 && fragment < end)
            end = fragment;
        name = name.substring(0, end);
        // lastIndexOf returns -1 when there is no '/', so adding 1 keeps the whole string.
        name = name.substring(name.lastIndexOf('/') + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // The last 64 characters are kept, so the extension survives a long name.
        if (name.length() > 64)
            name = name.substring(name.length() - 64);

        // %08x prints the int as unsigned hex, so a negative hashCode still gives exactly eight
        // digits.
        String hash = String.format(Locale.US, "%08x", key != null ? key.hashCode() : 0);
        // A uri ending in '/' leaves an empty segment, so only the hash is returned.
        return name.length() > 0 ? hash + "_" + name : hash;
    }

    /** Returns the record for key, creating it with its file name when missing, as the newest. */
    private CacheItem obtain(String key)
    {
        // Not synchronized itself; every caller already holds the map's lock.
        CacheItem item = items.get(key);
        if (item == null)
        {
            // A new record enters items only when touch puts it there.
            item = new CacheItem();
            item.fileName = fileNameFor(key);
        }
        touch(key, item);
        return item;
    }

    /** Moves the entry to the end, making it the most recently changed. */
    private void touch(String key, CacheItem item)
    {
        items.remove(key);
        items.put(key, item);
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot()
    {
        // Entries are new pairs in a new list, so callers can iterate them without the lock and
        // without concurrent modification errors.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            entries.add(new java.util.AbstractMap.SimpleImmutableEntry<>(entry.getKey(), entry.getValue().copy()));
        return entries;
    }

    private void notifyStatus(String key, CacheItem.CacheState state)
    {
        // Read once into a local, so a listener cleared by another thread between the check and
        // the call is never used as null.
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    /**
     * Evicts the least recently changed saved entries while the map holds more entries than its
     * capacity. Their files are deleted off the main thread and each outcome goes to
     * deleteListener.
     */
    private void trimToCapacity()
    {
        List<String> evictedKeys = new ArrayList<>();
        List<String> evictedPaths = new ArrayList<>();
        synchronized (this)
        {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // Stops once the size reaches the capacity or the oldest-to-newest walk ends, and
            // unsaved entries are skipped. Example: capacity 2 with A saved, B unsaved, C saved
            // and D unsaved removes A and then C, leaving B and D.
            while (items.size() > capacity && iterator.hasNext())
            {
                Map.Entry<String, CacheItem> entry = iterator.next();
                CacheItem item = entry.getValue();
                if (item.saved)
                {
                    evictedKeys.add(entry.getKey());
                    // The path is built from the stored file name before the record leaves the
                    // map.
                    evictedPaths.add(new File(getDirectory(), item.fileName).getAbsolutePath());
                    iterator.remove();
                }
            }
        }

        for (int index = 0; index < evictedKeys.size(); index++)
        {
            final String key = evictedKeys.get(index);
            final String path = evictedPaths.get(index);
            // Deletes start only after the lock is released, and each result is forwarded to
            // whichever deleteListener is set when it arrives.
            new FileDeleter(new FileDeleter.DeleteCallback()
            {
                @Override
                public void onDeleted(boolean success)
                {
                    FileDeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onFileDeleted(key, path, success);
                }
            }).execute(path);
        }
    }
}
