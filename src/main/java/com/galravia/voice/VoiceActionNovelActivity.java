/*
 * Collects chapter texts for narration: a text dialog adds new entries or edits existing ones, and
 * each entry stores its text and character count. Before moving on, the start button adds up the
 * characters of all entries and compares the total with the application's remaining allowance,
 * opening a purchase dialog when the rules below require it. Otherwise the list is passed to the
 * next screen, and when that screen returns RESULT_OK this one closes too.
 */
package com.galravia.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import unnamed.GameBuyDialog;
import unnamed.NovelItemAdapter;
import unnamed.PreferenceStore;
import unnamed.ScreenUtil;
import unnamed.TextInputDialog;

public class VoiceActionNovelActivity extends BaseActivity implements TextInputDialog.OnTextSubmitListener, GameBuyDialog.PurchaseListener {
    private RecyclerView recyclerView;
    private NovelItemAdapter adapter;
    private View emptyView;
    private ArrayList<AiVoiceNovelItem> items = new ArrayList<>();
    private TextInputDialog nameDialog;
    private View backButton;
    /**
     * Purchase dialog: billing is connected in onCreate and released in onDestroy.
     */
    private GameBuyDialog limitDialog;
    private View headerView;

    @Override
    public void onCancel() {

    }

    @Override
    public void onPurchased() {
        try {
            PreferenceStore.putInt(this, "can_time", VoiceApplication.getInstance().unusedCountN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTextSubmitted(int idx, String content) {
        if (!content.isBlank()) {
            // -1 is the index the add button passes, meaning a new entry; any other index comes
            // from an item's edit button and replaces that entry's text in place.
            if (idx == -1) {
                AiVoiceNovelItem item = new AiVoiceNovelItem();
                item.count = "" + content.length();
                item.name = content;
                items.add(item);
            } else {
                items.get(idx).name = content;
                items.get(idx).count = "" + content.length();
            }
            adapter.setItems(items);
            if (items.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 is the next-screen request; its RESULT_OK closes this screen as well.
        if (requestCode == 100 && resultCode== Activity.RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_novel);
        ScreenUtil.setTransparentStatusBar(this);
        ScreenUtil.setFullscreen(this);
        limitDialog = new GameBuyDialog(this);
        // This activity serves as both the purchase listener and the dismiss listener for the
        // dialog.
        limitDialog.connectBilling(this);
        limitDialog.setDismissListener(this);
        nameDialog = new TextInputDialog(this);
        headerView = findViewById(R.id.filter_header_view);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        emptyView = findViewById(R.id.empty_layout);
        View actionBarLayout = findViewById(R.id.action_bar_include);
        actionBarLayout.getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);
        View leftView = findViewById(R.id.iv_left);
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        View rightView = findViewById(R.id.start_mix_view);
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (items.size() < 1) {
                    Toast.makeText(VoiceActionNovelActivity.this, R.string.add_to_next, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The cost is the total character count of all entries; for example, texts of 120
                // and 200 characters cost 320.
                int allPrice = 0;
                for (int i =0;i< items.size();i++) {
                    allPrice+=items.get(i).name.length();
                }
                // The dialog is shown when the cost exceeds the allowance and isReady is false, or
                // when isReady is true and the cost also exceeds 300; with an allowance of 100 and
                // isReady true, a cost of 250 proceeds while 350 opens the dialog.
                if (allPrice > VoiceApplication.getInstance().unusedCountN ) {
                    if (!VoiceApplication.getInstance().isReady) {
                        limitDialog.show();
                        return;
                    }
                    if (VoiceApplication.getInstance().isReady && allPrice > 300 &&  allPrice > VoiceApplication.getInstance().unusedCountN) {
                        limitDialog.show();
                        return;
                    }
                }

                Intent intent = new Intent(VoiceActionNovelActivity.this, VoiceActionNovelNextActivity.class);
                // The whole list is put into the intent as an extra under "chapterData".
                intent.putExtra("chapterData", items);
                startActivityForResult(intent, 100);
            }
        });
        recyclerView = findViewById(R.id.rv_normal);
        adapter = new NovelItemAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemChildClickListener(new NovelItemAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(View view, int position) {
                int id = view.getId();
                if (id == R.id.item_delete_view) {
                    items.remove(position);
                    adapter.refresh();
                    if (items.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } else if (id == R.id.edit_content_view) {
                    // The entry's position is passed, so the submitted text comes back through
                    // onTextSubmitted as an edit rather than a new entry.
                    nameDialog.showEditor(position, items.get(position).name, VoiceActionNovelActivity.this);
                }
            }
        });
        View addView = findViewById(R.id.add_item_view);
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameDialog.showEditor(-1, "", VoiceActionNovelActivity.this);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        limitDialog.release();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
