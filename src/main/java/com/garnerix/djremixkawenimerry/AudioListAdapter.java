/*
 * Binds a Playlist to RecyclerView rows. The row count and each row's text come from the playlist,
 * and the play mark comes from the playlist's current index and its playerState, which
 * AudioService keeps in step with the player. Listeners are attached once per holder when it is
 * created and read the position only when the event fires, so recycled rows report where they
 * stand now. setPlaylist swaps the source and rebinds every row. Changes to the held playlist
 * object itself show only once the adapter is notified.
 */
package com.garnerix.djremixkawenimerry;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist. Each row shows the track's title and description; the row of the current
 * track also shows the player state: a play mark while playing, a pause mark while paused. A tap
 * and a long press are handed to the listeners with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Receives taps on rows.
     */
    public interface ItemClickListener {
        /**
         * @param position -- position of the tapped row, -1 when the row is no longer bound
         */
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a row.
     */
    public interface ContextMenuListener {
        /**
         * @param menu     -- context menu to fill
         * @param position -- position of the row, -1 when the row is no longer bound
         */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Views of one row.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView playState;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            playState = (ImageView) row.findViewById(R.id.play_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null: getItem and getItemCount then act as an empty list, so onBindViewHolder is not
     * reached while it is null.
     */
    private Playlist playlist;

    /**
     * @param context             -- context for inflating rows
     * @param itemClickListener   -- receives row taps
     * @param contextMenuListener -- fills row context menus
     * @param playlist            -- tracks to show
     * @param rowLayoutRes        -- layout of a row, with R.id.title, R.id.description and R.id.play_state
     */
    public AudioListAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Show another playlist and redraw all rows.
     *
     * @param playlist -- tracks to show
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @param position -- row position
     * @return track at that position, or null when there is none
     */
    public AudioItem getItem(int position) {
        if (playlist == null) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the row gets the right layout params.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not captured at creation, so a holder
                // that is reused for another row reports that row.
                itemClickListener.onItemClick(holder.getAdapterPosition());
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
    public void onBindViewHolder(RowHolder holder, int position) {
        // Assumes the playlist has an item at every position below getCount; a null item would
        // throw at setText.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // 0 means no mark. The current row shows no mark while Preparing or Stopped, and rows
        // other than the current one never show one.
        int mark = 0;
        if (playlist.isCurrentIndex(position)) {
            if (playlist.playerState == AudioService.PlaybackState.Playing) {
                mark = android.R.drawable.ic_media_play;
            } else if (playlist.playerState == AudioService.PlaybackState.Paused) {
                mark = android.R.drawable.ic_media_pause;
            }
        }
        // Both branches set visibility because holders are recycled: a row that showed the mark
        // before must hide it when it is rebound to another track.
        if (mark != 0) {
            holder.playState.setImageResource(mark);
            holder.playState.setVisibility(View.VISIBLE);
        } else {
            holder.playState.setVisibility(View.GONE);
        }
    }
}
