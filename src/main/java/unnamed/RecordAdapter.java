/*
 * Lists a voice's saved results, one row per result showing its text. Each row has an open button
 * and a delete button. Both report to one listener with the tapped view and the row's current
 * position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galravia.voice.AiVoiceItemResponse;
import com.galravia.voice.R;

import java.util.ArrayList;

/**
 * A voice's saved results: the spoken text per row, with an open and a delete button.
 */
public class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final LayoutInflater inflater;
    private ArrayList<AiVoiceItemResponse> items = new ArrayList<>();
    private OnItemClickListener listener;

    public RecordAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList<AiVoiceItemResponse> items) {
        this.items = items;
        // Keeps the caller's list itself and redraws every row.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_record, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView.findViewById(R.id.record_text)).setText(items.get(position).content);
        // Made per bind, and the position is read at tap time, so a recycled row never reports the
        // position it had before. The caller tells the open button from the delete button by the
        // view's id.
        View.OnClickListener click = v -> listener.onItemClick(v, holder.getAdapterPosition());
        holder.itemView.findViewById(R.id.delete_btn).setOnClickListener(click);
        holder.itemView.findViewById(R.id.magic_button).setOnClickListener(click);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
