/*
 * Lists saved chats, one row each, showing all of a chat's messages joined into one line. The row
 * itself and its delete button both report to one listener. The listener tells the two apart by
 * the view it receives.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.galravia.voice.R;
import com.galravia.voice.SaveHistoryInfo;

import java.util.ArrayList;

/**
 * Saved chats: one row per chat, showing its messages, with a delete button.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryHolder> {

    private final LayoutInflater inflater;
    private ArrayList<SaveHistoryInfo> items = new ArrayList<>();
    private OnItemClickListener listener;

    public HistoryAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList<SaveHistoryInfo> list) {
        items = list;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        listener = itemClickListener;
    }

    @Override
    public HistoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new HistoryHolder(inflater.inflate(R.layout.item_chat_history, parent, false));
    }

    @Override
    public void onBindViewHolder(HistoryHolder holder, int position) {
        // Joins the messages with single spaces using each element's toString; for example ["Hi",
        // "Hello"] shows as "Hi Hello", and an empty list shows an empty row.
        holder.text.setText(TextUtils.join(" ", items.get(position).chatGptMessageArrayList));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Not static, so a holder can reach the adapter's listener at tap time; the listener can then
     * be set after holders are created.
     */
    public class HistoryHolder extends RecyclerView.ViewHolder {
        final AppCompatTextView text;

        HistoryHolder(View view) {
            super(view);
            text = view.findViewById(R.id.history_text);
            // One handler serves both views; the tapped view, the row or the delete button, is
            // passed along so the caller can choose between opening and deleting.
            View.OnClickListener click = v -> listener.onItemClick(v, getAdapterPosition());
            view.setOnClickListener(click);
            view.findViewById(R.id.delete_btn).setOnClickListener(click);
        }
    }
}
