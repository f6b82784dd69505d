package com.syvetro.hj.samiallah;

/**
 * What a track-info task found out about a track: a SHOUTcast server's stream statistics, or the
 * title and bitrate read from a file. empty() stands for "nothing known" and is compared by
 * reference.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    String songTitle;

    /** The song title, "" when unknown. */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    public static TrackInfo empty() {
        return EMPTY;
    }
}
