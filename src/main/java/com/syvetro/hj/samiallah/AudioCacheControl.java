/*
 * Operations a download cache offers for audio, each keyed by the source URI: recording progress
 * and status, starting or deleting downloads, keeping entries, and resolving the cache folder,
 * file names and paths. StatusListener lets a caller follow status changes.
 */
package com.syvetro.hj.samiallah;

import android.app.PendingIntent;

/**
 * Control of the audio download cache
 */
public interface AudioCacheControl
{
    void setProgress(String fromUri, int progress);

    void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadWithoutOverwrite(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void setRetained(String fromUri, boolean keep);

    String getCachePath();

    CacheItem getItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    String getFileNameFor(String fromUri);

    /**
     * Told of each change of an item's status
     */
    interface StatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
