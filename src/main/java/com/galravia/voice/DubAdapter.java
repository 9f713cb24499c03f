/*
 * Each row's click and its delete button report the row's adapter position at tap time rather than
 * the position it was bound at, so the listener gets the current index after inserts or removals.
 * The item list is read only for the count; rows display no item data, and the listener must be
 * set before any row is tapped.
 */
package com.galravia.voice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The dub items list; a row's click opens it and its delete button removes it through the listener.
 */
public class DubAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final List<AiDubItem> items = new ArrayList<>();
    private DubAdapterListener listener;

    public interface DubAdapterListener {
        void onItemClick(View v, int pos);

        void onItemDelete(View v, int pos);
    }

    public DubAdapter(Context context) {
        this.context = context;
    }

    public void setListener(DubAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An anonymous subclass, because RecyclerView.ViewHolder is abstract; the delete button is
        // looked up by id at bind time.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_dub, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getAdapterPosition can be NO_POSITION (-1) if the row is tapped while it is being
        // removed.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition()));
        holder.itemView.findViewById(R.id.dub_delete).setOnClickListener(v -> listener.onItemDelete(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
