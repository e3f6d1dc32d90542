/*
 * Binds each playlist row to a recycled row view: the title, a date formatted when DateParser can
 * read it, a cache label when a cache is set, and the activated state for the current item. Items
 * are not copied; each bind reads the current Playlist and AudioCache references, so setPlaylist
 * and setCache redraw every row. Taps and context-menu creation are forwarded to the two listeners
 * with the row's position at that moment.
 */
package com.mivorio.dev245803.app667242;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a playlist in the list screens: title, date and cache state of each item, the
 * current item activated. A click and a long-press context menu go to the listeners with the
 * row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The position comes from getAdapterPosition, which is RecyclerView.NO_POSITION (-1) while a
     * row is being removed, so implementations must check it.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    /**
     * The row layout must hold title_text, date_text and status_text as TextViews, because
     * RowHolder casts them without checking.
     */
    private final int layoutRes;
    /**
     * A null playlist makes getItemCount 0, so no row is ever bound without one.
     */
    private Playlist playlist;
    private AudioCache cache;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            OnItemContextMenuListener menuListener, Playlist playlist, AudioCache cache,
            int layoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** A null cache shows no states. */
    public void setCache(AudioCache cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        Date date = DateParser.parse(item.date);
        // An unparseable date is shown exactly as stored. A parsed one gets the locale's
        // abbreviated date without the time.
        holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.date);
        holder.status.setText(cache != null ? cache.getStatus(item.uri).getLabel(context) : "");
        // isCurrent is asked on each bind, so a cursor move shows only after the rows are redrawn.
        holder.itemView.setActivated(playlist.isCurrent(position));
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title_text);
            date = (TextView) view.findViewById(R.id.date_text);
            status = (TextView) view.findViewById(R.id.status_text);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time, so a row that moved since binding reports where it
            // is now.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
