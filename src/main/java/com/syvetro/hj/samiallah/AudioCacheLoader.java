/*
 * Loads a saved audio cache on the IntentService worker thread. onHandleIntent reads the named
 * file through read, registers the map with AudioCacheService.putCache, then reports the outcome
 * as a local broadcast. The result word becomes the end of the broadcast action.
 */
package com.syvetro.hj.samiallah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map registered under that name, and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE carried back
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The same name is the file to read and the key the map is registered under.
        String cacheFileName = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FILENAME");
        String result        = "LOADED";
        try
        {
            // putCache runs only after read returns, so a failed read registers nothing.
            AudioCacheService.putCache(cacheFileName, read(this, cacheFileName));
        } catch(FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        } catch(IOException e)
        {
            result = "ERROR";
        }
        // Example: a missing file gives the action
        // com.syvetro.hj.samiallah.AudioCacheLoader.broadcast.FILE_NOT_FOUND.
        Intent resultIntent = new Intent("com.syvetro.hj.samiallah.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.syvetro.hj.samiallah.extra.FILENAME", cacheFileName);
        // The flag is passed back unchanged and is false when the request lacks it.
        resultIntent.putExtra("com.syvetro.hj.samiallah.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.syvetro.hj.samiallah.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Read a cache file written by AudioCacheSaver.write()
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String cacheFileName) throws IOException
    {
        // With no delete listener, entries beyond the default size are evicted while reading, and
        // their downloaded files are deleted with no notice.
        AudioCacheMap   cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in    = new DataInputStream(new BufferedInputStream(
            context.openFileInput(cacheFileName)));
        try
        {
            // The leading int is the entry count, so zero or a negative count gives an empty map.
            // Fields must be read in the order AudioCacheSaver.write writes them.
            for(int count = in.readInt(); count > 0; --count)
            {
                String    fromUri = in.readUTF();
                CacheItem item    = new CacheItem();
                // An unknown status name makes valueOf throw IllegalArgumentException, which the
                // IOException handlers do not catch.
                item.status     = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.filename   = in.readUTF();
                item.progress   = in.readInt();
                item.position   = in.readInt();
                // Entries keep the file's order, so the first one read is the eldest.
                cache.put(fromUri, item);
            }
        } finally
        {
            // Closing in finally releases the file even when a read fails partway, such as an
            // EOFException on a truncated file.
            in.close();
        }
        return cache;
    }
}
