/*
 * Binds each position of the held Playlist to a row inflated from the caller's layout. Click and
 * context-menu listeners are attached once per holder in onCreateViewHolder. They read the
 * holder's position only when the event fires, so a reused row reports where it is now.
 * setPlaylist swaps the data and rebinds every row, and getItemCount reads the playlist's size on
 * each call.
 */
package com.ralsavel.dzikirdandoamp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track selected. A tap selects the
 * track and a long press builds its context menu, both through the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            // The row layout must hold TextViews with these two ids; findViewById returns null
            // when an id is missing, and onBindViewHolder would then fail on setText.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextListener contextListener;
    /**
     * The caller chooses the row layout, which must follow the id rule in ViewHolder.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Null out of range. */
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No per-item change is known, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be RecyclerView.NO_POSITION while the list is changing,
                // and it is passed to the listener unchanged.
                selectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // TextUtils.isEmpty is true for both null and "", so either one shows the
        // track_has_no_title string.
        holder.title.setText(TextUtils.isEmpty(item.title) ? context.getString(R.string.track_has_no_title) : item.title);
        holder.description.setText(item.description);
        // Every bind sets the flag, true or false, so a recycled row never keeps the highlight of
        // the track it showed before.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
    }
}
