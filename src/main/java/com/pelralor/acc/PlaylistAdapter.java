/*
 * Shows a Playlist as RecyclerView rows: each row is inflated from rowLayout and bound from the
 * playlist entry at its position, and the current track gets a play or pause icon from the
 * playlist's playerState. setPlaylist swaps the data and redraws every row. Each RowHolder passes
 * taps and context-menu requests to the screen's two listeners, using the row's adapter position
 * at that moment.
 */
package com.pelralor.acc;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a screen's playlist in the screen's row layout: each row's title, and a marker on the
 * current track while it plays or is paused. A tap selects the row; a long press opens its
 * context menu, which ends with the offline-cache entries for a cacheable track that is not a
 * live stream.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The cache entries: context-menu group (Audio453991's GROUP_ constants name them) and label.
     * The screens' onContextItemSelected handles them.
     */
    private static final int[][] CACHE_ENTRIES = {
            {11, R.string.audio_context_menu_download_and_play},
            {12, R.string.audio_context_menu_download},
            {13, R.string.audio_context_menu_cancel_download},
            {14, R.string.audio_context_menu_play_from_cache},
            {15, R.string.audio_context_menu_play},
            {16, R.string.audio_context_menu_pause},
            {17, R.string.audio_context_menu_stop},
            {18, R.string.audio_context_menu_restart},
            {19, R.string.audio_context_menu_delete_from_cache}};

    /**
     * The screen's tap handler, given the adapter position of the tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the menu first; the cache entries are added after whatever it adds.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The layout inflated for every row; RowHolder looks up row_title and row_marker in it.
     */
    private final int rowLayout;
    /**
     * May be null, and then the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A whole new playlist gives no finer change to report, so every row is rebound.
        notifyDataSetChanged();
    }

    /** The item at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null playlist means onBindViewHolder is never called without one, which
        // the getCurrentIndex call below relies on.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        // Stays 0, meaning no icon, unless this row is the current one: with current index 3 and
        // state Paused, row 3 gets the pause icon, while any other state leaves it 0.
        int marker = 0;
        if (position == playlist.getCurrentIndex()) {
            if (playlist.playerState == AudioService.State.Playing) marker = R.drawable.ic_play_black_24dp;
            else if (playlist.playerState == AudioService.State.Paused) marker = R.drawable.ic_pause_black_24dp;
        }
        if (marker != 0) holder.marker.setImageResource(marker);
        // Rows are recycled, so visibility is set on every bind to hide an icon left over from the
        // row's previous position.
        holder.marker.setVisibility(marker != 0 ? View.VISIBLE : View.GONE);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final ImageView marker;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            marker = (ImageView) row.findViewById(R.id.row_marker);
            // The holder listens for both taps and context-menu requests, registered once per
            // inflated row.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so it follows any moves made since the row was
            // bound.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            int position = getAdapterPosition();
            contextMenuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = getItem(position);
            // A null item, such as one for a position the playlist rejects, gets no cache entries.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // The group id names the action and the item id carries the row position, so the
                // screen's handler can tell which track the entry is for.
                for (int[] entry : CACHE_ENTRIES) menu.add(entry[0], position, 0, entry[1]);
            }
        }
    }
}
