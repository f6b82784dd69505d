package com.syvetro.hj.samiallah;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a TrackInfo in the background and hands it to the callback on the main thread. A
 * cancelled task never calls back.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    public interface DoneCallback {
        void onTaskDone(TrackInfo info);
    }

    private final DoneCallback callback;

    protected TrackInfoTask(DoneCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (callback != null) {
            callback.onTaskDone(info);
        }
    }

    /**
     * Reads the title and bitrate of the source set on retriever. Gives TrackInfo.empty() when
     * neither is known.
     */
    static TrackInfo readMetadata(MediaMetadataRetriever retriever) {
        TrackInfo info = TrackInfo.empty();
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title != null || bitrate != null) {
            info = new TrackInfo();
            info.songTitle = title;
            if (bitrate != null) {
                info.bitrate = Integer.parseInt(bitrate) / 1000;
            }
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
