/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request first records a PlaylistStatus both
 * in a field and in private SharedPreferences, so the static helpers can query progress without a
 * service instance. A loaded or expanded playlist becomes the static currentPlaylist, which later
 * expand and save requests read, so a successful load has to come before either of those can do
 * anything. A cancel request arrives through onStartCommand, sets volatile flags that the worker
 * checks after its long steps, and stops the service.
 */
package com.syvetro.hj.samiallah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.syvetro.hj.samiallah.Playlist.PlaylistExpander;
import com.syvetro.hj.samiallah.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621236_PlaylistManager extends IntentService {
    /**
     * Replaced on every load and save, and read from another thread by onDestroy and
     * onStartCommand, hence volatile.
     */
    private volatile PlaylistLoader playlistLoader;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status =  PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance between requests; set by a successful load or
     * expand, or from outside through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request; once true in an instance, later loads there report
     * CANCELLED_LOADING and later expands report CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, and every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns the staleness check in loadPlaylist off. Without the extra, the load
     * falls back to DateUtils.DAY_IN_MILLIS (24 h).
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                context, Audio621236_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs){
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        try {
            // Taken before the load, so the age is measured from the start of the request.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A playlist is built only when the loader reports neither isDone nor ERROR; otherwise
            // the status stays as the caller left it (LOADING) and null is returned.
            if (!(playlistLoader.isDone() || (playlistLoader.status == PlaylistLoader.LoaderStatus.ERROR))){
                long age = now - playlistLoader.loadedAt;
                // With the default max age of 86,400,000 ms and a loadedAt two days back, age is
                // 172,800,000, so the result is STALE; a loadedAt later than now also counts as
                // stale.
                if ((maxAgeMilliSecs > 0L) && ((age < 0L) || (age > maxAgeMilliSecs))){
                    setStatus(PlaylistStatus.STALE);
                }else{
                    playlist = new Playlist(playlistLoader,this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent checks for
                    // cancellation and publishes currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus getStoredStatus(ContextWrapper wrapper){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must be the same file name that storeStatus writes to, or readers would never see the
        // stored status.
        SharedPreferences prefs = wrapper.getSharedPreferences("com.syvetro.hj.samiallah.Audio621236.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)){
            String name = prefs.getString(PREF_STATUS,PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }
    public static String getPackagePrefix(){
        return "com.syvetro.hj.samiallah.Audio621236.PlaylistManager.";
    }
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }
    private void savePlaylist(Playlist playlist, String filename){
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING.
        if ((playlist!= null) && (filename != null) && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // While status is SAVING, onDestroy leaves this loader alone, so a shutdown does not
            // mark the save as cancelled.
            playlistLoader = new PlaylistLoader(playlist);
            try {
                playlistLoader.save(this,filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both when the guard fails and after an IOException, because the success path
        // returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        // commit writes synchronously, which is acceptable here because callers run on the worker
        // thread.
        storeStatus(PREF_STATUS,newStatus);
    }

    private void broadcastPlaylistSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus s){
        SharedPreferences prefs = getSharedPreferences("com.syvetro.hj.samiallah.Audio621236.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null){
                edit.putString(key,s.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so setStatus has to be called before this method for
        // the broadcast to carry the right reason.
        intent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Extra keys use a different prefix from the action strings, so receivers should use these
     * constants instead of building keys themselves.
     */
    public static final String EXTRA_FILENAME = "com.syvetro.hj.samiallah.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.syvetro.hj.samiallah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syvetro.hj.samiallah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.syvetro.hj.samiallah.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.syvetro.hj.samiallah.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syvetro.hj.samiallah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.syvetro.hj.samiallah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.syvetro.hj.samiallah.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.syvetro.hj.samiallah.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * getPackagePrefix returns a literal, so it works in these static initializers no matter where
     * the method is declared.
     */
    public static final String ACTION_LOAD_PLAYLIST = getPackagePrefix() + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = getPackagePrefix() + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = getPackagePrefix() + "action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST_OP = getPackagePrefix() + "action.CANCEL";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    /**
     * Key inside the preferences file named in getStoredStatus and storeStatus.
     */
    public static final String PREF_STATUS = "STATUS";

    public Audio621236_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio621236_PlaylistManager");
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they work from any component with a context and
     * report the last stored value even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper wrapper){
        return getStoredStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus status = getStoredStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus stored = getStoredStatus(wrapper);
        return (stored == PlaylistStatus.SAVING) || (stored == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running; otherwise a pending or running load is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING){
            if ((playlistLoader != null)
                    && ((playlistLoader.status == PlaylistLoader.LoaderStatus.PENDING)
                    || (playlistLoader.status == PlaylistLoader.LoaderStatus.RUNNING))) {
                playlistLoader.status = PlaylistLoader.LoaderStatus.CANCELLED;
            }
        }
        if (playlistExpander != null){
            if ((playlistExpander.status == PlaylistExpander.BuilderStatus.PENDING)
                    ||(playlistExpander.status == PlaylistExpander.BuilderStatus.RUNNING)
                    ){
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here on its worker thread, one at a time and in the order
        // they arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // DAY_IN_MILLIS applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || "".equals(filename))  {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    Playlist playlist = loadPlaylist(filename,maxAge);
                    // A cancel flag, a loader that reports isDone, or an expander left done by an
                    // earlier expand in this instance all turn the result into CANCELLED_LOADING,
                    // even if a playlist was built.
                    if (cancelled
                            ||(((playlistLoader!=null) && (playlistLoader.isDone()))
                            ||(playlistExpander != null) && (playlistExpander.isDone()))){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent newPlaylistLoadedIntent = new Intent();
                        newPlaylistLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        newPlaylistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        newPlaylistLoadedIntent.putExtra(EXTRA_FILENAME,filename);
                        newPlaylistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.playlistId);
                        broadcastManager.sendBroadcast(newPlaylistLoadedIntent);
                    } else {
                        Intent newPlaylistNotLoadedIntent = new Intent();
                        newPlaylistNotLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        newPlaylistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader reported ERROR without throwing.
                        newPlaylistNotLoadedIntent.putExtra(EXTRA_STATUS,status.name());
                        newPlaylistNotLoadedIntent.putExtra(EXTRA_FILENAME,filename);
                        broadcastManager.sendBroadcast(newPlaylistNotLoadedIntent);
                    }
                }
            }else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null){
                    final String playlistId = playlist.playlistId;
                    // Each ID has to name a string array, because the defaults of 0 are passed
                    // straight to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test ("".equals(null) is false), so save can be
                    // true, and savePlaylist then ends in ERROR_SAVING.
                    boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    Playlist expandedPlaylist = null;
                    // Checked once, before any resources are read or the expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(playlist.playlistId,playlist.title);
                            String[] sources = resources.getStringArray(filesResId);
                            String[] titleSources = resources.getStringArray(titlesResId);
                            String[] descriptionSources = resources.getStringArray(descriptionsResId);
                            String[] trackTypeSources = resources.getStringArray(trackTypesResId);
                            // The expander starts from the current playlist's tracks, and the
                            // resource arrays are then applied through setSources before build.
                            playlistExpander.files = playlist.files;
                            playlistExpander.descriptions = playlist.descriptions;
                            playlistExpander.types = playlist.types;
                            playlistExpander.titles = playlist.titles;
                            expandedPlaylist = playlistExpander.setSources(sources,titleSources, descriptionSources, trackTypeSources).build();
                        }
                    }
                    // An expander that reports isDone after build counts as cancelled;
                    // playlistExpander stays null only when getResources returned null, which
                    // leads to ERROR_EXPANDING.
                    if ((playlistExpander == null) || !playlistExpander.isDone()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            Intent newPlaylistExpandedIntent = new Intent();
                            newPlaylistExpandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            newPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast and before the optional save, so both
                            // see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            newPlaylistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(newPlaylistExpandedIntent);
                            if (save){
                                // Runs after the expanded broadcast has gone out, and its SAVING
                                // then SAVED or ERROR_SAVING status overwrites EXPANDED.
                                savePlaylist(expandedPlaylist,filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,playlist.playlistId);
                        }
                    }else{
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);

                    }
                }else {
                    // No playlist has been loaded or set yet, so there is nothing to expand and no
                    // ID to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            }else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is in currentPlaylist; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(),intent.getStringExtra(EXTRA_FILENAME));
            }else if (ACTION_CANCEL_PLAYLIST_OP.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while a worker request is still running.
        if (intent != null){
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST_OP.equals(action)){
                cancelled = true;
                if (playlistLoader != null){
                    playlistLoader.status = PlaylistLoader.LoaderStatus.CANCELLED;
                }
                if (playlistExpander != null){
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, and onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
