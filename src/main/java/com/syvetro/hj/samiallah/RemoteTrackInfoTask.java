/*
 * Fetches a live stream's SHOUTcast statistics on the background thread: it requests /7.html from
 * the stream's own host and port, reads the whole body, strips the HTML and parses seven
 * comma-separated fields into a new TrackInfo, which the base task passes to its callback. A
 * non-200 reply, a wrong field count, a non-numeric field or an I/O error each return the shared
 * TrackInfo.empty() rather than throwing.
 */
package com.syvetro.hj.samiallah;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Track info of a live stream, from the statistics page /7.html at the root of its SHOUTcast
 * server. The page body is "current,status,peak,max,unique,bitrate,song title"; the song title
 * may contain commas. Anything else gives TrackInfo.empty().
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(DoneCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            // Only uris[0] is read; the stream URL gives the protocol, host and port, and its path
            // is dropped. A URL with no explicit port gives getPort() -1, which the URL
            // constructor treats as the protocol's default port.
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast serves 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds for connecting and ten for each read, so a silent server ends in an
            // IOException, caught below, rather than a hung task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return TrackInfo.empty();
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // The body is collected in full before decoding, so a UTF-8 character split across
                // two reads is still decoded whole.
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
                // The text of "<html><body>1,1,5,100,1,128,Song</body></html>", entities decoded.
                String[] fields = Html.fromHtml(body.toString("UTF-8")).toString().trim()
                        .split(",", 7);
                // With a limit of 7 the split never yields more than seven parts, so this catches
                // only short lines. Any commas after the sixth field stay in the title, e.g.
                // "3,1,9,100,5,128,Artist, Song" gives the title "Artist, Song".
                if (fields.length != 7) {
                    return TrackInfo.empty();
                }
                TrackInfo info = new TrackInfo();
                // Each numeric field is trimmed because the line may carry spaces around the
                // commas. A non-number throws NumberFormatException, which the outer catch turns
                // into empty().
                info.currentListeners = Integer.parseInt(fields[0].trim());
                info.streamStatus = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                // The title is kept as sent, without trimming.
                info.songTitle = fields[6];
                return info;
            } finally {
                // Runs on the early empty() returns as well as on success and on exceptions.
                connection.disconnect();
            }
        } catch (IOException | NumberFormatException e) {
            return TrackInfo.empty();
        }
    }
}
