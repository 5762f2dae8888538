/*
 * Lists AudioItem titles in plain TextViews. Each bound view carries its item as a tag, so the
 * single click handler passes the clicked item to the listener.
 */
package com.jallefen;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the title of each of a playlist's AudioItems; a click hands that item to the listener.
 */
final class TrackListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {
    interface Listener {
        void onTrackClick(AudioItem item);
    }

    private final List<AudioItem> items;
    private final Listener listener;

    TrackListAdapter(List<AudioItem> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setOnClickListener(this);
        // ViewHolder is abstract, so an empty anonymous subclass holds the view.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = items.get(position);
        ((TextView) holder.itemView).setText(item.title);
        // The tag is set again on every bind, so a recycled view reports its current item, not the
        // one it first showed.
        holder.itemView.setTag(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View view) {
        listener.onTrackClick((AudioItem) view.getTag());
    }
}
