/*
 * Binds SuInfo items to a RecyclerView, one text label per item showing its showName, with the
 * item at selectedPosition drawn on a different background. setItems replaces the list and
 * redraws. setSelectedPosition only stores the index, so the caller must trigger a redraw before
 * the highlight moves. Taps reach the click listener with the row's position at the time of the
 * tap.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galravia.voice.R;
import com.galravia.voice.SuInfo;

import java.util.ArrayList;

/**
 * The strip of prompt styles: one label each; the selected one is highlighted.
 */
public class StyleAdapter extends RecyclerView.Adapter<StyleAdapter.Holder> {

    private final Context context;
    /**
     * Starts empty, so the count is 0 before setItems. setItems keeps the caller's list itself.
     */
    private ArrayList<SuInfo> items = new ArrayList<>();
    /**
     * -1 matches no row, so nothing is highlighted at first.
     */
    private int selectedPosition = -1;
    private OnItemClickListener listener;

    public StyleAdapter(Context context) {
        this.context = context;
    }

    public void setItems(ArrayList<SuInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_style, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.name.setText(items.get(position).showName);
        holder.name.setBackgroundResource(position == selectedPosition ? R.drawable.choice_tab_layer : R.drawable.choice_tab_layer_f);
        // getAdapterPosition is read on tap rather than captured at bind time, so the index stays
        // right after rows shift.
        holder.name.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View view) {
            super(view);
            name = view.findViewById(R.id.style_name);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
