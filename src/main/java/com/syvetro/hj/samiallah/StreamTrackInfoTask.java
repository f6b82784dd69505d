package com.syvetro.hj.samiallah;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Track info of a remote file, read from its URL.
 */
public class StreamTrackInfoTask extends TrackInfoTask<String> {

    public StreamTrackInfoTask(DoneCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the URL cannot be read.
            return TrackInfo.empty();
        } finally {
            release(retriever);
        }
    }
}
