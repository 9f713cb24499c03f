/*
 * Lists the saved results for one voice, passed in as the "result_data" extra, by reading every
 * file in the cache subfolder named after its voice_id through JsonCacheStore. audioFiles and
 * audioItems are kept index-aligned: loading fills both in the same order and deleting removes the
 * same index from both, so an adapter position identifies both a file and its item. The list
 * reloads in onResume, which shows changes made by screens opened from here. The screen also shows
 * a banner ad, a rate button that opens a store listing, and an edit button gated on the
 * application's isReady flag.
 */
package com.galravia.voice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

import unnamed.ActivityCallbacks;
import unnamed.AdConfig;
import unnamed.DensityUtil;
import unnamed.JsonCacheStore;
import unnamed.RecordAdapter;
import unnamed.ScreenUtil;

public class AudioHistoryListActivity extends BaseActivity implements ActivityCallbacks.LoadingListener {

    /**
     * In the same order as audioItems; confirmDelete uses a list position to find the file to
     * remove.
     */
    public File[] audioFiles;
    public ArrayList<AiVoiceItemResponse> audioItems = new ArrayList<>();
    public View emptyView;
    public AiVoiceItemResponse voiceItem;
    public RecordAdapter recordAdapter;
    public RecyclerView recyclerView;

    public ActivityCallbacks menuDialog;

    public String getAdUnitId() {
        return AdConfig.bannerAdUnitId;
    }

    /**
     * After the user confirms, deletes the file at deleteIndex and drops that index from both the
     * array and the list. The array is rebuilt by two copies: with 4 files and deleteIndex 1,
     * element 0 is copied, then the 2 elements from index 2 land at 1 and 2, leaving 3.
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
                JsonCacheStore.INSTANCE.deleteFile(audioFiles[deleteIndex].getAbsolutePath());
                // keep the file array aligned with the item list
                File[] remainingFiles = new File[audioFiles.length - 1];
                System.arraycopy(audioFiles, 0, remainingFiles, 0, deleteIndex);
                System.arraycopy(audioFiles, deleteIndex + 1, remainingFiles, deleteIndex, audioFiles.length - deleteIndex - 1);
                audioFiles = remainingFiles;
                audioItems.remove(deleteIndex);
                recordAdapter.notifyDataSetChanged();
                // The empty view reappears once the last entry is removed.
                if (audioItems.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
        builder.show();
    }

    /**
     * Rebuilds audioItems from disk on each call; clearing first keeps repeated onResume calls
     * from duplicating entries. Needs voiceItem, which onCreate sets before onResume runs.
     */
    public final void loadAudioFiles() {

        File exportDirectory = new File(this.getCacheDir().toString() + "/" + voiceItem.voice_id);
        audioItems.clear();
        if (exportDirectory.isDirectory()) {
            audioFiles = exportDirectory.listFiles();
            for (int i = 0; i < audioFiles.length; i++) {
                AiVoiceItemResponse item = JsonCacheStore.INSTANCE.readItem(audioFiles[i].getAbsolutePath());
                audioItems.add(item);
            }
        }
        recordAdapter.setItems(audioItems);
        // Hidden first so that a reload which finds files clears an empty state left from earlier.
        emptyView.setVisibility(View.GONE);
        if (audioItems.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadingStarted() {
    }

    @Override
    public void onLoadingFinished() {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_audio_record_list);
        ScreenUtil.setTransparentStatusBar(this);

        ScreenUtil.setLightStatusBar(this);

        menuDialog = new ActivityCallbacks(this);

        menuDialog.setLoadingListener(this);
        menuDialog.attachView(this);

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

        recyclerView = this.findViewById(R.id.recycler_view);

        recordAdapter = new RecordAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(recordAdapter);

        // Must be read before the first onResume, since loadAudioFiles builds the folder path from
        // its voice_id.
        voiceItem = (AiVoiceItemResponse) getIntent().getSerializableExtra("result_data");

        recordAdapter.setOnItemClickListener(new RecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                switch (view.getId()) {
                    case R.id.delete_btn: {

                        confirmDelete(position);
                        break;
                    }
                    case R.id.magic_button: {
                        Intent i = new Intent(AudioHistoryListActivity.this, AIVoiceResultActivity.class);
                        i.putExtra("result_data", audioItems.get(position));
                        startActivity(i);
                        break;
                    }
                }
            }
        });

        findViewById(R.id.header_edit_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // While the application is not ready, the menu dialog is shown instead of opening
                // the editor.
                if (!VoiceApplication.getInstance().isReady) {

                    menuDialog.show();
                    return;
                }
                Intent i = new Intent(AudioHistoryListActivity.this, AIVoiceEditActivity.class);
                i.putExtra("result_data", voiceItem);
                startActivity(i);
            }
        });
        //广告栏
        AdView adView = new AdView(this);

        // Builds a standard banner with the unit id from getAdUnitId, adds it to its container and
        // requests an ad.
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(this.getAdUnitId());
        FrameLayout adContainerView = findViewById(R.id.ad_view_container);

        // 将AdView添加到 adContainerView
        adContainerView.addView(adView);

        // 创建一个 AdRequest 对象并使用其 build 函数构建一个 AdRequest 对象，该对象将包含我们当前的请求信息
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        View rate_btn = findViewById(R.id.rate_btn);
        rate_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens the listing in the store app when that package is installed, pinning the
                // intent to it; otherwise the listing opens as a web page in whatever app handles
                // the link.
                if (DensityUtil.isAppInstalled(DensityUtil.storePackageName)) {

                    Uri uri = Uri.parse("market://details?id=" + "com.example.videoeditor");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    intent.setPackage(DensityUtil.storePackageName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse("https://play.google.com/store/apps/details?id=com.example.videoeditor");
                    intent.setData(content_url);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        menuDialog.release();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading here, not only in onCreate, picks up files added or removed while another
        // screen was in front.
        loadAudioFiles();
    }
}
