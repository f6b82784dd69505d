package com.syvetro.hj.samiallah;

/**
 * One entry of the audio cache: the state of a URI's download and its file name in the cache
 * folder
 */
public class CacheItem
{
    private static final CacheItem EMPTY = new CacheItem();

    CacheStatus status   = CacheStatus.NONE;
    boolean     downloaded;
    String      filename = "";
    int         progress;
    /**
     * Cached playback position in milliseconds
     */
    int         position;

    /**
     * The shared item returned for URIs the cache does not track
     */
    static CacheItem empty()
    {
        return EMPTY;
    }

    enum CacheStatus
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }
}
