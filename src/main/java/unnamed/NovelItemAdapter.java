/*
 * Lists the novel's chapters, each with its text, a count, an edit button and a delete button. The
 * caller's list is kept as given. After in-place changes the caller calls `refresh`. Both buttons
 * report to one listener with the tapped view and the row's current position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.galravia.voice.AiVoiceNovelItem;
import com.galravia.voice.R;

import java.util.ArrayList;

/**
 * The chapters of the novel screen: text, length, and edit and delete buttons.
 */
public class NovelItemAdapter extends RecyclerView.Adapter<NovelItemAdapter.NovelHolder> {

    private final LayoutInflater inflater;
    private ArrayList<AiVoiceNovelItem> items = new ArrayList<>();
    private OnItemChildClickListener listener;

    public NovelItemAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(ArrayList<AiVoiceNovelItem> list) {
        // Keeps the caller's list by reference, so later edits to it need only `refresh`.
        items = list;
        notifyDataSetChanged();
    }

    /**
     * Redraws all rows; use it after editing a chapter's text or removing one from the shared
     * list.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void setOnItemChildClickListener(OnItemChildClickListener itemChildClickListener) {
        listener = itemChildClickListener;
    }

    @Override
    public NovelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NovelHolder(inflater.inflate(R.layout.item_novel, parent, false));
    }

    @Override
    public void onBindViewHolder(NovelHolder holder, int position) {
        holder.name.setText(items.get(position).name);
        holder.count.setText(items.get(position).count);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(View view, int position);
    }

    /**
     * Inner, so its click handler reads the adapter's current listener when tapped rather than
     * when the holder is made.
     */
    public class NovelHolder extends RecyclerView.ViewHolder {
        final AppCompatTextView name;
        final AppCompatTextView count;

        NovelHolder(View view) {
            super(view);
            name = view.findViewById(R.id.novel_text);
            count = view.findViewById(R.id.novel_count);
            // The edit and delete buttons share this handler. The caller tells them apart by the
            // view passed in, and the position is read at tap time so it stays right after earlier
            // rows are removed.
            View.OnClickListener click = v -> listener.onItemChildClick(v, getAdapterPosition());
            view.findViewById(R.id.item_delete_view).setOnClickListener(click);
            view.findViewById(R.id.edit_content_view).setOnClickListener(click);
        }
    }
}
