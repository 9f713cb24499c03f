/*
 * Binds AiVoiceItemResponse items to rows showing each voice's name, with the row at selectedIndex
 * on the selected background. setItems and refresh redraw all rows, while setSelectedIndex only
 * stores the index. Callers move the highlight by setting the index and then calling refresh. Both
 * a row and its play button report taps to one listener; the adapter itself plays nothing.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.galravia.voice.AiVoiceItemResponse;
import com.galravia.voice.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Stock voices of the text-to-speech tab: one row per voice, the selected row highlighted.
 */
public class VoiceListAdapter2 extends RecyclerView.Adapter<VoiceListAdapter2.VoiceHolder> {

    public interface VoiceItemClickListener {
        void onItemClick(View view, int position);
    }

    private final LayoutInflater inflater;
    private List<AiVoiceItemResponse> items = new ArrayList<>();
    /**
     * -1 means no row is highlighted.
     */
    private int selectedIndex = -1;
    private VoiceItemClickListener listener;

    public VoiceListAdapter2(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Returns the same field as getSelectedIndex.
     */
    public int getCurrentIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setItems(List<AiVoiceItemResponse> list) {
        items = list;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(VoiceItemClickListener itemClickListener) {
        listener = itemClickListener;
    }

    @Override
    public VoiceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VoiceHolder(inflater.inflate(R.layout.item_voice, parent, false));
    }

    @Override
    public void onBindViewHolder(VoiceHolder holder, int position) {
        holder.name.setText(items.get(position).name);
        holder.itemView.setBackgroundResource(position == selectedIndex ? R.drawable.selected_option_bg : R.drawable.default_option_bg);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inner rather than static, so its click handler reads the adapter's current listener at tap
     * time.
     */
    public class VoiceHolder extends RecyclerView.ViewHolder {
        final AppCompatTextView name;

        VoiceHolder(View view) {
            super(view);
            name = view.findViewById(R.id.voice_name);
            // Shared by the row and its play button; the callback can tell them apart only by the
            // view passed.
            View.OnClickListener click = v -> listener.onItemClick(v, getAdapterPosition());
            view.setOnClickListener(click);
            view.findViewById(R.id.voice_play).setOnClickListener(click);
        }
    }
}
