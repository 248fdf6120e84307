/*
 * Binds each row at display time from the playlist it holds, reading the item, whether it is the
 * current index, and the playlist's playerState, so a row shows the playlist only as of its last
 * bind. Rows are inflated from the given layout. Each RowHolder looks up its three views once and
 * registers itself for taps and context menus, passing both on to the adapter's listeners. A null
 * playlist shows no rows.
 */
package com.cyveTor.kajianAdiHidayat.UstadzAdiHidayatmp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: the title (the uri when there is none), the
 * description, and on the current track a mark of whether it plays or is paused. Taps and long
 * presses go to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuCreateListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreateListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder is never reached with
     * a null playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnContextMenuCreateListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Rebinds every row, which also refreshes the marks and bold titles after the current index or
     * playerState of the same instance has changed, since the adapter keeps no copy of either.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null for a position outside the playlist. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout must hold TextViews with ids text1 and text2 and an ImageView with id icon; a
        // missing one leaves a null field and binding throws.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so the playlist is non-null here
        // and the item exists.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        AudioService.PlaybackState state = playlist.playerState;
        // On the current row, Paused shows the pause icon and any state other than Stopped shows
        // play; a non-current row or a Stopped player hides the mark, and INVISIBLE keeps its
        // space so titles stay aligned.
        if (current && state == AudioService.PlaybackState.Paused) {
            holder.mark.setImageResource(android.R.drawable.ic_media_pause);
            holder.mark.setVisibility(View.VISIBLE);
        } else if (current && state != AudioService.PlaybackState.Stopped) {
            holder.mark.setImageResource(android.R.drawable.ic_media_play);
            holder.mark.setVisibility(View.VISIBLE);
        } else {
            holder.mark.setVisibility(View.INVISIBLE);
        }
    }

    /** Positions are passed on as they are; a row being removed gives NO_POSITION. */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView mark;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(android.R.id.text1);
            description = (TextView) row.findViewById(android.R.id.text2);
            mark = (ImageView) row.findViewById(android.R.id.icon);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Both listeners are called without a null check, so neither may be null when the
            // adapter is built.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
