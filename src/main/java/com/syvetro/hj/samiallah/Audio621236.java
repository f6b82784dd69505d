package com.syvetro.hj.samiallah;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the player button clicks and both PlaylistAdapter callbacks, so the adapter reports
 * taps on rows and builds each row's context menu through this activity.
 */
public class Audio621236 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Shared by every instance of the activity; isParentReachable asks it, with the "material"
     * key, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * The string resource of the app's name. -1 means unresolved; onCreate fills it in from
     * AppUtils.
     */
    int appNameId = -1;
    /**
     * Toolbar swatch colour received in onToolbarSwatchReady and used as the background of the
     * music controls bar.
     */
    private int swatchColor;
    /**
     * Set-as-sound action waiting for a permission: the request code (1 ringtone, 2 notification,
     * 3 alarm) and the track position, with -1 in both meaning nothing is pending. Both fields
     * survive the trip to the system write-settings screen and the runtime permission prompt, and
     * are reset to -1 once the action runs or the user declines.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * cacheBinding is set before bindService and cacheBound once the connection arrives; onStop
     * unbinds when either is set, so a bind that has not connected yet is released too.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved across recreation. Several places compare it with the no_track string to decide
     * whether a title is a real track name or only the placeholder.
     */
    private String statusText;
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused for every later message.
     */
    private Toast toast = null;
    /**
     * Both tints start at a fixed default and are replaced by applyThemeColors; activeTint colours
     * the playback controls and texts, inactiveTint the shuffle and repeat indicators when their
     * mode is off.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * Same pairing as the cache flags: serviceBinding is set when a bind starts (onStart or
     * playTrackAt), serviceBound when onServiceConnected runs, and onStop unbinds when either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification, alarm and share entries in the track context menu and their
     * handlers; shareActionEnabled controls the share item in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink run gives the elapsed-time view; flipped after each run.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service acts on
     * it and resets it to -1, so the request is used at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; saved and restored so the
     * dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Root of the inflated track info layout, created in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved across recreation and applied after the dialog
     * lays out.
     */
    int trackInfoScrollY;
    /**
     * Strings shown by the track info dialog, filled by fillTrackInfo and saved in the instance
     * state; an empty or null string hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; saved as a
     * parcelable so a recreated activity can start the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URI whose last metadata query gave nothing, so the next info request for it skips the
     * network. It is written from the fetch task's callback, and the field is volatile so every
     * thread reads the latest value.
     */
    volatile String lastBadUrl;
    /**
     * Whether the list comes through the playlist manager (Playlist.isExpandable) rather than
     * being built inline in onCreate; it decides the load path, the refresh menu item and saving
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Read by onServiceConnected and refreshPlaylistView to play track 0 when no explicit track
     * was requested, and cleared after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until the options menu is created or when the menu drops it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * show it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable lists.
     */
    private boolean needRefreshAction;

    /**
     * The activity's own list. After onServiceConnected or a playlist broadcast it can be the very
     * same object the service holds, so changes to its index or modes then reach the service too.
     */
    private Playlist playlist;
    private AudioCacheControl cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Connection to the playback service. On connect it syncs the playlist between activity and
     * service, performs any pending auto play and refreshes the shuffle and repeat icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder exposes the service through serviceReference; the result is null-checked
            // below before any use.
            LocalBinder binder = (LocalBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Draws the player bar from the service state before the playlist sync below, so a
            // service already playing this list shows its position at once.
            refreshPlaybackUi();
            if (audioService != null) {
                // A paused track of this very list makes the elapsed time blink, matching the
                // Paused broadcast handling.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }
            // If the service holds a non-empty list that isSameAs this one, the activity adopts
            // the service's object so both share one current index and shuffle order. If the
            // service has no list, or an empty one, it is given this activity's list. A different
            // non-empty list in the service is left alone. Both sync paths clear resumePosition
            // and turn off the service's auto play.
            if (playlist != null && audioService != null) {
                Playlist currentList = audioService.getPlaylist();
                if (currentList != null && currentList.size() != 0) {
                    if (playlist.isSameAs(currentList)) {
                        playlist = currentList;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted object so the rows show the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentList);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack wins over autoPlayFirst; both are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Icons come from the stored preferences, which take priority over the playlist's own
            // modes.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it points the service at the shared cache file,
     * requests a one-time merge of this activity's older cache file, and starts a CacheSyncTask to
     * reconcile the list with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            LocalBinder binder = (LocalBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // Switch the service over to this activity's cache file, saving the previous one first.
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // The second argument to switchCache is true only when the service has a cache but
                // no current file name; a named cache under another file is saved before switching
                // away from it.
                if (cacheService.cache != null) {
                    if (!cacheFilename.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.switchCache(cacheFilename, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFileName);
                            cacheService.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.switchCache(cacheFilename, false);
                }
            }
            // Merge an older per-activity cache file into the shared one.
            // The merge is requested only once per file, as tracked by isNotFound, and never
            // for the file the service currently has open. AudioCacheLoader is asked to delete the
            // file after merging.
            String mergeFilename = "Audio621236_cache.dat";
            if (mergeFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, mergeFilename)
                    && !mergeFilename.equals(cacheService.currentFileName)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.syvetro.hj.samiallah.extra.FILENAME", mergeFilename);
                intent.putExtra("com.syvetro.hj.samiallah.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // A fresh sync task is started on every connection. It reads playlist, cacheService
            // and audioService from the activity, so activity is set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621236.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself is kept, so code that checks it for null can still reach the
            // last service object after a disconnect.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Toggles the elapsed-time view each time BlinkController runs it. Since blinkOn starts false,
     * the first run after startBlink hides the view and the next shows it.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays: each run copies the position to the seek bar
     * and the time label, and reposts itself only if isPlaying is still true, so a pause or stop
     * ends the loop. A position of -1 shows 0:00. The run returns at once without a service and
     * does nothing without a seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * True only when the service is bound and holds a list for which isSameAs is true; most
     * playback UI is disabled or left untouched otherwise, so broadcasts about another list do not
     * disturb this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The view is looked up lazily and cached; onStop and playTrackAt clear the cache so it is
     * looked up again after the layout may have changed.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle; when the layout has no such view the text is simply
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Stops the blinking and leaves the time visible. It does nothing until the time view has been
     * looked up, since there is nothing to make visible yet.
     */
    private void resetBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the blink runnable only when it is not already running, so repeated Paused events do
     * not stack several blink loops.
     */
    private void startBlink() {
        if (blinkTask != null) {
            if (!blinkTask.running) {
                blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.intervalMillis);
                blinkTask.running = true;
            }
        }
    }

    /**
     * Used on a Stopped broadcast; it looks the seek bar up again because onStop may have cleared
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Rebuilds the player bar from the service state. The seek bar is always looked up again,
     * since onStop clears the reference. When the service plays this list and its track is
     * prepared, the bar gets the duration as its maximum and the current position, both time
     * labels and the title are filled, and polling restarts if the track plays. For any other case
     * the bar is disabled and reset, both labels read 0:00, the no-track title shows and the rows
     * are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is shown
                    // yet or the title is the no-track placeholder, so an error message or a title
                    // already set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    // A duration of -1 leaves the total time at 0:00.
                    text = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while this list plays in the service; the
                // label follows the thumb either way. The listener is replaced on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null) return;
                        if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // Passing the service's isPlaying lets updatePlayPauseButtons choose play or pause
                // for this list.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // Rows are redrawn so none of them keeps showing a playing or paused state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this list, so a playing track of another list still leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;
        if (isPlaying && isPlayingCurrentPlaylist()) showPause = true;
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last stream that gave no metadata; a null URI
     * counts as unchanged, so it is never queried.
     */
    private boolean isUrlChanged(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Builds the dialog strings from the item and any fetched stream metadata. With metadata the
     * title gets the stream's song title after a blank line, so item "Radio" and song "Song A"
     * give "Radio", two line breaks, "Song A"; an empty song title leaves just "Radio". The status
     * block then has five lines: online or offline, current and unique listeners, peak, maximum
     * and bitrate. Without metadata only the item title is used and the status block is empty.
     * Artist, album and year always end up empty here, so onPrepareDialog hides those sections,
     * and the description comes straight from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastText;
        if (info != null && info != TrackInfo.empty()) {
            final String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title +
                    newline + newline + info.getSongTitle() : item.title;
            shoutcastText = getString(info.streamStatus != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newline + getString(
                    R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    newline + getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    newline + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from a fetch callback. It clears the fetch state at once, then posts to the handler
     * so the dialog swap happens on its thread: the progress dialog (id 3) is removed, the strings
     * are filled and the info dialog (id 2) is shown from the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the playing track
     * selected. The callers assign playlist = newPlaylist first, so the field-by-field check
     * compares the service's list with the new list, and the same object counts as unchanged
     * without any checks. When the lists differ but isSameAs still matches, the current index is
     * carried across; when isSameAs fails the method returns early and the service keeps its list.
     * With no list in the service the new list is simply handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepareComparison();
                boolean same = true;
                if (playlist != serviceList) {
                    if (playlist != null) {
                        if (!EqualsUtils.areEqual(serviceList.title, playlist.title)
                                || !EqualsUtils.areEqual(serviceList.playlistId, playlist.playlistId)
                                || !EqualsUtils.areEqual(serviceList.source, playlist.source)
                                || !EqualsUtils.areEqual(serviceList.folder, playlist.folder)
                                || !EqualsUtils.areEqual(serviceList.shuffleMode, playlist.shuffleMode)
                                || !EqualsUtils.areEqual(serviceList.expansionMode, playlist.expansionMode)
                                || !EqualsUtils.areEqual(serviceList.repeatMode, playlist.repeatMode)
                                || !EqualsUtils.areEqual(serviceList.lastModified, playlist.lastModified)
                                || !EqualsUtils.areEqual(serviceList.items, playlist.items)
                                || !EqualsUtils.areEqual(serviceList.shuffleOrder, playlist.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track that is playing selected in the new playlist.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is -1 or out of range for the new list leaves its current
                    // index as built.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list whenever the service
                // had a list, whether or not the contents changed.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no list yet, so the new list always ends up in the
            // service.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Shows a spinner in place of the refresh item. Before the options menu exists there is no
     * item, so the request is stored in startProgressWhenReady and onCreateOptionsMenu shows it
     * later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.menu_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any stored request, so a later onCreateOptionsMenu does not bring the spinner
     * back.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) MenuItemCompat.setActionView(refreshItem, null);
        startProgressWhenReady = false;
    }

    /**
     * The stored preference wins. Because the preference read falls back to SEQUENTIAL,
     * loadStoredPlaylistMode returns null only when getPlayerPrefs returns null, and only then do
     * the playlist's mode, the service's mode or SEQUENTIAL apply, in that order.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = loadStoredPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string names no ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadStoredPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * Same order as getPlaylistMode: stored preference, then playlist, then service, then OFF;
     * only a null preferences object gets past the first step.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadStoredRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null){
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string names no RepeatMode constant.
     */
    private Playlist.RepeatMode loadStoredRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * The shuffle and repeat modes live in this file.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.syvetro.hj.samiallah.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be a separate
     * object. When shuffling, the activity list is shuffled first; the service list then takes a
     * copy of that shuffle order if the sizes agree or the service list is empty, so both play in
     * the same order, and otherwise it shuffles on its own. For example, an order of 10 entries is
     * copied onto a service list of 10 items but not onto one of 12, which gets its own shuffle.
     * The mode is then shown on the icon, stored, and announced when msg is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist serviceList = null;
        if (audioService != null) serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (serviceList.items == null ||
                            serviceList.items.size() == 0 ||
                            playlist.shuffleOrder.size() == serviceList.items.size()) {
                        serviceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copied = true;
                    }
                }
                if (!copied) serviceList.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call already sees the
                // new value.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Sets the mode on the service, then on the activity's list, updates the icon and stores it
     * under REPEAT_MODE; a null or empty msg shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * The toast is created once with empty text and reused; each call sets new text and shows it
     * again. Null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel both go to listener, which tells them apart by the button argument; back
     * presses and outside taps go to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A swatch colour of -1 leaves the controls' background as it is. bodyColor is passed on
     * unchanged, and -1 there makes applyThemeColors derive the tint from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControlsView = findViewById(R.id.music_controls);
            if (musicControlsView != null)
                musicControlsView.setBackgroundColor(this.swatchColor);
        }
        applyThemeColors(bodyColor);
    }

    /**
     * The active tint is bodyColor, or for -1 the foreground colour of the toolbar theme, left at
     * its previous value when the theme attribute is missing. The inactive tint starts equal to it
     * and is dimmed through getInactiveColor when the theme is found. Play, pause, previous, next
     * and the three texts take the active tint; the shuffle and repeat indicators take the
     * inactive one until their update methods recolour them.
     */
    private void applyThemeColors(int bodyColor) {
        if (bodyColor == -1) {
            int themeType = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (themeType != 0) {
                this.activeTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemeColor(this, themeType));
            }
        } else {
            this.activeTint = bodyColor;
        }
        this.inactiveTint = this.activeTint;
        int themeType = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeType != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeType), this.activeTint);
        }
        ImageView image = findViewById(R.id.play);
        if (image != null) image.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.pause);
        if (image != null) image.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        TextView text = findViewById(R.id.track_title);
        if (text != null) text.setTextColor(this.activeTint);
        text = findViewById(R.id.time_current);
        if (text != null) text.setTextColor(this.activeTint);
        image = findViewById(R.id.prev);
        if (image != null) image.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.next);
        if (image != null) image.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) image.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        image = findViewById(R.id.indicator_repeat);
        if (image != null) image.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        text = findViewById(R.id.time_total);
        if (text != null) text.setTextColor(this.activeTint);
    }

    /**
     * Reads the list position written by saveListState from the activity's own preferences; 0 when
     * none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int top = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(top);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when no row is fully visible, plus the playlist's
     * playback state and current index. Nothing is written before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its list, then restores the scroll
     * position. With both list and service present, an AutoPlayTrack request is played only when
     * the service is stopped, or paused on a different list, so a track the user is hearing is not
     * cut off; the request is consumed either way. autoPlayFirst follows the same rule with track
     * 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    // Without any auto-play request there is nothing more to do, and autoPlayFirst
                    // stays as it is.
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Selects the position in the activity's list, then, if the adapter has an item there and the
     * service is known, hands the list to the service and sends its play action with TRACK_INDEX.
     * When the connection is not bound, the same intent is used to bind and onServiceConnected
     * refreshes the bar; otherwise the bar is refreshed at once. A position the adapter has no
     * item for only changes the selection.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syvetro.hj.samiallah.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces the title view to be looked up again on the next title update.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621236_activity_title);
        // The layout holds a ViewStub under this id; NO_ID keeps the inflated root's own id, and
        // the stub is hidden if inflation yields nothing.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null)
                musicControlsStub.setVisibility(View.GONE);
        }
        // Each control is optional; a layout without one of them just leaves it unwired.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imgButton = findViewById(R.id.prev);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = findViewById(R.id.next);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = findViewById(R.id.indicator_repeat);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is used without a null check; a fixed
        // size avoids relayout on item changes.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 means unresolved.
        if (appNameId == -1) {
            appNameId = AppUtils.getAppNameId(this);
        }
        boolean stoppedBeforeRotate = false;
        // Restores what onSaveInstanceState stored. stoppedBeforeRotate becomes true when the info
        // dialog was showing or a fetch was pending, and then the playlist load below is asked for
        // a max age of 0.
        if (savedInstanceState != null) {
            stoppedBeforeRotate = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = stoppedBeforeRotate;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) stoppedBeforeRotate = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;
        // While the manager is saving or expanding, no new load starts here; the activity waits
        // for the manager's broadcast and, if it is expanding, shows the spinner.
        if (!Audio621236_PlaylistManager.isSavingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 0;
                // A saved list stays fresh for a day. When track info was showing or being fetched
                // before recreation, 0 is passed instead.
                if (!showingTrackInfo && !stoppedBeforeRotate) maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Inline path for lists that do not go through the manager. The four resource
                // arrays are parallel: entry i of each describes track i, so three files with
                // three titles, descriptions and types give three items. If any array is missing
                // or the lengths differ, no items are added at all. An unknown type name makes
                // AudioItem.ItemType.valueOf throw.
                String[] trackFiles = null;
                String[] trackTitles = null;
                String[] trackDescriptions = null;
                String[] trackTypes = null;

                Playlist.PlaylistBuilder listBuilder =
                        new Playlist.PlaylistBuilder(this);
                listBuilder.playlistPath = "Audio621236/playlist_1068840_873070_621236";
                listBuilder.status = Playlist.PlaylistBuilder.BuilderStatus.RUNNING;

                Resources resources = getResources();

                trackFiles = resources.getStringArray(R.array.Audio621236_track_files);
                trackTitles = resources.getStringArray(R.array.Audio621236_track_titles);
                trackDescriptions = resources.getStringArray(R.array.Audio621236_track_descriptions);
                trackTypes = resources.getStringArray(R.array.Audio621236_track_types);

                listBuilder.items = null;
                listBuilder.status = Playlist.PlaylistBuilder.BuilderStatus.RUNNING;

                boolean cancelled = false;
                if (trackFiles != null && trackTitles != null && trackDescriptions != null &&
                        trackTypes != null && trackFiles.length == trackTitles.length &&
                        trackFiles.length == trackDescriptions.length &&
                        trackFiles.length == trackTypes.length) {
                    listBuilder.items = new ArrayList<>(trackFiles.length);
                    for (int i = 0, n = trackFiles.length; i < n; i++) {
                        // A CANCELLED status stops adding items and also leaves the list without a
                        // timestamp and without DONE status.
                        if (listBuilder.status == Playlist.PlaylistBuilder.BuilderStatus.CANCELLED) {
                            cancelled = true;
                            break;
                        }
                        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                        builder.file = trackFiles[i];
                        builder.title = trackTitles[i];
                        builder.description = trackDescriptions[i];
                        builder.type = AudioItem.ItemType.valueOf(trackTypes[i]);
                        AudioItem item = builder.build();
                        listBuilder.items.add(item);
                    }
                }

                if (!cancelled) {
                    listBuilder.timestamp = System.currentTimeMillis();
                    listBuilder.status = Playlist.PlaylistBuilder.BuilderStatus.DONE;
                }

                // Modes come from the stored preferences, so a rebuilt list keeps the user's
                // shuffle and repeat choices.
                listBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                listBuilder.shuffleMode = getPlaylistMode();
                listBuilder.repeatMode = getRepeatMode();
                listBuilder.ownerClassName = getClass().getName();
                playlist = listBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Expandability and the refresh item are recomputed only on a fresh start; after
            // recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio621236_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // Initial tints from the theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    /**
     * On return from the stopped state an expandable list is refreshed according to the manager's
     * stored status: an EXPANDED list is expanded again and a SAVED one is reloaded if less than a
     * day old. Other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio621236_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Loads the content ad into the same layout slot used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise no offset is
     * written and onCreate restores 0. pendingItem is written only when a fetch is pending, so its
     * absence on restore means none was.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Flag cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause so a later restoreListScroll can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Binding and receiver registration are guarded by the flags and null checks, so a repeated
     * onStart does not bind or register twice; onStop undoes each one. The playback service is
     * bound with its START action and player type 0. refreshPlaybackUi runs at once with whatever
     * service is known, and runs again when the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.syvetro.hj.samiallah.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.syvetro.hj.samiallah.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.syvetro.hj.samiallah.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.syvetro.hj.samiallah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.syvetro.hj.samiallah.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.syvetro.hj.samiallah.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.syvetro.hj.samiallah.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.syvetro.hj.samiallah.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.syvetro.hj.samiallah.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter listFilter = new IntentFilter("com.syvetro.hj.samiallah.Audio621236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listFilter.addAction("com.syvetro.hj.samiallah.Audio621236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listFilter.addAction("com.syvetro.hj.samiallah.Audio621236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listFilter.addAction("com.syvetro.hj.samiallah.Audio621236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listFilter.addAction("com.syvetro.hj.samiallah.Audio621236.PlaylistManager.broadcast.ERROR");
            listFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, listFilter);
        }
        refreshPlaybackUi();
    }

    /**
     * An expandable list is saved unless the manager is still loading or expanding it. The sync
     * task is cancelled, both services are unbound, all three receivers are unregistered and the
     * cached title and seek bar views are cleared so the next start looks them up again.
     * audioService itself stays set until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio621236_PlaylistManager.isLoadingOrExpanding(this)) savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels a running info fetch so its callback does not act on this instance after it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Backing out of the progress dialog cancels the fetch, forgets the item and removes dialog 3,
     * so no info dialog follows.
     */
    private class ProgressDialogCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingItem = null;
                removeDialog(3);
            }
        }
    }

    /**
     * Dialog 2 shows track info from a layout kept in trackInfoView, so onPrepareDialog and
     * onSaveInstanceState can reach its views; closing it by OK or by cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown while info is fetched.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(
                        R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                        new ProgressDialogCancelListener());
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * For dialog 2 each section (artist, album, year, stream status, description) shows its
     * heading, divider and text only when its string is non-empty, and is hidden otherwise. For
     * dialog 3 it starts the fetch for pendingItem: live items use a remote task unless their URI
     * last gave nothing, assets a local task on an asset file descriptor, and other items a stream
     * task. With no pending item the dialog is removed at once.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleView = trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        String title = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title string instead of a
                        // blank heading.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        trackInfoTitleView.setText(title);
                    }
                    View lineView;
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoTextView = trackInfoView.findViewById(R.id.artist_text);
                    boolean hidden = true;
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        hidden = false;
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (hidden) {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (infoTextView != null) infoTextView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = trackInfoView.findViewById(R.id.album_text);
                    hidden = true;
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        hidden = false;
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (hidden) {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (infoTextView != null) infoTextView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = trackInfoView.findViewById(R.id.year_text);
                    hidden = true;
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        hidden = false;
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (hidden) {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (infoTextView != null) infoTextView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    hidden = true;
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        hidden = false;
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (hidden) {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (infoTextView != null) infoTextView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = trackInfoView.findViewById(R.id.description_text);
                    hidden = true;
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        hidden = false;
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable so it runs after the
                            // dialog has laid out the new text.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    if (hidden) {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (infoTextView != null) infoTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingItem;
                if (item == null) {
                    // Nothing to fetch, for example after a recreation where the fetch had already
                    // ended; removal is posted rather than done while the dialog is being
                    // prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                } else {
                    TrackInfoTask.DoneCallback callback;

                    // Live streams are queried only when their URI differs from the last one that
                    // returned nothing.
                    if (item.type.isLive()) {
                        if (isUrlChanged(item.uri)) {
                            pendingItem = item;
                            callback = new TrackInfoTask.DoneCallback() {
                                @Override
                                public void onTaskDone(TrackInfo info) {
                                    // Remember a stream that returned no metadata so it is not queried again.
                                    if (info == null || info == TrackInfo.empty()) {
                                        lastBadUrl = item.uri;
                                    } else {
                                        lastBadUrl = null;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            // A stream known to give no metadata skips the network and shows just
                            // the item's own title and description.
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        callback = new TrackInfoTask.DoneCallback() {
                            @Override
                            public void onTaskDone(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Asset tracks are opened through a file descriptor. The path is prefixed
                        // with the list's folder, so folder "music" and URI "a.mp3" open
                        // "music/a.mp3". A dialog restored while the list still loads uses the
                        // folder that every build of this list gets.
                        if (item.isAsset()) {
                            LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                            trackInfoTask = localTask;
                            try {
                                String fileName = item.uri;
                                String baseFolder = playlist != null ? playlist.folder
                                        : "Audio621236/playlist_1068840_873070_621236";
                                if (baseFolder != null && !"".equals(baseFolder)) {
                                    fileName = baseFolder + "/" + fileName;
                                }
                                // openFd throws IOException when the asset cannot be opened, which
                                // lands in the catch below.
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                localTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException io) {
                                io.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(item.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remaining non-live, non-asset items are read through their URI.
                            StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                break;
        }
    }

    /**
     * Request 50 returns from the system write-settings screen. If the permission is now granted
     * and an action is pending, it is retried, which goes on to the storage permission step;
     * without the permission the pending action is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingPosition != -1) {
                    setAsSoundWithPermission(
                            pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621236_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Share is promoted to an always-visible action with its own icon; refresh stays only when
     * needRefreshAction is set, and a spinner requested before the menu existed is shown now that
     * the item is there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }  else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem check = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        shuffleModeMenu.findItem(R.id.shuffle_mode_off) :
                        shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                if (check != null) check.setChecked(true);
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                int resId;
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem check = repeatModeMenu.findItem(resId);
                if (check != null) check.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries act only when a playlist exists. Shuffle entries run even without one but are
     * not marked handled, so the superclass also receives them. Refresh saves the list position
     * and starts a fresh expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // The goto_current_track entry only shows a toast here.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Builds the shared text: from the service when a track is prepared, the listening_to
            // text for its title plus, for a remote item, a space and its URI; else from the
            // list's selected item; else the listening_to text with the app name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += playingItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
        }
        if (handled) return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * The group id picks the action and the item id is the track position, as populateTrackMenu
     * adds them. An item id of -1 and unknown groups go to the superclass; every handled group
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: storing pendingItem before showDialog(3) lets onPrepareDialog start the
        // fetch for it.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Without
            // write-settings permission the user is first sent to the system screen, and the group
            // number doubles as the later storage permission request code.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            case 4:
                // Shares the track's now-playing text, or the listening_to text with the app name
                // when that text is empty; a missing item or list shows an error toast instead.
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = getNowPlayingText(selected);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, appNameId))
                                    : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download the track to the cache and play it once the download completes.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator.
                        // The play intent carries the track index, playlist id, manager prefix,
                        // optional title and a PendingIntent for the manager's load action on the
                        // saved playlist file.
                        int requestCode = RequestCodeGenerator.next();
                        String title = selected.title;
                        Intent playIntent = new Intent("com.syvetro.hj.samiallah.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.syvetro.hj.samiallah.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.syvetro.hj.samiallah.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.syvetro.hj.samiallah.extra.PLAYLIST_ID", playlist.playlistId);
                        playIntent.putExtra("com.syvetro.hj.samiallah.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio621236_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.syvetro.hj.samiallah.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio621236_PlaylistManager.createLoadIntent(this,
                                "Audio621236_playlist.json");
                        playIntent.putExtra("com.syvetro.hj.samiallah.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent carries the same URI and autoplay intent.
                        // Live and non-downloadable items are ignored earlier.
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.syvetro.hj.samiallah.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.syvetro.hj.samiallah.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.syvetro.hj.samiallah.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.syvetro.hj.samiallah.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, without playing afterwards; the bound path uses
            // downloadWithoutOverwrite, the unbound path a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.syvetro.hj.samiallah.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.syvetro.hj.samiallah.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.syvetro.hj.samiallah.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadWithoutOverwrite(selected.uri);
                        }
                    }
                }
                break;
            // Cancel works only with the cache service bound and only for a download that is
            // queued or running; the intent names the cache file so the downloader can update the
            // right cache.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        String uri = selected.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = cacheService.cache.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.syvetro.hj.samiallah.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.syvetro.hj.samiallah.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.syvetro.hj.samiallah.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.syvetro.hj.samiallah.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFileName);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Both groups play the chosen track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemId);
                break;
            // Pause and stop (group 17) act only when this list is in the service and the chosen
            // track is its current one.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind to the start: for the current track the service seeks to 0 and the stored
            // position is cleared; for another track only the stored position in the cache service
            // is cleared, which needs that service. Rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemId)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached file, through the bound service or through a DELETE intent when
            // it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.syvetro.hj.samiallah.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.syvetro.hj.samiallah.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(selected.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Reconciles the cache service's per-track records with the files on storage and with the
     * service's playback, off the main thread. It returns true when any record changed, and
     * onPostExecute then redraws the rows. All state comes from the activity field, which must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio621236 activity;

        @Override
        protected Boolean doInBackground(Void... unusedParams) {
            Boolean hadUpdates = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean externalStorageAvailable = false;
                String storageState = Environment.getExternalStorageState();
                // Read-only storage still counts, since the files only need to exist.
                if (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
                    externalStorageAvailable = true;
                }
                boolean allowDownload = ConnectionUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrent;
                    AudioItem currentItem;
                    // When the service holds another list, isCurrent is false, so the status
                    // updates at the end of the loop never apply and playing records are stopped.
                    isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int len = activity.playlist.size();
                    AudioItem item;
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) break;
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean itemIsCurrent;
                            String fromUri = item.uri;
                            itemIsCurrent = false;
                            if (currentItem != null && item.uri != null &&
                                    currentItem.uri != null) {
                                // URIs are normalized and compared ignoring case, so two spellings
                                // that normalize to the same text in different case count as the
                                // same track.
                                String itemUri = AudioItem.normalizeUri(item.uri);
                                String currentUri = AudioItem.normalizeUri(
                                        currentItem.uri);
                                itemIsCurrent = itemUri.equalsIgnoreCase(
                                        currentUri);
                            }
                            CacheItem cacheItem;
                            if (activity.cacheService.isTracked(fromUri)) {
                                cacheItem = activity.cacheService.getItem(fromUri);
                                // A record marked downloaded whose file is gone, or whose storage
                                // is unavailable, is released with setRetained(false).
                                if (cacheItem.downloaded) {
                                    boolean exists = externalStorageAvailable && activity.cacheService != null &&
                                            cacheItem.filename != null &&
                                            cacheItem.filename.length() > 0;
                                    if (exists) {
                                        exists = new File(activity.cacheService.getFilePath(fromUri)).exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setRetained(fromUri, false);
                                        hadUpdates = true;
                                    }
                                } else {
                                    // A record with DOWNLOADED status but no downloaded flag is
                                    // retained when its file exists and reset to NONE otherwise;
                                    // with storage unmounted it always goes to NONE.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean exists = externalStorageAvailable &&
                                                activity.cacheService != null &&
                                                cacheItem.filename != null &&
                                                cacheItem.filename.length() > 0;
                                        if (exists) {
                                            exists = new File(activity.cacheService.getFilePath(fromUri)).exists();
                                        }
                                        if (exists) {
                                            activity.cacheService.setRetained(fromUri, true);
                                        } else {
                                            activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }
                                        hadUpdates = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are started when downloads are allowed; a record
                                // still marked playing or streaming for a track the service is not
                                // playing from this list is set to STOPPED.
                                if (allowDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadWithoutOverwrite(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) &&
                                        (!isCurrent || !itemIsCurrent)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                    hadUpdates = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // its live state; a stopped track keeps its record status.
                            if (isCurrent && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                fromUri, CacheItem.CacheStatus.STREAMING);
                                        hadUpdates = true;
                                    } else {
                                        activity.cacheService.setStatus(
                                                fromUri, CacheItem.CacheStatus.PLAYING);
                                        hadUpdates = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                    hadUpdates = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean exists = externalStorageAvailable && activity.cacheService != null &&
                                            cacheItem.filename != null &&
                                            cacheItem.filename.length() > 0;
                                    if (exists) {
                                        exists = new File(activity.cacheService.getFilePath(fromUri)).exists();
                                    }
                                    if (!exists) {
                                        activity.cacheService.setRetained(fromUri, false);
                                        hadUpdates = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean exists = externalStorageAvailable && activity.cacheService != null &&
                                                cacheItem.filename != null &&
                                                cacheItem.filename.length() > 0;
                                        if (exists) {
                                            exists = new File(activity.cacheService.getFilePath(fromUri)).exists();
                                        }
                                        if (exists) {
                                            activity.cacheService.setRetained(fromUri, true);
                                        } else {
                                            activity.cacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
                                        }
                                        hadUpdates = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return hadUpdates;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (isCancelled()) return;
            if (success && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {}
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons; the play, pause and stop buttons need a known service, while
     * previous and next fall back to moving the list's selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch(view.getId()) {
            // The service gets this list and is told to play its current index with player type 0.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.syvetro.hj.samiallah.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.syvetro.hj.samiallah.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // With this list playing, the service moves to the previous track; otherwise only the
            // list's selection moves and the rows are redrawn, and with no list an error toast
            // shows.
            case R.id.prev:
                boolean playingCurrent = isPlayingCurrentPlaylist();
                if (playingCurrent) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView
                            .getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE and announces the new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        repeat = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeat,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeat = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeat,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeat = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeat,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    /**
     * Builds a row's context menu with the position as each item id. Track info is added only for
     * a present item, and the ringtone entry only when hasPhoneService reports a phone radio; an
     * invalid position adds nothing.
     */
    @Override
    public void populateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Puts a new list built with this playlist path, modes and owner into the manager, then asks
     * it to expand from the four resource arrays and save to the JSON file afterwards. The result
     * arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, both handled by
     * PlaylistManagerReceiver, and the spinner shows meanwhile.
     */
    private void expandPlaylist() {
        Intent expandListIntent = new Intent("com.syvetro.hj.samiallah.Audio621236.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio621236_PlaylistManager.class);
        Playlist.PlaylistBuilder listBuilder =
                new Playlist.PlaylistBuilder(this);
        listBuilder.playlistPath = "Audio621236/playlist_1068840_873070_621236";
        listBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        listBuilder.shuffleMode = getPlaylistMode();
        listBuilder.repeatMode = getRepeatMode();
        listBuilder.ownerClassName = getClass().getName();
        Audio621236_PlaylistManager.setCurrentPlaylist(listBuilder.build());
        expandListIntent.putExtra("com.syvetro.hj.samiallah.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621236_track_files);
        expandListIntent.putExtra("com.syvetro.hj.samiallah.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621236_track_titles);
        expandListIntent.putExtra("com.syvetro.hj.samiallah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621236_track_descriptions);
        expandListIntent.putExtra("com.syvetro.hj.samiallah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621236_track_types);
        expandListIntent.putExtra("com.syvetro.hj.samiallah.PlaylistManager.extra.FILENAME", "Audio621236_playlist.json");
        expandListIntent.putExtra("com.syvetro.hj.samiallah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandListIntent);
        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON list with the given maximum age; the outcome arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadListIntent =
                new Intent(
                        "com.syvetro.hj.samiallah.Audio621236.PlaylistManager.action.LOAD",
                        null, this, Audio621236_PlaylistManager.class
                );
        loadListIntent.putExtra("com.syvetro.hj.samiallah.PlaylistManager.extra.FILENAME", "Audio621236_playlist.json");
        loadListIntent.putExtra("com.syvetro.hj.samiallah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadListIntent);
    }

    /**
     * The list to save is handed to the manager through setCurrentPlaylist before the SAVE intent
     * is sent.
     */
    private void savePlaylist() {
        Intent saveListIntent =
                new Intent(
                        "com.syvetro.hj.samiallah.Audio621236.PlaylistManager.action.SAVE",
                        null, this, Audio621236_PlaylistManager.class
                );
        saveListIntent.putExtra("com.syvetro.hj.samiallah.PlaylistManager.extra.FILENAME", "Audio621236_playlist.json");
        Audio621236_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveListIntent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Updates the player bar from playback service broadcasts, but only while the service plays
     * this list; broadcasts about another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.syvetro.hj.samiallah.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.syvetro.hj.samiallah.extra.STATE");
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState
                        .valueOf(state);
                switch (playbackState) {
                    // Preparing already shows the pause button and resets position and blinking
                    // before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A real title is blanked on stop, while the no-track placeholder is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each one reflects the new playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            } else if ("com.syvetro.hj.samiallah.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.syvetro.hj.samiallah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            } else if ("com.syvetro.hj.samiallah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.syvetro.hj.samiallah.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; while the service is stopped and a real title
                // is shown, the title is blanked instead of replaced.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.syvetro.hj.samiallah.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syvetro.hj.samiallah.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.syvetro.hj.samiallah.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both take the manager's current list
     * as this activity's, reapply the stored modes, sync it into the service and redraw; LOADED
     * also saves it back and refreshes the player bar. NOT_LOADED starts an expansion, and an
     * ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syvetro.hj.samiallah.Audio621236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was on this activity's list is decided before the field is
                // replaced; a known service holding no list counts as current, an unknown service
                // does not.
                boolean isCurrentPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio621236_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        // audioService is non-null here, since isCurrentPlaylist is true only with
                        // a service.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.syvetro.hj.samiallah.Audio621236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.syvetro.hj.samiallah.Audio621236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio621236_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.syvetro.hj.samiallah.Audio621236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syvetro.hj.samiallah.Audio621236.PlaylistManager.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.syvetro.hj.samiallah.PlaylistManager.extra.STATUS");
                if (msg != null) {
                    // An unknown status name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Storage permission step of setting a sound. With it granted the sound is set at once and the
     * pending state cleared. Otherwise a rationale dialog or the system prompt asks for it, using
     * requestCode (1 to 3) as the permission request code, and onRequestPermissionsResult finishes
     * the job from pendingPosition.
     */
    private void setAsSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onActionOrCancel =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int buttonPushed) {
                                switch (buttonPushed) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio621236.this,
                                                new String [] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    // Declining the rationale drops the pending action.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener onCancel =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        };
                showConfirmDialog(prompt, onActionOrCancel, onCancel);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(position,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Codes 1 to 3 match the sound types; the pending state is cleared after every result, granted
     * or not, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Below API 23 there is no runtime check for this permission, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the pending action, then on OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult continues from there. Cancel or back
     * drops the pending action.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        String writeSettingsPermission =
                getString(R.string.write_settings_permission_request);
        showConfirmDialog(writeSettingsPermission, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int buttonPushed) {
                switch (buttonPushed) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syvetro.hj.samiallah"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio621236.this.pendingRequestCode = -1;
                        Audio621236.this.pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio621236.this.pendingRequestCode = -1;
                Audio621236.this.pendingPosition = -1;
            }
        });
    }

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid position with an item, a non-live
     * track and, for ringtones, a phone radio; each failure shows its own toast. Then
     * SetRingtoneService receives the item, the list's folder and the type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String setType = getSetTypeLabel(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, setType),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.syvetro.hj.samiallah.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.syvetro.hj.samiallah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.syvetro.hj.samiallah.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String setType = getSetTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    setType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Read-only storage counts as not mounted here, since the sound file has to be written.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Devices without telephony report PHONE_TYPE_NONE; when no TelephonyManager is returned the
     * device is assumed to have a phone.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager manager =
                (TelephonyManager)getSystemService(
                        Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int tint;
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon in the inactive tint; SHUFFLE keeps the current
     * drawable and only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the title with any of composer, conductor and issue in brackets, separated by commas,
     * then a space and the URI for remote items, all wrapped in the listening_to string. For
     * example title "Aria", composer "Bach" and issue "2" give "Aria (Bach, 2)". An untitled item
     * falls back to its URI alone, whether or not it is remote.
     */
    private String getNowPlayingText(AudioItem item) {
        String track = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String composer = item.composer;
                String conductor = item.conductor;
                String issue = item.issue;
                boolean hasComposer = composer != null &&
                        composer.length() > 0;
                boolean hasConductor = conductor != null &&
                        conductor.length() > 0;
                boolean hasIssue = issue != null &&
                        issue.length() > 0;
                if (hasComposer || hasConductor || hasIssue) {
                    title += " (";
                    if (hasComposer) {
                        title += composer;
                        if (hasConductor) {
                            title += ", " + conductor;
                        }
                        if (hasIssue) title += ", " + issue;
                    } else if (hasConductor) {
                        title += conductor;
                        if (hasIssue) title += ", " + issue;
                    } else if (hasIssue) {
                        title += issue;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
                track = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    track = item.uri;
                }
            }
        }
        // An empty track text gives "", so callers fall back to the app name.
        return track.length() > 0 ? getString(R.string.listening_to, track) : "";
    }
}
