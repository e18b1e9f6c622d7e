/*
 * A RecyclerView adapter that reads its rows straight from a Playlist. The row count is the
 * playlist's size, and binding highlights the row the playlist reports as current and shows the
 * playlist's playerState there. Each ViewHolder forwards taps and context-menu creation, with the
 * adapter position, to the listeners given to the adapter. Context-menu actions are told apart by
 * group id, and the row by item id.
 */
package com.ixsario.music;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: title and description, the current track marked and showing the
 * player's state. A tap plays the row's track; a long press opens the row's context menu, whose
 * entries carry the row position as their item id and the action as their group id.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Package-visible and replaced through setPlaylist; a null playlist shows no rows.
     */
    Playlist playlist;
    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
                            ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since nothing says which rows of the new playlist differ.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Each bind sets both the colour and the state text, so a recycled view that showed the
        // current track loses its mark when it is bound to another row.
        holder.itemView.setBackgroundColor(playlist.isCurrent(position)
                ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
        holder.playerState.setText(playlist.isCurrent(position) ? playerStateText(playlist.playerState) : "");
    }

    /** The word that the current row shows for the player's state; none while stopped. */
    private CharSequence playerStateText(AudioService.PlayerState state) {
        switch (state) {
            case Preparing:
                return context.getText(R.string.player_state_preparing);
            case Playing:
                return context.getText(R.string.player_state_playing);
            case Paused:
                return context.getText(R.string.player_state_paused);
            default:
                return "";
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView playerState;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            playerState = itemView.findViewById(R.id.player_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating, and the listener receives that value unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The listener adds its entries first, so they come before the adapter's own, which
            // all share order 0 and keep their insertion order.
            contextMenuListener.onCreateItemContextMenu(menu, position);
            // With no playlist, or no item at the position, only the listener's entries are shown.
            AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
            if (item == null) {
                return;
            }
            // For example, choosing Stop on the fourth row gives a menu item with group 17 and
            // item id 3.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            // Only tracks on an http or https server that are not live streams get the download
            // entries; assets and stations get just the player entries.
            if (item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
