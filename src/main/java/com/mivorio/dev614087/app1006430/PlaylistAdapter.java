/*
 * Shows a playlist in a RecyclerView, one inflated row for each track. Each row displays the
 * track's title and description, and only the current row gets an icon, chosen from the playlist's
 * playerState. Rows report taps and context-menu requests to the two listeners by adapter
 * position. The owner calls setPlaylist, or notifies the adapter itself, after it changes the
 * cursor or the player state.
 */
package com.mivorio.dev614087.app1006430;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, marking the current track with the player's state. A
 * tap and a row's context menu go to the screen's listeners with the track's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since any track or the cursor may differ.
        this.notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Binding is only asked for positions below this count, so onBindViewHolder can use the
        // playlist without a null check.
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(this.inflater.inflate(this.rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = this.playlist.getItem(position);
        // A track with a null or empty title is shown by its URI.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        boolean current = this.playlist.isCurrentIndex(position);
        holder.itemView.setSelected(current);
        AudioService.PlayerState state = this.playlist.playerState;
        // The play icon appears while playing and the pause icon while paused; a stopped current
        // row is marked only by being selected.
        if (current && state == AudioService.PlayerState.Playing) {
            holder.state.setImageResource(R.drawable.ic_play_24dp);
        } else if (current && state == AudioService.PlayerState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_24dp);
        } else {
            holder.state.setImageDrawable(null);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            this.title = (TextView) row.findViewById(R.id.row_title);
            this.description = (TextView) row.findViewById(R.id.row_description);
            this.state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the adapter is being
            // updated, and the listener gets that value; Playlist.getItem returns null for it.
            PlaylistAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            PlaylistAdapter.this.menuListener.onCreateItemContextMenu(menu, this.getAdapterPosition());
        }
    }
}
