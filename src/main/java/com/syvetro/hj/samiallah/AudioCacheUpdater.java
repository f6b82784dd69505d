package com.syvetro.hj.samiallah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in another cache file: the cache registered under
 * AUDIO_CACHE_FILENAME, else that file's content (a new cache when there is no file), gets KEY
 * marked downloaded as PATH's file name, and is saved. Broadcasts SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService(), so it must go to the foreground at once.
        AudioCacheSaver.showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String        cacheFileName = intent.getStringExtra("com.syvetro.hj.samiallah.extra.AUDIO_CACHE_FILENAME");
        String        fromUri       = intent.getStringExtra("com.syvetro.hj.samiallah.extra.KEY");
        AudioCacheMap cache         = AudioCacheService.getCache(cacheFileName);
        String        result        = "SAVED";
        try
        {
            if(cache == null)
            {
                try
                {
                    cache = AudioCacheLoader.read(this, cacheFileName);
                } catch(FileNotFoundException e)
                {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setFileName(fromUri, AudioCacheService.getFileNameFromPath(
                intent.getStringExtra("com.syvetro.hj.samiallah.extra.PATH")));
            cache.setCached(fromUri, true);
            cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, cacheFileName, cache);
        } catch(IOException e)
        {
            result = "ERROR";
        }
        stopForeground(true);
        Intent resultIntent = new Intent("com.syvetro.hj.samiallah.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
