package com.syvetro.hj.samiallah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Track info of an asset, read from its AssetFileDescriptor, which is closed afterwards.
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public LocalTrackInfoTask(DoneCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the file cannot be read.
            return TrackInfo.empty();
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
