/*
 * Shows the picked audio files in a list, one row per item with name, length and a delete button.
 * The caller passes its own list to `setItems`. After changing that list in place, the caller
 * calls `refresh`. Taps on the delete button go to the listener with the row's current position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galravia.voice.AiVoiceLocalItem;
import com.galravia.voice.R;

import java.util.ArrayList;

/**
 * The mix screen's picked audio files: name, length and a delete button per row.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    /**
     * Starts empty so the list can be drawn before any items are given.
     */
    private ArrayList<AiVoiceLocalItem> items = new ArrayList<>();
    private OnItemChildClickListener listener;

    public AudioListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList<AiVoiceLocalItem> items) {
        // Keeps the caller's list itself, so later edits to it show up after `refresh` without
        // another `setItems` call.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Redraws every row; it is meant for when the caller has added or removed items in the shared
     * list.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_audio_list, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AiVoiceLocalItem item = items.get(position);
        ((TextView) holder.itemView.findViewById(R.id.item_name_view)).setText(item.name);
        ((TextView) holder.itemView.findViewById(R.id.item_time_view)).setText(item.time);
        // The position is read at tap time rather than captured at bind time, so after a row above
        // is deleted a tap still reports the right index. The listener must be set before rows can
        // be tapped.
        holder.itemView.findViewById(R.id.item_delete_view).setOnClickListener(v -> listener.onItemChildClick(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(View view, int position);
    }
}
