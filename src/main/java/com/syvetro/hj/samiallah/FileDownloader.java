/*
 * Each download request is recorded in requests in onStartCommand, then handled one at a time on
 * the IntentService worker thread by onHandleIntent, which calls copy to stream the body. A CANCEL
 * marks matching requests in cancelled; the worker checks that set before connecting and after
 * each block it reads. Every outcome goes out as a broadcast built by result, so receivers can
 * tell requests apart by their extras. The finally block takes the request out of both sets,
 * whatever the outcome.
 */
package com.syvetro.hj.samiallah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, one request at a time, and reports through local
 * broadcasts that carry back the request's extras. CANCEL is handled in onStartCommand on the
 * main thread, so it reaches a queued or running download at once.
 */
public class FileDownloader extends IntentService
{
    /**
     * Action names are built from PREFIX and extra keys from EXTRA, e.g. PREFIX +
     * "broadcast.PROGRESS" and EXTRA + "FROM_URI".
     */
    private static final String PREFIX = "com.syvetro.hj.samiallah.FileDownloader.";
    private static final String EXTRA  = "com.syvetro.hj.samiallah.extra.";

    /**
     * Download requests queued or running, and those of them that were cancelled
     */
    private final Set<Intent> requests  = Collections.newSetFromMap(new ConcurrentHashMap<Intent, Boolean>());
    /**
     * Both sets are backed by ConcurrentHashMap because the main thread adds to them while the
     * worker thread reads and removes.
     */
    private final Set<Intent> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<Intent, Boolean>());

    public FileDownloader()
    {
        // The name is given to the worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            // A cancel intent is never added to requests, so onHandleIntent ignores it when it
            // comes off the queue.
            if((PREFIX + "action.CANCEL").equals(intent.getAction()))
            {
                String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
                // Every request for the same URI is marked, queued or running; a URI with no
                // request marks nothing.
                for(Intent request : requests)
                {
                    if(request.getStringExtra(EXTRA + "FROM_URI").equals(fromUri))
                        cancelled.add(request);
                }
            } else
                requests.add(intent);
        }
        // The cancel intent is queued too, so the service stops only after its last request.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Skips cancel intents and anything not registered by onStartCommand.
        if(intent == null || !requests.contains(intent))
            return;
        File              toFile     = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        String            error      = null;
        try
        {
            // Cancelled while still queued: report it without opening a connection.
            if(cancelled.contains(intent))
            {
                send(result("CANCELLED", intent));
                return;
            }
            send(result("DOWNLOADING", intent));
            connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // This call sends the request and reads the status line.
            int               responseCode = connection.getResponseCode();
            String            contentType  = connection.getContentType();
            ArrayList<String> refusedTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // A type such as "Text/HTML; charset=utf-8" is compared as "text/html", so the refused
            // list must hold lowercase bare types.
            if(responseCode != HttpURLConnection.HTTP_OK)
                error = responseCode + " " + connection.getResponseMessage();
            else if(contentType != null && refusedTypes != null &&
                    refusedTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US)))
                error = contentType;
            else if(copy(connection, toFile, intent))
                send(result("DOWNLOADED", intent));
            else
            {
                // copy stopped on cancel, so the partial file is removed.
                toFile.delete();
                send(result("CANCELLED", intent));
            }
        } catch(IOException e)
        {
            toFile.delete();
            // A null message becomes "null", so error is still set and ERROR is sent.
            error = String.valueOf(e.getMessage());
        } finally
        {
            if(connection != null)
                connection.disconnect();
            // Runs on every path, so a later CANCEL for this URI finds nothing to mark.
            requests.remove(intent);
            cancelled.remove(intent);
        }
        // ERROR is sent after the request has already left both sets.
        if(error != null)
            send(result("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.download_failed, error)));
    }

    /**
     * Copy the response body into the file, reporting progress after the first block and then
     * every 64 KB. Returns false when the request was cancelled meanwhile.
     */
    private boolean copy(HttpURLConnection connection, File toFile, Intent intent) throws IOException
    {
        // -1 when the server sends no length, and that -1 goes out as TOTAL_BYTES.
        long         totalBytes = connection.getContentLength();
        long         bytes      = 0;
        long         reported   = 0;
        byte[]       buffer     = new byte[8192];
        int          count;
        InputStream  in  = connection.getInputStream();
        OutputStream out = new FileOutputStream(toFile);
        try
        {
            while((count = in.read(buffer)) != -1)
            {
                // Checked after a read and before the write, so the block read at cancel time is
                // dropped.
                if(cancelled.contains(intent))
                    return false;
                out.write(buffer, 0, count);
                bytes += count;
                // With full 8192-byte reads the first report is at 8192 bytes and the next at
                // 73728, when bytes - reported reaches 65536.
                if(reported == 0 || bytes - reported >= 65536)
                {
                    reported = bytes;
                    send(result("PROGRESS", intent)
                        .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                        .putExtra(EXTRA + "TOTAL_BYTES",    totalBytes));
                }
            }
        } finally
        {
            out.close();
            in.close();
        }
        return true;
    }

    /**
     * A result broadcast carrying the request's extras
     */
    private static Intent result(String name, Intent request)
    {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, so receivers get FROM_URI, TO_PATH and the rest back.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent)
    {
        // Only receivers registered with LocalBroadcastManager in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
