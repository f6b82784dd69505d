/*
 * Keeps a cache of downloaded audio files keyed by source URI in an in-memory AudioCacheMap, and
 * drives helper services that download files, save and load the cache under a file name, and
 * update cache files that are not currently loaded. Requests arrive as intents in onStartCommand
 * or through the AudioCacheControl methods on the bound service; download starts FileDownloader,
 * records the URI in pendingDownloads and raises the shared foreground notification. Helpers
 * answer with local broadcasts to four inner receivers, which update item status, resend
 * AudioCache broadcasts and call onDownloadFinished; when the last counted download ends it saves
 * if changed and drops the notification. Unsaved changes are detected by comparing lastChangeTime
 * with lastSaveTime, and maps are shared with helpers by file name through the static cacheMap.
 */
package com.syvetro.hj.samiallah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A foreground service that manages the audio file cache
 * 
 */
public class AudioCacheService extends Service implements AudioCacheControl
{
	/**
	 * Static, so every instance and the helper services see the same maps by cache file name;
	 * created on the first putCache and never reset to null afterwards.
	 */
	private static Map<String, AudioCacheMap> cacheMap               = null;
	
	/**
	 * Each receiver field is null exactly when that receiver is not registered; onCreate registers
	 * only when null and onDestroy nulls it after unregistering.
	 */
	private FileDownloaderReceiver            downloaderReceiver     = null;
    
    private AudioCacheSaverReceiver           saverReceiver          = null;
    /**
     * Start time of the last save that the saver confirmed with SAVED; zero until then, so any
     * stamped change counts as unsaved.
     */
    private long                              lastSaveTime           = 0;
    /**
     * Stamped when a save is started and copied into lastSaveTime only when that save reports
     * SAVED, so cancelled or failed saves leave it unused.
     */
    private long                              saveStartTime          = 0;
    
    private AudioCacheLoaderReceiver          loaderReceiver         = null;
    
    private AudioCacheUpdaterReceiver         updaterReceiver        = null;
	
	/**
	 * Built lazily and reused, so progress updates and new downloads all modify the one
	 * notification shown under the same id.
	 */
	private NotificationCompat.Builder        downloadNotificationBuilder = null;
    private NotificationManager               notificationManager    = null;
    
	/**
	 * Package-private; every broadcast method uses it, so it must be set in onCreate before any of
	 * them runs.
	 */
	LocalBroadcastManager localBroadcastManager = null;
    
    /**
     * Source URIs of downloads this service counts as in flight; kept null instead of empty so
     * isPending can test for null alone.
     */
    private Set<String>                       pendingDownloads       = null;
	/**
	 * Incremented each time the foreground notification is shown and decremented by
	 * onDownloadFinished, which clamps it at zero.
	 */
	private int                               activeDownloadCount    = 0;
	/**
	 * Name of the cache file being saved, empty when none; a save of the same name is refused
	 * while it is set, and saver results for other names are ignored.
	 */
	private String                            savingFileName         = "";
	/**
	 * Name of the cache file being loaded, empty when none; blocks a second load of the same name
	 * until the loader reports back.
	 */
	private String                            loadingFileName        = "";
	/**
	 * Wall-clock time of the last change to the live cache, from a status change, playback
	 * position, merge or load.
	 */
	private long                              lastChangeTime         = 0;
	
	/**
	 * Name of the cache file that the live cache belongs to; empty until switchCache sets it, in
	 * which case saves and default loads do nothing.
	 */
	String                                    currentFileName        = "";
	/**
	 * A load to start once the current save reports SAVED, CANCELLED or ERROR; cleared as soon as
	 * that load is started.
	 */
	private String                            pendingLoadFileName    = "";
	
	/**
	 * Cache file deletion callback
	 */
	private AudioCacheMap.FileDeleteListener deleteCallback = new AudioCacheMap.FileDeleteListener()
	{
		// Receives deletions made by the cache itself and turns each into a local broadcast.
		@Override
		public final void onFileDeleted(String fromUri, String path, boolean success)
		{
            // Success sends DELETED with the source URI and path; failure sends ERROR with a
            // formatted message naming the path.
            if(success)
			    broadcastDeleted(fromUri, path);
            else
			    broadcastErrorMessage(fromUri,
                    getString(R.string.unable_to_delete_file, path));
		}//AudioCacheService.deleteCallback.onFileDeleted()
	};//AudioCacheService.deleteCallback
	
