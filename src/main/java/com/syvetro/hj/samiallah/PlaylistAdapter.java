/*
 * Rows are read from a Playlist that may be null, which gives no rows, and setPlaylist swaps it
 * and redraws every row. Each TrackHolder sends taps to OnTrackClickListener. On a long press it
 * first lets OnTrackContextMenuListener fill the menu, then adds the track's own entries through
 * addTrackEntries, which reads the audio cache and the list's playback state.
 */
package com.syvetro.hj.samiallah;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track, the current track in bold. A long press opens a context menu whose items go
 * to the activity's onContextItemSelected through the window: group = action, item id = position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private Playlist playlist;

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void populateTrackMenu(ContextMenu menu, int position);
    }

    PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                    OnTrackContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the count and the current track may both differ.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives an empty list.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new TrackHolder(LayoutInflater.from(context).inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // Safe to dereference: binding only happens when getItemCount is above 0, which needs a
        // non-null playlist.
        boolean current = playlist.isCurrentTrack(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Activated lets a state-list background mark the current row.
        holder.itemView.setActivated(current);
    }

    /**
     * Adds the entries of groups 11 to 19 that apply to the track: downloads for remote files,
     * cancel while one runs, delete once downloaded, and the transport entries by the state of the
     * list's current track.
     */
    private void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // A position of -1, as getAdapterPosition gives during layout changes, or a null playlist
        // ends here with no entries.
        if (item == null) return;
        if (item.isDownloadable() && !item.type.isLive()) {
            // The cache may not exist yet; then status stays null and both download entries are
            // offered.
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            CacheItem.CacheStatus status = cache != null ? cache.getStatus(item.uri) : null;
            // A cached track gets only delete, whatever its status says; a queued or downloading
            // one gets only cancel.
            if (cache != null && cache.isCached(item.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Only the current track uses the list's state; any other row counts as Stopped and just
        // gets Play.
        AudioService.PlaybackState state = playlist.isCurrentTrack(position)
                ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Stopped) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else {
            if (state == AudioService.PlaybackState.Paused) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is passed as is, -1 included when the row is being moved or
                    // removed.
                    clickListener.onTrackClick(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    int position = getAdapterPosition();
                    // The listener adds its entries before the adapter adds the track's own.
                    menuListener.populateTrackMenu(menu, position);
                    addTrackEntries(menu, position);
                }
            });
        }
    }
}
