/*
 * Shows a Playlist in a RecyclerView, one row per track. The row count comes from the playlist's
 * size, and a null playlist gives zero rows, so binding only runs while a playlist is set. Each
 * row is bound by reading its AudioItem for the title and, on the current row only, the playlist's
 * state for the icon. Every holder wires its row's tap and long press to the two listeners once,
 * when it is created. At event time it passes the row's current adapter position, so a recycled
 * row reports where it is now. setPlaylist swaps the list and redraws every row.
 */
package com.mivorio.dev396765.app388447;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a screen's playlist, one row per track, the current track marked with the player state.
 * A tap plays the row through the screen; a long press opens the screen's track context menu,
 * whose choice comes back in the screen's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Finds its two views once, so binding only sets text and images on them.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final ImageView stateView;

        TrackViewHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            stateView = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at tap time, not at creation, because a recycled
                    // holder moves between positions. It can be RecyclerView.NO_POSITION (-1)
                    // while the row is being removed, so receivers must check the index.
                    clickListener.onTrackClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // Gets the same position as a tap does, so the menu and the later selection
                    // refer to the row that was long-pressed.
                    menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, @LayoutRes int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** The screens hand over a new playlist object without redrawing, so the list redraws here. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null when there is no such row, which keeps the screen from playing it. */
    public AudioItem getItem(int position) {
        // For example, with a three-track playlist, position 3 or -1 gives null here instead of an
        // error.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout parameters are resolved.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // No null or range check: this only runs for positions below getItemCount, so the playlist
        // is set and the position is valid.
        AudioItem item = playlist.getItem(position);
        // A track without a title is shown by its file name or address.
        holder.titleView.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

        // Every row but the current one gets a null state, which falls through to the hidden icon.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.state : null;
        // Preparing shows the play icon too, so the row is marked as soon as a track starts
        // loading, before sound begins.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.stateView.setImageResource(android.R.drawable.ic_media_play);
            holder.stateView.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.stateView.setImageResource(android.R.drawable.ic_media_pause);
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the row, and it clears any icon
            // left on a recycled row.
            holder.stateView.setVisibility(View.INVISIBLE);
        }
    }
}
