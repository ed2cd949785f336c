package com.mivorio.ringtonegamehago;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the track's title (its uri when it has none); the
 * current track's row is bold. A tap on a row reports its position to the OnItemClickListener; a
 * long press opens the row's context menu, which the OnItemContextListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    public Playlist playlist;

    private final LayoutInflater inflater;
    private final OnItemClickListener onItemClickListener;
    private final OnItemContextListener onItemContextListener;

    public PlaylistAdapter(Context context, OnItemClickListener onItemClickListener,
                           OnItemContextListener onItemContextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.onItemClickListener = onItemClickListener;
        this.onItemContextListener = onItemContextListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist (or the same one changed) and redraws the list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        final AudioItem item = playlist != null ? playlist.getItem(position) : null;
        String text = "";
        if (item != null) {
            text = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        }
        final boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.titleView.setText(text);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.playlist_row_title);
            itemView.setOnClickListener(this);
            // Makes the row long-clickable; a long press then builds its context menu here.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && onItemClickListener != null) {
                onItemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && onItemContextListener != null) {
                onItemContextListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
