package com.syvetro.hj.samiallah;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the cache registered under FILENAME to that file and broadcasts SAVED, CANCELLED (no
 * cache registered under the name) or ERROR
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService(), so it must go to the foreground at once.
        showNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String        cacheFileName = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FILENAME");
        AudioCacheMap cache         = AudioCacheService.getCache(cacheFileName);
        String        result        = "SAVED";
        if(cache == null)
            result = "CANCELLED";
        else
        {
            try
            {
                write(this, cacheFileName, cache);
            } catch(IOException e)
            {
                result = "ERROR";
            }
        }
        stopForeground(true);
        Intent resultIntent = new Intent("com.syvetro.hj.samiallah.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.syvetro.hj.samiallah.extra.FILENAME", cacheFileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Put a cache service in the foreground with a small notification on the "audio_cache"
     * channel, creating the channel when it is absent. The title's string id doubles as the
     * notification id, so it cannot replace the download notification.
     */
    static void showNotification(Service service)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager =
                (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager.getNotificationChannel("audio_cache") == null)
                notificationManager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(R.string.status_saving_cache,
            new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    /**
     * Write a cache to the app's file of that name: the entry count, then per entry the URI,
     * status, downloaded flag, file name, progress and playback position
     */
    static void write(Context context, String cacheFileName, AudioCacheMap cache) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            context.openFileOutput(cacheFileName, Context.MODE_PRIVATE)));
        try
        {
            out.writeInt(cache.size());
            for(Map.Entry<String, CacheItem> entry : cache.entrySet())
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.filename);
                out.writeInt(item.progress);
                out.writeInt(item.position);
            }
        } finally
        {
            out.close();
        }
    }
}
