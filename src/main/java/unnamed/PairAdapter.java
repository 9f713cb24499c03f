/*
 * Shows a horizontal strip of columns, each column with a top and a bottom picture style. Only the
 * selected column highlights one half, the top half if its item's `top` flag is set and the bottom
 * half if not. Each half reports taps with its column's position. The caller changes the selection
 * and then redraws, because setting the selection does not refresh the list.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galravia.voice.R;
import com.galravia.voice.SuInfo;
import com.galravia.voice.SuInfoItem;

import java.util.ArrayList;

/**
 * The two-row strip of picture styles: each column holds a top and a bottom style; the chosen half of the selected
 * column is highlighted.
 */
public class PairAdapter extends RecyclerView.Adapter<PairAdapter.Holder> {

    private final Context context;
    /**
     * A fixed width in pixels applied to every column when its view is created, so the strip shows
     * a chosen number of columns per screen.
     */
    private final int itemWidth;
    private ArrayList<SuInfoItem> items = new ArrayList<>();
    /**
     * Starts at 0, so the first column counts as selected until the caller sets another.
     */
    private int selectedPosition;
    private OnItemClickListener listener;

    public PairAdapter(Context context, int itemWidth) {
        this.context = context;
        this.itemWidth = itemWidth;
    }

    public void setItems(ArrayList<SuInfoItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Only stores the index; the caller must notify the adapter to move the highlight on screen.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_pair, parent, false);
        view.getLayoutParams().width = itemWidth;
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        SuInfoItem item = items.get(position);
        // Example: with selectedPosition 2 and the item at 2 having top false, column 2 highlights
        // its bottom half, and every other column highlights neither half.
        boolean selected = position == selectedPosition;
        bind(holder.top, holder.topImage, holder.topName, item.topInfo, selected && item.top, holder);
        bind(holder.bottom, holder.bottomImage, holder.bottomName, item.bottomInfo, selected && !item.top, holder);
    }

    private void bind(View half, ImageView image, TextView name, SuInfo info, boolean chosen, Holder holder) {
        image.setImageResource(info.resId);
        name.setText(info.showName);
        // A background of 0 clears the highlight, which is needed because recycled views may still
        // show it from an earlier column.
        half.setBackgroundResource(chosen ? R.drawable.choice_tab_layer : 0);
        // Both halves send the same column position, so the listener must use the tapped view to
        // learn whether the top or the bottom style was picked.
        half.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final View top, bottom;
        final ImageView topImage, bottomImage;
        final TextView topName, bottomName;

        Holder(View view) {
            super(view);
            top = view.findViewById(R.id.top_image_item);
            bottom = view.findViewById(R.id.bottom_image_item);
            topImage = view.findViewById(R.id.top_image);
            bottomImage = view.findViewById(R.id.bottom_image);
            topName = view.findViewById(R.id.top_name);
            bottomName = view.findViewById(R.id.bottom_name);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
