/*
 * A RecyclerView adapter that shows each playlist item as a plain TextView row with its title. The
 * current item's row is highlighted. Taps and long-press menus go to the two listeners with the
 * row position. setPlaylist swaps the data and redraws every row. A null playlist shows no rows.
 */
package com.garvevik.laughing;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, showing its title. The current item's row is marked. A tap reports
 * the row's position; a long press opens a context menu filled by the listener.
 */
public class SoundboardAdapter extends RecyclerView.Adapter<SoundboardAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;

        ViewHolder(TextView itemView) {
            super(itemView);
            titleView = itemView;
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * May be null. getItemCount then returns 0, so no row is bound while it is null.
     */
    private Playlist playlist;

    public SoundboardAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, because any item or the current index may differ in the new
        // playlist.
        notifyDataSetChanged();
    }

    /**
     * Returns null for a missing playlist or an out-of-range position.
     */
    public Object getItem(int position) {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are built in code with no layout file, and every row looks the same, so viewType is
        // not used.
        TextView row = new TextView(context);
        // 16 dp converted to pixels for the screen. For example, at density 2 the padding is 32
        // px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
            context.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.setTextColor(Color.BLACK);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Only called when getItemCount is above 0, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item != null ? item.title : "");
        // The current row gets an amber background; the black text stays readable on it.
        holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ? 0xFFFFD54F : Color.TRANSPARENT);
        // The listeners capture the position at bind time. notifyDataSetChanged rebinds every row,
        // so the captured positions stay current after a playlist swap.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The listener fills the menu; the adapter adds no items of its own.
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        });
    }
}
