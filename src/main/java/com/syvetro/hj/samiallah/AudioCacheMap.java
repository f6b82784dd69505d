package com.syvetro.hj.samiallah;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by source URI, holding at most a fixed number of them. Dropping the eldest
 * entry also deletes its downloaded file.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem>
{
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int                    maxEntries;
    FileDeleteListener                   deleteListener;
    AudioCacheControl.StatusListener     statusListener;

    AudioCacheMap(int size, FileDeleteListener deleteListener)
    {
        this.maxEntries     = size;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
    {
        if(size() <= maxEntries)
            return false;
        if(eldest.getValue().downloaded)
        {
            String path = getFilePath(eldest.getKey());
            File   file = new File(path);
            boolean success = !file.exists() || file.delete();
            if(deleteListener != null)
                deleteListener.onFileDeleted(eldest.getKey(), path, success);
        }
        return true;
    }

    /**
     * The item of a URI, added when it is not tracked yet
     */
    private CacheItem obtain(String fromUri)
    {
        CacheItem item = get(fromUri);
        if(item == null)
        {
            item = new CacheItem();
            put(fromUri, item);
        }
        return item;
    }

    /**
     * The item of a URI, or CacheItem.empty() when it is not tracked
     */
    CacheItem getItem(String fromUri)
    {
        CacheItem item = get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    boolean isTracked(String fromUri)
    {
        return containsKey(fromUri);
    }

    /**
     * Whether the URI's download is kept in the cache
     */
    boolean isCached(String fromUri)
    {
        return getItem(fromUri).downloaded;
    }

    void setCached(String fromUri, boolean downloaded)
    {
        obtain(fromUri).downloaded = downloaded;
    }

    CacheItem.CacheStatus getStatus(String fromUri)
    {
        return getItem(fromUri).status;
    }

    /**
     * Set the status, telling the status listener when it changes
     */
    void setStatus(String fromUri, CacheItem.CacheStatus status)
    {
        CacheItem item = obtain(fromUri);
        if(item.status != status)
        {
            item.status = status;
            if(statusListener != null)
                statusListener.onStatusChanged(fromUri, status);
        }
    }

    void setProgress(String fromUri, int progress)
    {
        obtain(fromUri).progress = progress;
    }

    void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status)
    {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    String getFileName(String fromUri)
    {
        return getItem(fromUri).filename;
    }

    void setFileName(String fromUri, String filename)
    {
        obtain(fromUri).filename = filename;
    }

    /**
     * The full path of the URI's file in the cache folder, "" when it has no file name
     */
    String getFilePath(String fromUri)
    {
        String filename = getFileName(fromUri);
        if(filename == null || filename.length() == 0)
            return "";
        return new File(getCachePath(), filename).getAbsolutePath();
    }

    /**
     * The cache folder on external storage
     */
    String getCachePath()
    {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.syvetro.hj.samiallah/cache/audio").getAbsolutePath();
    }

    /**
     * A file name from the URI's last path segment, prefixed with a number when another URI
     * already uses it. Example: a second ".../episode1.mp3" gives "1_episode1.mp3".
     */
    String getSimpleDownloadName(String fromUri)
    {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if(name == null || name.length() == 0)
            name = "download";
        String candidate = name;
        for(int i = 1; isNameUsed(candidate, fromUri); ++i)
            candidate = i + "_" + name;
        return candidate;
    }

    private boolean isNameUsed(String filename, String fromUri)
    {
        for(Map.Entry<String, CacheItem> entry : entrySet())
        {
            if(!entry.getKey().equals(fromUri) && filename.equals(entry.getValue().filename))
                return true;
        }
        return false;
    }

    /**
     * Add the entries of another map that this one lacks
     */
    void merge(AudioCacheMap other)
    {
        for(Map.Entry<String, CacheItem> entry : other.entrySet())
        {
            if(!containsKey(entry.getKey()))
                put(entry.getKey(), entry.getValue());
        }
    }

    interface FileDeleteListener
    {
        void onFileDeleted(String fromUri, String path, boolean success);
    }
}
