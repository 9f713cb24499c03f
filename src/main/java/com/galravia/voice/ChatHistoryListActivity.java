/*
 * Shows saved chat conversations read from the chat subfolder of the app cache, one file per
 * entry, parsed through JsonCacheStore. historyFiles and historyItems share indexes, so a list
 * position picks both the file to delete and the conversation to open. Deleting asks for
 * confirmation and updates both in place. Opening a conversation passes its messages to
 * ChatTempReadMessageActivity and closes this list.
 */
package com.galravia.voice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import unnamed.HistoryAdapter;
import unnamed.JsonCacheStore;
import unnamed.ScreenUtil;

public class ChatHistoryListActivity extends BaseActivity {

    public View emptyView;
    public ArrayList<SaveHistoryInfo> historyItems = new ArrayList<>();
    public RecyclerView recyclerView;
    public HistoryAdapter historyAdapter;
    public File[] historyFiles;

    /**
     * Removes the entry the same way as the audio list: with 3 files and deleteIndex 2, the first
     * copy takes indexes 0 and 1 and the second copies nothing, leaving 2 files.
     */
    public final void confirmDelete(final int deleteIndex) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.conform_delete_message));
        builder.setNegativeButton(getResources().getString(R.string.balance_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.balance_conform), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                JsonCacheStore.INSTANCE.deleteFile(historyFiles[deleteIndex].getAbsolutePath());
                File[] remainingFiles = new File[historyFiles.length - 1];
                System.arraycopy(historyFiles, 0, remainingFiles, 0, deleteIndex);
                System.arraycopy(historyFiles, deleteIndex + 1, remainingFiles, deleteIndex, historyFiles.length - deleteIndex - 1);
                historyFiles = remainingFiles;
                historyItems.remove(deleteIndex);
                historyAdapter.notifyDataSetChanged();
                if (historyItems.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
        builder.show();
    }

    /**
     * Runs only from onCreate, so the list is not refreshed on return. It never hides the empty
     * view; it only shows it when no files are found.
     */
    public final void loadHistory() {
        File historyDirectory = new File(this.getCacheDir().toString() + "/chat");
        historyItems.clear();
        if (historyDirectory.isDirectory()) {
            historyFiles = historyDirectory.listFiles();
            for (int i = 0; i < historyFiles.length; i++) {
                historyItems.add(JsonCacheStore.INSTANCE.readHistory(historyFiles[i].getAbsolutePath()));
            }
        }
        historyAdapter.setItems(historyItems);
        if (historyItems.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_chat_history_list);
        ScreenUtil.setTransparentStatusBar(this);

        ScreenUtil.setLightStatusBar(this);

        this.emptyView = findViewById(R.id.empty_view);

        View headerBar = findViewById(R.id.header_bar);
        ViewGroup.LayoutParams layoutParams = headerBar.getLayoutParams();
        int statusBarHeight = ScreenUtil.getStatusBarHeight(this); //状态栏层的高度
        layoutParams.height = statusBarHeight;

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                finish();
            }
        });

        this.recyclerView = this.findViewById(R.id.recycler_view);
        this.historyAdapter = new HistoryAdapter(this);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.historyAdapter);

        historyAdapter.setOnItemClickListener(new HistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                switch (view.getId()) {
                    case R.id.delete_btn: {

                        confirmDelete(position);
                        break;
                    }
                    case R.id.magic_button: {
                        Intent i = new Intent(ChatHistoryListActivity.this, ChatTempReadMessageActivity.class);
                        i.putExtra("msg", historyItems.get(position).chatGptMessageArrayList);
                        startActivity(i);
                        // Because this list finishes, pressing back from the reader does not
                        // return here.
                        finish();
                        break;
                    }
                }
            }
        });

        // Called after the adapter and empty view are set up, since loadHistory uses both.
        loadHistory();
    }
}
