/*
 * Shows a list of dubbing items in a RecyclerView, an empty-state view and a button that opens
 * AIDubVoiceActivity. Deleting a row removes that index from dubItems, redraws the adapter and
 * shows or hides the empty view by the remaining count. A result with request code 100 and
 * RESULT_OK closes this screen. The CharRewardDialog built here gets an inline callback whose
 * methods do nothing, and it is released in onDestroy.
 */
package com.galravia.voice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import unnamed.PreferenceStore;
import unnamed.ScreenUtil;

public class VoiceActionDubbingActivity extends BaseActivity implements CharRewardDialog.CharRewardDialogCallback {

    public RecyclerView recyclerView;
    public DubAdapter dubAdapter;
    /**
     * Row deletions remove entries from this list by position.
     */
    public ArrayList<AiDubItem> dubItems = new ArrayList<>();
    public CharRewardDialog menuDialog;
    public View emptyView;

    @Override
    public void showRewardedAdOrLoad() {
    }

    @Override
    public void saveCanTime() {
        try {
            PreferenceStore.putInt(VoiceActionDubbingActivity.this, "can_time", VoiceApplication.getInstance().unusedCountN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 with RESULT_OK closes the screen; other codes or a cancelled
        // result leave it open.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.b);

        ScreenUtil.setTransparentStatusBar(VoiceActionDubbingActivity.this);
        ScreenUtil.setLightStatusBar(VoiceActionDubbingActivity.this);

        menuDialog = new CharRewardDialog(VoiceActionDubbingActivity.this);
        // This inline callback, not the activity itself, receives the dialog's requests, so the
        // activity's own overrides are not called from here.
        menuDialog.setCallback(new CharRewardDialog.CharRewardDialogCallback() {
            @Override
            public void showRewardedAdOrLoad() {

            }

            @Override
            public void saveCanTime() {

            }
        });
        menuDialog.bindActivity(VoiceActionDubbingActivity.this);

        View statusBarView = findViewById(R.id.U0);
        // Sizes the placeholder view to the status-bar height so content starts below the
        // transparent status bar.
        statusBarView.getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);
        findViewById(R.id.d).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emptyView = findViewById(R.id.y);
        recyclerView = findViewById(R.id.v0);
        dubAdapter = new DubAdapter(VoiceActionDubbingActivity.this);
        recyclerView.setLayoutManager(new LinearLayoutManager(VoiceActionDubbingActivity.this));
        recyclerView.setAdapter(dubAdapter);

        dubAdapter.setListener(new DubAdapter.DubAdapterListener() {
            @Override
            public void onItemClick(View v, int pos) {

            }

            @Override
            public void onItemDelete(View v, int pos) {
                // pos must be a valid index into dubItems, or remove throws
                // IndexOutOfBoundsException.
                dubItems.remove(pos);
                // Redraws every row rather than only the removed one.
                dubAdapter.notifyDataSetChanged();
                // For example, deleting the only item leaves size 0 and shows the empty view; any
                // remaining item hides it.
                if (dubItems.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else
                    emptyView.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.r).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VoiceActionDubbingActivity.this, AIDubVoiceActivity.class));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // menuDialog is set in onCreate, so onCreate must have run first.
        menuDialog.release();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
