/*
 * Row views are inflated once per holder in onCreateViewHolder, where the tap and long-press
 * listeners are attached, and RecyclerView refills them from the playlist in onBindViewHolder each
 * time it reuses them. The listeners read the row's adapter position when the event happens
 * instead of keeping the bound position, so a recycled row reports the row it shows now. The
 * playlist field is the only data source, and replacing it through setPlaylist redraws all rows.
 */
package com.pribevia.radioapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items as rows with their title and description and a marker on the current
 * item. A tap goes to the click listener; a long press opens a context menu that the context
 * menu listener fills for that row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Gets the adapter position read at tap time, which is RecyclerView.NO_POSITION (-1) when the
     * row is no longer in the data, for example just after setPlaylist; the context menu listener
     * gets its position the same way.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View marker;
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            marker = itemView.findViewById(R.id.playlist_row_marker);
            title = itemView.findViewById(R.id.playlist_row_title);
            description = itemView.findViewById(R.id.playlist_row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Null means no rows: getItemCount then returns 0, so onBindViewHolder, which reads this field
     * unchecked, is not called.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since nothing tells RecyclerView which items of the old and new
        // playlists match.
        notifyDataSetChanged();
    }

    /** The item at position, or null without a playlist or outside it. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The activated state and the marker both follow the current index and are set on every
        // bind, so a recycled row never keeps the previous row's highlight.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }
}
