/*
 * The list is rebuilt from disk on every onResume: JsonCacheStore reads each file in the folder
 * back into an AiVoiceItemResponse and the in-memory list is replaced, so voices added or removed
 * elsewhere show up on return. An anonymous adapter writes each voice's name into its row, whose
 * root view must itself be a TextView, and a tap passes that voice to AudioHistoryListActivity as
 * "result_data". The empty view is toggled from the list size after each reload.
 */
package com.galravia.voice;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.JsonCacheStore;

/**
 * The user's cloned voices, as stored under cacheDir/sunvoice; a tap opens that voice's saved results.
 */
public class ProjectFragment extends Fragment {

    /**
     * Owned by this fragment and read by the adapter directly; cleared and refilled in onResume.
     */
    private final List<AiVoiceItemResponse> voices = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_project, container, false);
        emptyView = root.findViewById(R.id.project_empty);
        RecyclerView list = root.findViewById(R.id.project_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Uses the inflater passed to onCreateView, captured by the anonymous adapter.
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_project, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(voices.get(position).name);
                holder.itemView.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), AudioHistoryListActivity.class);
                    // The item is looked up by adapter position at tap time, so a reload between
                    // bind and tap still opens the current entry.
                    intent.putExtra("result_data", voices.get(holder.getAdapterPosition()));
                    startActivity(intent);
                });
            }

            @Override
            public int getItemCount() {
                return voices.size();
            }
        };
        list.setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        voices.clear();
        // listFiles returns null when the folder does not exist yet or cannot be read, which
        // leaves the list empty.
        File[] files = new File(requireContext().getCacheDir(), "sunvoice").listFiles();
        if (files != null) {
            for (File file : files) {
                // One voice per file; listFiles guarantees no order, so row order follows whatever
                // order the file system returns.
                voices.add(JsonCacheStore.INSTANCE.readItem(file.getAbsolutePath()));
            }
        }
        adapter.notifyDataSetChanged();
        // Visible only when no voice files were found.
        emptyView.setVisibility(voices.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