	/**
	 * Created with the instance so the field is never null before onCreate; onCreate attaches
	 * statusCallback to it or to a replacement.
	 */
	AudioCacheMap     cache             = new AudioCacheMap(defaultCacheSize(), 
		deleteCallback);
	/**
	 * Download status change callback
	 */
	private AudioCacheControl.StatusListener statusCallback   = new AudioCacheControl.StatusListener()
	{
		// Attached to the live cache as its status listener, so every status change the map
		// reports passes through here.
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status)
		{
            // Stamping the change time first makes the next saveIfChanged or ONLY_IF_CHANGED save
            // include this status.
            updateLastChangeTime();
			AudioCacheService.this.broadcastStatusChange(fromUri, status);
			// The optional extra listener is told after the local broadcast; null means none.
			if(statusListener != null)
				statusListener.onStatusChanged(fromUri, status);
		}//AudioCacheService.statusCallback.onStatusChanged()
	};//AudioCacheService.statusCallback
	/**
	 * Extra receiver of status changes, checked for null in statusCallback before each call.
	 */
	private AudioCacheControl.StatusListener statusListener   = null;
	
	/**
	 * Get the default cache size
	 */
	static int defaultCacheSize() { return 1024; }

    /**
     * Add to the show ongoing notification count
     */
    private void showForegroundNotification(Notification notification)
    {
        // Each shown notification adds one to the count, so every call must be matched by one
        // onDownloadFinished for the notification to go away.
        ++activeDownloadCount;
        // A fixed id means repeated calls replace the one notification instead of stacking new
        // ones.
        this.startForeground(R.id.audio_download_notification,
            notification);
    }//AudioCacheService.showForegroundNotification()
    
    /**
     * Stamp lastChangeTime with the current time
     */
    private void updateLastChangeTime()
    {
        lastChangeTime = System.currentTimeMillis();
    }//AudioCacheService.updateLastChangeTime()

	/**
	 * Ask the updater service to set the file downloaded
	 */
	private void startUpdaterService(String cacheFileName,
		String fromUri, String toPath, Intent intent)
	{
		// All three values must be non-empty; otherwise nothing is started and the result for that
		// other cache file is not recorded.
		if(cacheFileName != null && cacheFileName.length() > 0 &&
				fromUri   != null && fromUri.length() > 0 &&
				toPath    != null && toPath.length() > 0)
		{
            // Explicit component intent to AudioCacheUpdater carrying the SET_DOWNLOADED action.
            Intent actionIntent = new Intent("com.syvetro.hj.samiallah.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, this.getApplicationContext(),
                AudioCacheUpdater.class);
            // The downloader broadcast is passed in, so its extras, including AUTOPLAY and
            // AUTOPLAY_INTENT, travel with the request; AudioCacheUpdaterReceiver reads those
            // names from the updater's SAVED broadcast.
            if(intent != null)
			{
                Bundle bundle = intent.getExtras();
                actionIntent.putExtras(bundle);
            }
            // Put after the copied extras, so these three values win over any same-named keys from
            // the downloader broadcast.
            actionIntent.putExtra("com.syvetro.hj.samiallah.extra.AUDIO_CACHE_FILENAME",
                cacheFileName);
            actionIntent.putExtra("com.syvetro.hj.samiallah.extra.KEY",                  fromUri);
			actionIntent.putExtra("com.syvetro.hj.samiallah.extra.PATH",                 toPath);
            // On Android O and later a service started this way must call startForeground shortly
            // after starting.
            ContextCompat.startForegroundService(this, actionIntent);
		}
	}//AudioCacheService.startUpdaterService()

    /**
     * Give access to the cache
     */
    public static void putCache(String cacheFileName, AudioCacheMap cache)
    {
        // Null or empty names are ignored, so nothing is ever stored under an empty key.
        if( cacheFileName != null && cacheFileName.length()> 0)
        {
            if(cacheMap == null)
                cacheMap = new ConcurrentHashMap<>();
            // ConcurrentHashMap rejects null values, so a null cache removes the entry instead of
            // storing it.
            if(cache != null)
                cacheMap.put(cacheFileName, cache);
            else
                cacheMap.remove(cacheFileName);
        }
    }//AudioCacheService.putCache()

	/**
	 * Check a not found marker
	 */
	static boolean isNotFound(Context context, String cacheFileName)
	{
		// Reads the marker that markNotFound writes; cacheFileName must not be null, since its
		// length is read without a check, and an empty name returns false.
		SharedPreferences prefs = null;
		boolean           isNotFound = false;
		
		if(cacheFileName.length() > 0)
		{
			prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null)
			{
				// The key is the cache file name prefixed by "notfound_"; an absent key reads as
				// false.
				isNotFound = prefs.getBoolean("notfound_" + cacheFileName, false);
			}
		}
		return isNotFound;
	}//AudioCacheService.isNotFound()

	/**
	 * Saves the current cache to a file
	 */
	private void startSaving(String cacheFileName, 
        AudioCacheMap cache)
	{
		// A second request for the name already being saved is dropped; a different name takes
		// over savingFileName, so results for the earlier save no longer match and are ignored.
		if(cacheFileName != null && cacheFileName.length() > 0 &&
			cache != null && !cacheFileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The saver receives only the file name, so the map is published in the static
			// cacheMap first, where getCache can find it.
			putCache(cacheFileName, cache);
			intent.putExtra("com.syvetro.hj.samiallah.extra.FILENAME",    cacheFileName);
			savingFileName = cacheFileName;
			// Stamped before starting, so changes made while the save runs are newer than it and
			// stay unsaved after SAVED.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}//AudioCacheService.startSaving()

	/**
	 * Give access to the cache
	 */
	public static AudioCacheMap getCache(String cacheFileName)
	{
		// Returns null for a null or empty name, before any map exists, or when nothing is
		// registered under the name.
		if(cacheFileName != null && cacheFileName.length() > 0 && cacheMap != null)
		{
			return cacheMap.get(cacheFileName);
		}
		return null;
	}//AudioCacheService.getCache()

	/**
	 * Set a not found marker
	 */
	private static void markNotFound(Context context, String cacheFileName)
	{
		// Writes the "notfound_" marker that isNotFound reads back; a null or empty name writes
		// nothing.
		SharedPreferences prefs = null;
		SharedPreferences.Editor  editor = null;
		
		if(cacheFileName != null && cacheFileName.length() > 0)
		{
			prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null)
			{
				editor = prefs.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + cacheFileName, true);
					// apply updates the in-memory preferences at once and writes to disk in the
					// background, so isNotFound sees the marker immediately.
					editor.apply();
				}
			}
		}
	}//AudioCacheService.markNotFound()

	/**
	 * Merge an existing cache and deletes the file
	 */
	private boolean mergeCache(String cacheFileName)
	{
		// Only a file other than the current one is merged; a merge request for currentFileName
		// returns false and changes nothing.
		if(cacheFileName != null && cacheFileName.length() > 0 &&
				!cacheFileName.equals(currentFileName))
		{
			/* Get the right cache and merge into the current one */
			AudioCacheMap     prevCache = getCache(cacheFileName);
			if(prevCache != null)
			{
				// The loaded map becomes the live cache below, so it takes over this service's
				// delete and status listeners.
				prevCache.deleteListener = deleteCallback;
				prevCache.statusListener = statusCallback;
				// merge is called on the loaded map with the live map as argument, skipped when
				// both are the same object or there is no live map.
				if(prevCache != cache && cache != null)
				{
					prevCache.merge(cache);
				}
				// The loaded map replaces the live one and is registered under currentFileName, so
				// later saves of the current file write the merged content.
				cache = prevCache;
				putCache(currentFileName, cache);
				
				/* Delete the cache file */
				File cacheFile = this.getFileStreamPath(cacheFileName);
				// Final so the path could be used by the anonymous callback; the deletion runs
				// asynchronously after this method returns.
				final String cacheFilePath = cacheFile.getAbsolutePath();
				if(cacheFile.exists())
				{
                    /* The result of the deletion is ignored */
                    FileDeleteTask.DeleteCallback deleteSuccessCallback = new FileDeleteTask.DeleteCallback()
                    {

                        // Left empty, so a failed deletion of the merged file is not reported.
                        @Override
                        public void onDeleted(boolean success)
                        {
                        }
                    };
                    FileDeleteTask        deleteDownloadTask = new FileDeleteTask(
                        deleteSuccessCallback);
                    deleteDownloadTask.execute(cacheFilePath);
				}
				
                // The old name is marked not found and dropped from the static map; returning true
                // makes the loader receiver stamp a change and broadcast LOADED.
                markNotFound(this, cacheFileName);
                if( cacheFileName.length()> 0 && cacheMap != null)
                    cacheMap.remove(cacheFileName);
                return true;
			}
		}
		return false;
	}//AudioCacheService.mergeCache()

	/**
	 * Save if the cache has changed
	 */
	private void saveIfChanged()
	{
		// Saves to currentFileName, so with no current file startSaving ignores the request.
		if(hasUnsavedChanges())
        {
			startSaving(currentFileName, cache);
		}
	}//AudioCacheService.saveIfChanged()
    
    /**
     * Report a download was already in cache
     */
    private void broadcastAlreadyInCache(
        String fromUri,
        String toPath)
    {
        // Sent when download finds the file already on disk, carrying its source URI and path.
        Intent intent = new Intent();
        intent.setAction("com.syvetro.hj.samiallah.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvetro.hj.samiallah.extra.FROM_URI", fromUri);
        intent.putExtra("com.syvetro.hj.samiallah.extra.TO_PATH",  toPath);
        localBroadcastManager.sendBroadcast(intent);
    }//AudioCacheService.broadcastAlreadyInCache()

    /**
     * Update the last save time to the start of the save that finished, so changes made while it
     * ran stay unsaved
     */
    private void updateLastSaveTime()
    {
        lastSaveTime = saveStartTime;
    }//AudioCacheService.updateLastSaveTime()

    /**
     * Check if the cache has changed since the last save
     */
    private boolean hasUnsavedChanges()
    {
        // lastSaveTime only advances when the saver reports SAVED for the file being saved, so a
        // cancelled or failed save leaves the cache marked changed. It takes the time that save
        // started. Example: a change at 1000 ms and a save started at 1200 ms give false once it
        // is SAVED, and a change at 1300 ms, while it ran, gives true again. Equal stamps count as
        // saved.
        return lastChangeTime > lastSaveTime;
    }//AudioCacheService.hasUnsavedChanges()
    
    /**
     * Get a download notification builder
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder()
    {
        // Built once; the channel id matches the channel onCreate creates on Android O and later,
        // and ongoing with alert-once keeps updates quiet.
        if(downloadNotificationBuilder == null)
        {
            downloadNotificationBuilder =
                new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotificationBuilder;
    }//AudioCacheService.getDownloadNotificationBuilder() 
    
    /**
     * Remove a pending download
     */
    private void removePendingDownload(String fromUri)
    {
        // When the last URI is removed the set is discarded, keeping the rule that an empty set is
        // stored as null.
        if(pendingDownloads != null)
        {
            pendingDownloads.remove(fromUri);
            if(pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }//AudioCacheService.removePendingDownload()
    
    /**
     * Remove from the show ongoing notification count
     */
    private void onDownloadFinished()
    {
        // Clamping at zero lets extra finish calls do no harm; when the count reaches zero the
        // cache is saved if changed and the foreground notification is removed.
        --activeDownloadCount;
        if(activeDownloadCount <= 0)
        {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }//AudioCacheService.onDownloadFinished()
    
    /**
     * Get the file name from a full path
     */
    static String getFileNameFromPath(String toPath)
    {
        // Example: "a/b/c.mp3" gives "c.mp3", "C:\x\y.ogg" gives "y.ogg" because no '/' is found,
        // "name" stays "name", "dir/" gives "" and null gives "".
        String shortPath = "";
        int lastSlash = -1;

        if(toPath != null)
        {
            shortPath = toPath;
            // A backslash is only searched when no forward slash exists, so "a\b/c" gives "c".
            lastSlash = shortPath.lastIndexOf('/');
            if(lastSlash < 0)
                lastSlash = shortPath.lastIndexOf('\\');
            if(lastSlash >= 0)
            {
                shortPath = shortPath.substring(1 + lastSlash);
            }
        }
        return shortPath;
    }//AudioCacheService.getFileNameFromPath()

    /**
     * Add a pending download
     */
    private void addPendingDownload(String fromUri)
    {
        // ArraySet ignores duplicates, so adding a URI already pending changes nothing.
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }//AudioCacheService.addPendingDownload()

	/**
	 * Save the cache
	 */
	final void saveCache(String cacheFileName)
	{
		// Always saves the live cache, whatever name is passed, so a name other than
		// currentFileName stores the live content under that name.
		startSaving(cacheFileName, cache);
	}//AudioCacheService.saveCache()
	
	/**
	 * Set the progress of a download in the cache
	 * @param fromUri the source of the download
	 * @param progress the progress
	 */
	@Override
	public final void setProgress(String fromUri, int progress)
	{
		// The setters below forward to the live cache and do nothing once onDestroy has set it to
		// null.
		if(cache != null)
			cache.setProgress(fromUri, progress);
	}//AudioCacheService.setProgress()

    /**
     * Set the progress and status
     */
    @Override
	public final void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus downloadStatus)
    {
		if(cache != null)
			cache.setProgressAndStatus(fromUri, progress, downloadStatus);
    }//AudioCacheService.setProgressAndStatus()
	
	/**
	 * Set the status of a download in the cache
	 * @param fromUri the source of the download
	 * @param status the download status
	 */
	@Override
	public final void setStatus(String fromUri, CacheItem.CacheStatus status)
	{
		if(cache != null)
			cache.setStatus(fromUri, status);
	}//AudioCacheService.setStatus()

    /**
     * Broadcast a  change of download status
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status)
    {
        // status.name() is read without a check, so status must not be null.
        Intent intent = new Intent();
        intent.setAction("com.syvetro.hj.samiallah.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvetro.hj.samiallah.extra.STATUS",   status.name());
        intent.putExtra("com.syvetro.hj.samiallah.extra.FILE",     fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }//AudioCacheService.broadcastStatusChange()

    /**
     * Broadcast a completed download
     */
    final void broadcastDownloaded(
        String fromUri,
        String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.syvetro.hj.samiallah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvetro.hj.samiallah.extra.FROM_URI", fromUri);
        intent.putExtra("com.syvetro.hj.samiallah.extra.TO_PATH",  toPath);
        localBroadcastManager.sendBroadcast(intent);
    }//AudioCacheService.broadcastDownloaded()
	
	/**
	 * Switch between different cache files
	 */
	final void switchCache(String cacheFileName, boolean merge)
	{
		// With no map registered under the name, a fresh empty map becomes live and a load is
		// started, and the merge flag is not used; otherwise the registered map is reused.
		AudioCacheMap prevCache = getCache(cacheFileName);
		if(prevCache == null)
		{
			// The previous live map is replaced without merging here; the loader's LOADED result
			// later calls this method again with merge set.
			cache = new AudioCacheMap(defaultCacheSize(), 
			deleteCallback);
			cache.statusListener = statusCallback;
			putCache(cacheFileName, cache);
			startLoading(cacheFileName);
		}
		else
		{
			// The reused map takes this service's listeners since it becomes the live cache.
			prevCache.deleteListener = deleteCallback;
			prevCache.statusListener = statusCallback;
			// Merging only happens when asked, when a live map exists and when it is a different
			// object, so a map never merges into itself.
			if(merge && cache != null && prevCache != cache)
			{
				prevCache.merge(cache);
			}
			cache = prevCache;
		}
		// Set in both branches, so the loader receiver accepts a LOADED result for this name.
		currentFileName = cacheFileName;
	}//AudioCacheService.switchCache()

	/**
	 * Request a download
	 * @see #downloadWithoutOverwrite(String)
	 */
	@Override
	public final boolean download(
		String          fromUri,
		boolean         overwrite,
		boolean         autoplay,
        PendingIntent autoplayIntent
		
		)
	{
		// Returns true when a download was started or the file was already in cache, false when
		// nothing was done.
		boolean       downloadRequested = false;
        
        // A URI already pending returns true at once, so repeated requests do not start a second
        // download or raise the notification count.
        if(isPending(fromUri))
            return true;
        
		// A download starts when overwrite is requested, the item is not cached, or it is cached
		// but its file is missing on disk; with no connection available nothing is queued and
		// false is returned.
		if(cache != null && fromUri != null && fromUri.length() > 0)
		{
			/* Is the download already in cache? */
			if(overwrite || !cache.isCached(fromUri) || !new File(cache.getFilePath(fromUri)).exists())
			{
				/* Overwrite requested or the file isn't in cache */
				
				if(ConnectionUtils.isAvailable())
				{
					/* Show ongoing notification */
					showForegroundNotification(
						getDownloadNotificationBuilder()
							.setContentText("")
							.build());
					/* Update cache */
					cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
					// Creates the cache directory and any parents; an existing directory is left
					// as is.
					File audioSubDir = new File(cache.getCachePath());
					audioSubDir.mkdirs();
					/* Setup a file name for the download */
					String simpleDownloadName = cache.getSimpleDownloadName(fromUri);
					// The file name is stored before the path is read for TO_PATH, so getFilePath
					// returns the path built from this name.
					cache.setFileName(fromUri, simpleDownloadName);
					/* Start downloader */
					Intent downloadIntent   = new Intent(this, FileDownloader.class);
					downloadIntent.putExtra("com.syvetro.hj.samiallah.extra.FROM_URI",              fromUri);
					downloadIntent.putExtra("com.syvetro.hj.samiallah.extra.TO_PATH",               cache.getFilePath(fromUri));
					downloadIntent.putExtra("com.syvetro.hj.samiallah.extra.ACCEPT_HEADER",         "audio/*");
					downloadIntent.putExtra("com.syvetro.hj.samiallah.extra.AUTOPLAY",              autoplay);
					// Tags the download with the current cache file name; the receiver compares it
					// with currentFileName to decide whether the result goes to the live cache or
					// to the updater.
					downloadIntent.putExtra("com.syvetro.hj.samiallah.extra.AUDIO_CACHE_FILENAME",  currentFileName);
					downloadIntent.putExtra("com.syvetro.hj.samiallah.extra.TIMESTAMP",            System.currentTimeMillis());
                    if(autoplayIntent != null)
                        downloadIntent.putExtra("com.syvetro.hj.samiallah.extra.AUTOPLAY_INTENT",   autoplayIntent);
					// The overwrite argument only decides above whether to download; the
					// downloader is given false here.
					downloadIntent.putExtra("com.syvetro.hj.samiallah.extra.OVERWRITE",             false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
					downloadIntent.putStringArrayListExtra("com.syvetro.hj.samiallah.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
					// Started as a plain service; the foreground notification raised above belongs
					// to this service.
					this.startService(downloadIntent);
					// Recorded after the start, so isPending makes later calls for the same URI
					// return early until a result removes it.
					addPendingDownload(fromUri);
					downloadRequested = true;
				}
			}
			else
			{
				/* Download already in cache */
				cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
				// Status READY is set first, so STATUS_CHANGE goes out before ALREADY_IN_CACHE;
				// true is returned though no download was started.
				this.broadcastAlreadyInCache(fromUri, cache.getFilePath(fromUri));
				downloadRequested = true;
			}
		}
		return downloadRequested;
	}//AudioCacheService.download()
	
	/**
	 * Get the path within the cache dir
	 */
	@Override
	public final String getCachePath()
	{
		// Returns an empty string when there is no live cache.
		String cachePath = "";
		if(cache != null)
		{
			cachePath = cache.getCachePath();
		}
		return cachePath;
	}//AudioCacheService.getCachePath()

	/**
	 * Load a cache file
	 */
	final void startLoading(String cacheFileName)
	{
		// A load of the name already being loaded is refused until the loader reports back; a null
		// or empty name is ignored.
		if(cacheFileName != null && cacheFileName.length() > 0 &&
			!cacheFileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.syvetro.hj.samiallah.extra.FILENAME",    cacheFileName);
			loadingFileName = cacheFileName;
			this.startService(intent);
			// Starting the queued load here clears the queue so the saver receiver does not start
			// it a second time.
			if(cacheFileName.equals(pendingLoadFileName))
				pendingLoadFileName = "";
		}
	}//AudioCacheService.startLoading()

	/**
	 * Broadcast a cancelled cache operation
	 */
	final void broadcastCancelled(String cacheFileName)
	{
		// Sent for a cancelled save or load, carrying the cache file name.
		Intent intent = new Intent();
		intent.setAction("com.syvetro.hj.samiallah.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syvetro.hj.samiallah.extra.FILENAME", cacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}//AudioCacheService.broadcastCancelled()

	/**
	 * Broadcast a deleted download
	 */
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.syvetro.hj.samiallah.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syvetro.hj.samiallah.extra.FROM_URI", fromUri);
		intent.putExtra("com.syvetro.hj.samiallah.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}//AudioCacheService.broadcastDeleted()

	/**
	 * Set wether to retain a cache item
	 * @param fromUri     the source of the download
	 * @param keep         true to retain
	 */
	@Override
	public final void setRetained(String fromUri, boolean keep)
	{
		// Retaining an item is stored as its cached flag; nothing happens without a live cache.
		if(cache != null)
		{
			cache.setCached(fromUri, keep);
		}
	}//AudioCacheService.setRetained()

	/**
	 * Set the cached playback position of a tracked item
	 * @param fromUri     the source of the download
	 * @param position    the position in milliseconds
	 */
	final void setPlaybackPosition(String fromUri, int position)
	{
		// Only items already tracked get a position; untracked URIs are ignored, and no status
		// broadcast is sent.
		if(cache != null && cache.isTracked(fromUri))
		{
			cache.getItem(fromUri).position = position;
			// The position is written straight onto the item, so the change time is stamped here
			// for the next save to include it.
			updateLastChangeTime();
		}
	}//AudioCacheService.setPlaybackPosition()

	/**
	 * Broadcast a loaded cache
	 */
	final void broadcastLoaded(String cacheFileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.syvetro.hj.samiallah.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syvetro.hj.samiallah.extra.FILENAME", cacheFileName);
		localBroadcastManager.sendBroadcast(intent);
	}//AudioCacheService.broadcastLoaded()

	/**
	 * Broadcast an error
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.syvetro.hj.samiallah.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries an empty FILE extra, unlike broadcastErrorMessage, which names the source URI.
		intent.putExtra("com.syvetro.hj.samiallah.extra.FILE",  "");
		localBroadcastManager.sendBroadcast(intent);
	}//AudioCacheService.broadcastError()

    /**
	 * Broadcast an error with a message
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.syvetro.hj.samiallah.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvetro.hj.samiallah.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.syvetro.hj.samiallah.extra.FILE",  fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}//AudioCacheService.broadcastErrorMessage()

    /**
     * Check if a download is pending
     */
	final boolean isPending(String fromUri)
    {
        // False for a null URI or when nothing is pending.
        return pendingDownloads != null &&
            fromUri != null && pendingDownloads.contains(fromUri);
    }//AudioCacheService.isPending()
	
	/**
	 * Request a download but only if the file doesn't exist
	 * @see #download(String, boolean, boolean, PendingIntent)
	 */
	@Override
	public final boolean downloadWithoutOverwrite(String fromUri)
	{
		// Same as download with overwrite and autoplay off and no autoplay intent.
		return download(fromUri, false, false, null);
	}//AudioCacheService.downloadWithoutOverwrite()

	/**
	 * Delete a specific file
	 * @param fromUri the URI source of the file
	 */
	@Override
	public final boolean deleteCachedFile(String fromUri)
	{
		// Returns true whenever a connection is available and the item is cached, even when the
		// path is empty or the asynchronous deletion later fails.
		boolean         fileExisted = false;
		
		if(cache != null && fromUri != null && fromUri.length() > 0 )
		{
			if(ConnectionUtils.isAvailable() && cache.isCached(fromUri))
			{
				// Final so the deletion callback can report the path.
				final String path = cache.getFilePath(fromUri);
				if(path != null && path.length() > 0)
				{
					File          toFile = new File(path);
					if(toFile.exists())
					{
						/* Clean up old files */
                        FileDeleteTask.DeleteCallback deleteSuccessCallback = new FileDeleteTask.DeleteCallback()
                        {

                            @Override
                            public void onDeleted(boolean success)
                            {
                                // Runs after the task finishes; the item is marked not cached and
                                // READY only on success, otherwise an error naming the path is
                                // broadcast.
                                if(success)
                                {
                                    /* Mark as deleted */
                                    cache.setCached(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else
                                    broadcastErrorMessage(fromUri,
                                        getString(R.string.unable_to_delete_file, path));
                            }//AudioCacheService.deleteCachedFile.1.onDeleted()
                        };//AudioCacheService.deleteCachedFile.1
                        FileDeleteTask        deleteDownloadTask = new FileDeleteTask(
                            deleteSuccessCallback);
                        deleteDownloadTask.execute(path);
					} else
                    {
                        // When the file is already gone the item is marked at once, without a
                        // DELETED broadcast.
                        cache.setCached(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
				}
				fileExisted    = true;
			}
		}
		return fileExisted;
	}//AudioCacheService.deleteCachedFile()
	
	/**
	 * Request information about a specific file
	 * @param fromUri the URI to test
	 */
	@Override
	public final CacheItem getItem(String fromUri)
	{
		// CacheItem.empty() stands in when there is no live cache, so callers never get null from
		// this method.
		if(cache != null)
		{
			return cache.getItem(fromUri);
		}
		return CacheItem.empty();
	}//AudioCacheService.getItem()
	
	/**
	 * Wether a file is tracked by the cache or not
	 * @param fromUri the source of the download
	 */
	@Override
	public final boolean isTracked(String fromUri)
	{
		if(cache != null)
		{
			return cache.isTracked(fromUri);
		}
		return false;
	}//AudioCacheService.isTracked()
	
	/**
	 * Wether a file is in the cache or not
	 * @param fromUri the source of the download
	 */
	@Override
	public final boolean isCached(String fromUri)
	{
		if(cache != null)
		{
			return cache.isCached(fromUri);
		}
		return false;
	}//AudioCacheService.isCached()
	
	/**
	 * Get the file path in the cache
	 * @param fromUri the source of the download
	 */
	@Override
	public final String getFilePath(String fromUri)
	{
		if(cache != null)
		{
			return cache.getFilePath(fromUri);
		}
		return "";
	}//AudioCacheService.getFilePath()
	
	/**
	 * Get the filename in the cache
	 */
	@Override
	public final String getFileNameFor(String fromUri)
	{
		if(cache != null)
		{
			return cache.getFileName(fromUri);
		}
		return "";
	}//AudioCacheService.getFileNameFor()
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new LocalBinder wrapping this service.
		return new LocalBinder<>(this);
	}//AudioCacheService.onBind()

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}//AudioCacheService.onUnbind()

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}//AudioCacheService.onTaskRemoved()

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}//AudioCacheService.onLowMemory()

	@Override
	public void onCreate()
	{
		// The broadcast manager is fetched first because the callbacks and receivers set up below
		// use it.
		super.onCreate();

		/* Broadcast changes locally */
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        /* Set up notifications */
        notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE); 
        // Notification channels exist from Android O on; the channel id matches the one the
        // download notification builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                this.getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Hidden on the lock screen, no badge, lights or vibration, at low importance.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

		/* Create the cache if needed */
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache    = new AudioCacheMap(defaultCacheSize(), 
				deleteCallback);
		cache.statusListener = statusCallback;
		
		/* Catch progress of downloads */
		if(downloaderReceiver == null)
		{
			// Listens for the five downloader results handled by FileDownloaderReceiver.
			IntentFilter downloaderFilter  = new IntentFilter("com.syvetro.hj.samiallah.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.syvetro.hj.samiallah.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.syvetro.hj.samiallah.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.syvetro.hj.samiallah.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.syvetro.hj.samiallah.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver  = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		
		/* Catch file operations */
		if(saverReceiver == null)
		{
			IntentFilter saverFilter    = new IntentFilter("com.syvetro.hj.samiallah.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.syvetro.hj.samiallah.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.syvetro.hj.samiallah.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver       = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
			// A stale saving name from an earlier instance would block saves of that file, so it
			// is cleared when the receiver is registered.
			savingFileName = "";
		}
		
		if(loaderReceiver == null)
		{
			IntentFilter loaderFilter    = new IntentFilter("com.syvetro.hj.samiallah.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.syvetro.hj.samiallah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.syvetro.hj.samiallah.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.syvetro.hj.samiallah.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver       = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			// Cleared for the same reason as the saving name, so a load of any file can start.
			loadingFileName = "";
		}
		
		if(updaterReceiver == null)
		{
			// The updater reports back with its own SAVED, CANCELLED and ERROR actions.
			IntentFilter updaterFilter    = new IntentFilter("com.syvetro.hj.samiallah.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.syvetro.hj.samiallah.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.syvetro.hj.samiallah.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver       = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}//AudioCacheService.onCreate()

	@Override
	public void onDestroy()
	{
		// Receivers go first, so a save started by saveIfChanged below runs without this instance
		// hearing its result.
		if(downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		// Saves the live cache to currentFileName if it changed since the last confirmed save.
		saveIfChanged();
        
        if(cache != null)
        {
            // The map can stay registered in the static cacheMap after this instance is gone, so
            // its links back to this service are cut.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

		cache = null;

		super.onDestroy();
	}//AudioCacheService.onDestroy()

	/**
	 * Process commands
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The intent and its action are read without null checks, so every start must carry an
		// action; unknown actions fall through to the return.
		String        action = intent.getAction();
		
		// START and SET_ITEM do nothing beyond starting or keeping the service running.
		if(action.equals("com.syvetro.hj.samiallah.AudioCache.action.START"))
		{
		}
		else if( action.equals("com.syvetro.hj.samiallah.AudioCache.action.SAVE_CACHE"))
		{
			String cacheFileName = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FILENAME");
			// Without a file name the current file is used; if both are empty the save request is
			// ignored by startSaving.
			if((cacheFileName == null || cacheFileName.length() == 0) && 
				currentFileName != null && currentFileName.length() > 0)
			{
				cacheFileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.syvetro.hj.samiallah.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set the save runs only when a change is newer than the last
			// confirmed save.
			if(!onlyIfChanged || hasUnsavedChanges())
				saveCache(cacheFileName);
		}
		else if( action.equals("com.syvetro.hj.samiallah.AudioCache.action.LOAD_CACHE"))
		{
			String cacheFileName = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FILENAME");
			if((cacheFileName == null || cacheFileName.length() == 0) && 
				currentFileName != null && currentFileName.length() > 0)
			{
				cacheFileName = currentFileName;
			}
			// Without a file name the current file is reloaded; a load already running for that
			// name is not repeated.
			startLoading(cacheFileName);
		}
		else if( action.equals("com.syvetro.hj.samiallah.AudioCache.action.SET_ITEM"))
		{
		}
		else if( action.equals("com.syvetro.hj.samiallah.AudioCache.action.DOWNLOAD"))
		{
			String fromUri          = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FROM_URI");
			boolean overwrite       = intent.getBooleanExtra("com.syvetro.hj.samiallah.extra.OVERWRITE", false);
			boolean autoplay        = intent.getBooleanExtra("com.syvetro.hj.samiallah.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.syvetro.hj.samiallah.extra.AUTOPLAY_INTENT");

			// The returned flag is not used, so a refused download gives no feedback to the
			// sender.
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if( action.equals("com.syvetro.hj.samiallah.AudioCache.action.DELETE"))
		{
			String fromUri         = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FROM_URI");
			deleteCachedFile(fromUri);
		} 
		// START_NOT_STICKY means the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}//AudioCacheService.onStartCommand()

	/**
	 * Handles the five downloader results; each acts on the live cache only when the download
	 * belongs to the current cache file or its URI is tracked there.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String        action = intent.getAction();
			/* Get the cache file the download belongs to */
			String        downloaderCacheFileName = intent.getStringExtra("com.syvetro.hj.samiallah.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was tagged with the current cache file name; a missing
			// tag makes it false.
			boolean       isForCurrentCache = downloaderCacheFileName != null &&
				downloaderCacheFileName.equals(currentFileName);
			
			if("com.syvetro.hj.samiallah.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String   fromUri          = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FROM_URI");
				// The cache field is read without a null check, so these results assume the
				// service has not been destroyed.
				if(fromUri != null && fromUri.length() > 0 &&
					(isForCurrentCache || cache.isTracked(fromUri)))
				{
					String toPath          = intent.getStringExtra("com.syvetro.hj.samiallah.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					// Marking the URI pending here also makes download return early for it while
					// the transfer runs.
					addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    // Resent to app listeners as this service's own DOWNLOADING action with source
                    // URI and path.
                    downloadingIntent.setAction("com.syvetro.hj.samiallah.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.syvetro.hj.samiallah.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.syvetro.hj.samiallah.extra.TO_PATH",  toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
            
			if("com.syvetro.hj.samiallah.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// An empty or missing URI drops the result, and the return below skips the other
				// actions.
				String     fromUri = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(isForCurrentCache || cache.isTracked(fromUri))
					{
						String toPath          = intent.getStringExtra("com.syvetro.hj.samiallah.extra.TO_PATH");
						// Cached is set before status, so listeners told of DOWNLOADED already see
						// the item as cached.
						cache.setCached(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

						boolean       autoplay          = intent.getBooleanExtra("com.syvetro.hj.samiallah.extra.AUTOPLAY", false);
						/* Autoplay */
						if(autoplay)
						{
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.syvetro.hj.samiallah.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null)
                            {
                                try
                                {
                                    // A cancelled pending intent is ignored; the download is still
                                    // recorded.
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException cx)
                                {
                                }
                            }
                        }

                        /* Only downloads counted by this service finish the foreground notification */
                        boolean finished = isForCurrentCache || isPending(fromUri);
                        
                        /* Report a completed download */
                        removePendingDownload(fromUri);
                        // The pending entry is removed before the broadcast, so listeners reacting
                        // to DOWNLOADED may request the URI again.
                        broadcastDownloaded(fromUri, toPath);
                        // finished was computed before the removal above, since isPending is false
                        // afterwards.
                        if(finished)
                            onDownloadFinished();
                    }
                    /* Add to updater */
                    if(!isForCurrentCache)
                    {
                        // A download for another cache file goes to the updater, which records it
                        // in that file; this can also run after the branch above when the URI is
                        // tracked in the live cache.
                        String toPath          = intent.getStringExtra("com.syvetro.hj.samiallah.extra.TO_PATH");
                        startUpdaterService(downloaderCacheFileName, fromUri, toPath,
                            intent);
                    }
                }
                // Returning here keeps the later action checks from running for DOWNLOADED.
                return;
			}

			if("com.syvetro.hj.samiallah.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String        fromUri = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
					(isForCurrentCache || cache.isTracked(fromUri)))
				{
					// Both values default to zero when missing and are cast to int for the
					// notification progress bar.
					long          progressBytes = intent.getLongExtra("com.syvetro.hj.samiallah.extra.PROGRESS_BYTES", 0);
					long          contentLength = intent.getLongExtra("com.syvetro.hj.samiallah.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.syvetro.hj.samiallah.extra.TO_PATH");
                    // Shows only the last path segment, for example "song.mp3" from
                    // "/data/audio/song.mp3".
                    String fileName = toPath != null ? getFileNameFromPath(toPath) : "";

                    Notification notification = getDownloadNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)contentLength, (int)progressBytes, false)
                        .build();
                    // Uses the foreground notification id, so progress updates replace the
                    // notification shown by download.
                    notificationManager.notify(R.id.audio_download_notification,
                        notification);
				}
				return;
			}
			
			if("com.syvetro.hj.samiallah.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String        fromUri = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
					(isForCurrentCache || cache.isTracked(fromUri)))
				{
					// The item is marked CANCELLED; it leaves the count only if this service
					// counted it, judged as for the finished flag on DOWNLOADED.
					cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    /* Update the download count and save */
					if(isForCurrentCache || isPending(fromUri))
                    {
						removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
				}
				// A download requested before a cache switch is still counted here.
				else if(isPending(fromUri))
				{
					// Matching pending entries are removed here too, so the notification count
					// still reaches zero.
					removePendingDownload(fromUri);
					onDownloadFinished();
				}
				return;
			}

			if("com.syvetro.hj.samiallah.FileDownloader.broadcast.ERROR".equals(action))
			{
				String        fromUri = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
					(isForCurrentCache || cache.isTracked(fromUri)))
				{
					// With a message, the ERROR broadcast carries the message in the FILE extra;
					// without one, broadcastError sends an empty FILE.
					cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
					/* Report an error */
                    String errorMessage = intent.getStringExtra("com.syvetro.hj.samiallah.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.syvetro.hj.samiallah.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.syvetro.hj.samiallah.extra.FILE",  errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    /* Update the download count and save */
                    if(isForCurrentCache || isPending(fromUri))
                    {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
				}
				else if(isPending(fromUri))
				{
					removePendingDownload(fromUri);
					onDownloadFinished();
				}
			}
		}//AudioCacheService.FileDownloaderReceiver.onReceive()
	}//AudioCacheService.FileDownloaderReceiver
	
	/**
	 * Saver results are acted on only when their file name equals savingFileName; results for any
	 * other name are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String        action = intent.getAction();
			
			if("com.syvetro.hj.samiallah.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String        cacheFileName = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FILENAME");
				if(cacheFileName != null && cacheFileName.equals(savingFileName))
				{
                    // Marks changes up to the save's start time as saved; changes made while it
                    // ran stay unsaved.
                    updateLastSaveTime();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.syvetro.hj.samiallah.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.syvetro.hj.samiallah.extra.FILENAME", cacheFileName);
					localBroadcastManager.sendBroadcast(savedIntent);
					// Cleared so a new save of this name can start, then any queued load is
					// started.
					savingFileName = "";
					if(pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						startLoading(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}

			if("com.syvetro.hj.samiallah.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String        cacheFileName = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FILENAME");
				if(cacheFileName != null && cacheFileName.equals(savingFileName))
				{
					// A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
					// unsaved.
					broadcastCancelled(cacheFileName);
					savingFileName = "";
					if(pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						startLoading(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}

			if("com.syvetro.hj.samiallah.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String        cacheFileName = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FILENAME");
				if(cacheFileName != null && cacheFileName.equals(savingFileName))
				{
					// A failed save is reported through the generic error broadcast with an empty
					// FILE extra.
					broadcastError();
					savingFileName = "";
					if(pendingLoadFileName != null && pendingLoadFileName.length() > 0)
					{
						startLoading(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}//AudioCacheService.AudioCacheSaverReceiver.onReceive()
	}//AudioCacheService.AudioCacheSaverReceiver
	
	/**
	 * Loader results come in two kinds: a plain load that makes a file live, and a
	 * merge-and-delete load that folds another file into the live cache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String        action = intent.getAction();
			String        cacheFileName;
			boolean       mergeAndDelete;
			
			if("com.syvetro.hj.samiallah.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				cacheFileName = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FILENAME");
				if(cacheFileName != null && cacheFileName.length() > 0)
				{
					// With MERGE_AND_DELETE, loadingFileName is not compared or cleared;
					// mergeCache decides whether anything happens.
					mergeAndDelete = intent.getBooleanExtra("com.syvetro.hj.samiallah.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete)
					{
						// A change is stamped and LOADED sent only when the merge took place.
						if(mergeCache(cacheFileName))
                        {
                            updateLastChangeTime();
							broadcastLoaded(cacheFileName);
                        }
					} else
					{
						// A plain load is applied only if the file is still current; otherwise the
						// result is ignored and loadingFileName stays set.
						if(cacheFileName.equals(currentFileName))
						{
							// switchCache finds the map registered under this name and merges the
							// previous live map into it when they differ.
							switchCache(cacheFileName, true);
							if(cacheFileName.equals(pendingLoadFileName))
								pendingLoadFileName = "";
							// The loaded content counts as a change, so the next save writes the
							// merged result.
							updateLastChangeTime();
							broadcastLoaded(cacheFileName);
							loadingFileName = "";
						}
					}
				}
			}

			if("com.syvetro.hj.samiallah.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				cacheFileName = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FILENAME");
				// A cancelled load only matters for the name being loaded; its result clears
				// loadingFileName.
				if(cacheFileName != null && cacheFileName.equals(loadingFileName))
				{
					broadcastCancelled(cacheFileName);
					loadingFileName = "";
				}
			}

			if("com.syvetro.hj.samiallah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				cacheFileName = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FILENAME");
				mergeAndDelete = intent.getBooleanExtra("com.syvetro.hj.samiallah.extra.MERGE_AND_DELETE", false);
				if(mergeAndDelete)
				{
					// For a merge request a missing file is only marked not found, with no
					// broadcast and no change to loadingFileName.
					markNotFound(AudioCacheService.this, cacheFileName);
				} else
				{
					if(cacheFileName != null && cacheFileName.equals(loadingFileName))
					{
						// A missing file on a plain load is reported as a generic error.
						broadcastError();
						loadingFileName = "";
					}
				}
			}

			if("com.syvetro.hj.samiallah.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				cacheFileName = intent.getStringExtra("com.syvetro.hj.samiallah.extra.FILENAME");
				mergeAndDelete = intent.getBooleanExtra("com.syvetro.hj.samiallah.extra.MERGE_AND_DELETE", false);
				// Errors on merge-and-delete loads are dropped without a broadcast.
				if(!mergeAndDelete)
				{
					if(cacheFileName != null && cacheFileName.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}//AudioCacheService.AudioCacheLoaderReceiver.onReceive()
	}//AudioCacheService.AudioCacheLoaderReceiver
	
	/**
	 * Updater results are keyed by the KEY extra, the source URI that startUpdaterService sent.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String        action = intent.getAction();

			if("com.syvetro.hj.samiallah.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String        fromUri = intent.getStringExtra("com.syvetro.hj.samiallah.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) // Saved file with URI fromUri
				{
					String toPath = intent.getStringExtra("com.syvetro.hj.samiallah.extra.PATH");
					/* Launch autoplay pending intent */
					boolean autoplay = intent.getBooleanExtra("com.syvetro.hj.samiallah.extra.AUTOPLAY", false);
					// AUTOPLAY and AUTOPLAY_INTENT arrive from the downloader extras copied into
					// the updater request.
					if(autoplay)
					{
						PendingIntent autoplayIntent = intent.
                            getParcelableExtra("com.syvetro.hj.samiallah.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							} catch(PendingIntent.CanceledException cx)
							{
							}
						}
					}
                    // Only a pending URI ends a counted download; DOWNLOADED is broadcast in both
                    // branches.
                    if(isPending(fromUri))
                    {
                        /* Report a completed download and update the download count */
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    } else
                    {
                        /* Always report a completed download*/
                        broadcastDownloaded(fromUri, toPath);
                    }
				}
			}

			if("com.syvetro.hj.samiallah.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String        fromUri = intent.getStringExtra("com.syvetro.hj.samiallah.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) // Cancelled write with URI fromUri
				{
					// A cancelled update only ends the count for a pending URI; no broadcast is
					// sent.
					if(isPending(fromUri))
                    {
						removePendingDownload(fromUri);
						onDownloadFinished();
					}
				}
		    }

			if("com.syvetro.hj.samiallah.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String        fromUri = intent.getStringExtra("com.syvetro.hj.samiallah.extra.KEY");
				if(fromUri != null && fromUri.length() > 0) // Error in write with URI fromUri
				{
					// A failed update ends the count like a cancelled one, without an error
					// broadcast.
					if(isPending(fromUri))
                    {
						removePendingDownload(fromUri);
						onDownloadFinished();
					}
				}
			}
		}//AudioCacheService.AudioCacheUpdaterReceiver.onReceive()
	}//AudioCacheService.AudioCacheUpdaterReceiver
}//AudioCacheService
