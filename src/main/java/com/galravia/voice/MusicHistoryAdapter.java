/*
 * Binds each AIMusicListItemResponse to a row's title and lyric views through Holder, and reports
 * taps and long presses with the row's current adapter position. setItems keeps the caller's list
 * by reference rather than copying it, then redraws everything, so later changes to that list
 * appear on the next bind.
 */
package com.galravia.voice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The music history rows: a song's title and lyric.
 */
public class MusicHistoryAdapter extends RecyclerView.Adapter<MusicHistoryAdapter.Holder> {

    private final Context context;
    /**
     * Starts empty, so no rows appear until setItems is called.
     */
    private ArrayList<AIMusicListItemResponse> items = new ArrayList<>();
    private OnItemClickListener listener;

    public MusicHistoryAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<AIMusicListItemResponse> items) {
        this.items = items;
        // A full refresh; no per-row change notifications are sent.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_music_history, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        AIMusicListItemResponse item = items.get(position);
        holder.title.setText(item.title);
        holder.lyric.setText(item.lyric);
        // The listener must be set before rows are tapped; the position is read at tap time, not
        // at bind time.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onItemLongClick(v, holder.getAdapterPosition());
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the two text views so that binding skips findViewById.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title, lyric;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.music_title);
            lyric = view.findViewById(R.id.music_lyric);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
