/*
 * Builds an audio mixing screen: the user picks audio files through the system content picker,
 * each readable file is listed with its duration, and a mix button runs FFmpeg's amix filter over
 * all listed files to write one MP3 into the public Downloads folder. Adding a file prepares it in
 * a MediaPlayer to learn its length, and the longest length seen is kept in maxDuration. While
 * FFmpeg runs, its statistics listener turns processed time into a percentage against that longest
 * length. On success the output path is handed to the main-thread handler, which shows it in the
 * header. An interstitial ad is also shown on entry when one is already loaded.
 */
package com.galravia.voice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.File;
import java.util.ArrayList;

import unnamed.ActivityCallbacks;
import unnamed.AudioListAdapter;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import unnamed.ScreenUtil;
import unnamed.TimeFormatter;
import unnamed.FileUtils;

public class VoiceActionMixActivity extends BaseActivity implements ActivityCallbacks.LoadingListener {
    private RecyclerView recyclerView;
    private AudioListAdapter adapter;
    private View emptyView;
    /**
     * Backing list for the adapter; an entry is appended only after its MediaPlayer has prepared,
     * so every item carries a known duration.
     */
    private ArrayList<AiVoiceLocalItem> items = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private View backButton;
    private AppCompatTextView progressText;
    /**
     * Latest FFmpeg statistics, written by the listener and read by updateProgress; set back to
     * null in onDestroy.
     */
    private Statistics statistics;
    private View progressView;
    /**
     * Longest clip length in whole seconds among the files added so far; it only ever rises, and
     * deleting an item does not lower it.
     */
    private int maxDuration;
    /**
     * Absolute path of the last successful mix, set just before message 6 is sent so the handler
     * can display it.
     */
    private String outputPath;
    private Handler handler;
    private View headerView;
    private AppCompatTextView resultText;


    /**
     * Each statistics object handed to the listener replaces statistics and refreshes the percentage
     * at once. Registered once per onCreate.
     */
    public void registerStatisticsCallback() {
        // Config keeps one process-wide statistics listener, so this call replaces any earlier
        // one; onDestroy passes null to detach it.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                statistics = newStatistics;
                updateProgress();
            }
        });
    }


    /**
     * A path is accepted only if one quote kind is absent, so quoteArgument can wrap it, and it
     * does not end in a backslash, which would sit against the closing quote.
     */
    private static boolean isQuotable(String value) {
        return !(value.indexOf('"') >= 0 && value.indexOf('\'') >= 0) && !value.endsWith("\\");
    }

    private static String quoteArgument(String value) {
        // Double quotes are used unless the value already has one, in which case single quotes are
        // used; for example, a"b.mp3 becomes 'a"b.mp3'.
        char quote = value.indexOf('"') < 0 ? '"' : '\'';
        return quote + value + quote;
    }

    /**
     * Empty paths and paths that cannot be quoted are dropped silently; otherwise the item is
     * added later, from the prepared callback, not from this method.
     */
    public final void addAudioFile(String path) {
        if (TextUtils.isEmpty(path) || !isQuotable(path)) {
            return;
        }
        // One player is reused for probing, so the previous one is stopped and released before a
        // new file is probed.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
        } catch (Exception e) {
            e.printStackTrace();
            // a file the player cannot open is not listed
            return;
        }
        // Preparation runs asynchronously; the duration becomes readable only inside onPrepared,
        // where the list entry is built.
        mediaPlayer.prepareAsync();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                AiVoiceLocalItem aiVoiceLocalItem = new AiVoiceLocalItem();
                // Integer division truncates, so a 1999 ms clip counts as 1 second and a 900 ms
                // clip as 0.
                int seconds = mediaPlayer.getDuration() / 1000;
                if (seconds > maxDuration) {
                    maxDuration = seconds;
                }
                aiVoiceLocalItem.time = TimeFormatter.format(seconds);
                aiVoiceLocalItem.name = new File(path).getName();
                aiVoiceLocalItem.url = path;
                items.add(aiVoiceLocalItem);
                adapter.setItems(items);
                if (items.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
    }

    public void updateProgress() {
        // The field is copied to a local so the null check and the read below use the same object
        // even if the listener replaces it meanwhile.
        Statistics statistics = this.statistics;
        // Clips shorter than one second leave the longest duration at zero
        if (statistics == null || maxDuration <= 0) {
            return;
        }
        // Statistics time is in milliseconds, hence the factor of 1000 on the duration; 45000 ms
        // processed against a 90 s longest clip gives 45000*100/90000 = 50.
        final int progress = (int) ((statistics.getTime() * 100) / (maxDuration * 1000L)); // 计算百分比
        // This runs from the FFmpeg statistics listener, so the text view is updated only through
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(progress + "%");
            }
        });
    }

    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingFinished() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 666 is the request code of the audio picker started from the add button or after the
        // storage permission is granted.
        if (resultCode == Activity.RESULT_OK && requestCode == 666) {
            addAudioFile(FileUtils.getPath(this, data.getData()));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_mix);
        ScreenUtil.setTransparentStatusBar(this);
        ScreenUtil.setFullscreen(this);
        progressText = findViewById(R.id.progress_text_view);
        progressView = findViewById(R.id.progress_layout);
        headerView = findViewById(R.id.filter_header_view);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        resultText = findViewById(R.id.result_text_view);
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        emptyView = findViewById(R.id.empty_layout);
        View statusBarSpacer = findViewById(R.id.action_bar_include);
        statusBarSpacer.getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);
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
                // amix needs at least two inputs, so with fewer the user only gets a tip.
                if (items.size() < 2) {
                    Toast.makeText(VoiceActionMixActivity.this, R.string.mix_tip, Toast.LENGTH_SHORT).show();
                    return;
                }
                progressView.setVisibility(View.VISIBLE);
                // The name uses epoch seconds, so two mixes started within the same second get the
                // same file name.
                final File outFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VID_" +System.currentTimeMillis()/1000+".mp3");
                StringBuilder ffmpegArgs = new StringBuilder();
                // 添加所有输入文件
                for (int i = 0; i < items.size(); i++) {
                    // Each input becomes -i followed by its quoted path and a space, so the
                    // arguments are joined into one command string.
                    ffmpegArgs.append("-i ").append(quoteArgument(items.get(i).url)).append(" ");
                }

// 构建 filter_complex 参数
                String filterComplex = "-filter_complex amix=inputs="+items.size()+":duration=longest "+quoteArgument(outFile.getAbsolutePath());
// 执行混音命令
                String command = ffmpegArgs.toString()+filterComplex;
                FFmpeg.executeAsync(command, new ExecuteCallback() {
                    @Override
                    public void apply(long executionId, int returnCode) {
                        // 0: success, 255: cancelled
                        if (returnCode == 0) {
                            outputPath = outFile.getAbsolutePath();
                            // The result is shown through the main-looper handler rather than
                            // directly from this callback.
                            handler.sendEmptyMessage(6);
                            Log.i("TAG", "Async command execution completed successfully.");
                        } else if (returnCode == 255) {
                            progressView.setVisibility(View.GONE);
                            Log.i("TAG", "Async command execution cancelled by user.");
                        } else {
                            progressView.setVisibility(View.GONE);
                            Toast.makeText(VoiceActionMixActivity.this, R.string.tool_failed, Toast.LENGTH_SHORT).show();
                            Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                        }
                    }
                });

            }
        });

        // Bound to the main looper so view changes for message 6 happen on the UI thread whichever
        // thread sends it.
        handler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 6) {
                    headerView.setVisibility(View.VISIBLE);
                    resultText.setText(outputPath);
                }
            }
        };
        recyclerView = findViewById(R.id.rv_normal);
        adapter = new AudioListAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        AiVoiceItemResponse aiVoiceItemResponse = (AiVoiceItemResponse) getIntent().getSerializableExtra("result_data");
        adapter.setOnItemChildClickListener(new AudioListAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(View view, int position) {
                int id = view.getId();
                if (id == R.id.item_delete_view) {
                    // maxDuration is left unchanged here, so progress is still measured against
                    // the longest clip ever added.
                    items.remove(position);
                    adapter.refresh();
                    if (items.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        });
        View addView = findViewById(R.id.add_item_view);
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker is opened only once the write permission is held; otherwise the
                // request with code 2 is made and onRequestPermissionsResult opens the picker if
                // it is granted.
                if (ContextCompat.checkSelfPermission(VoiceActionMixActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(VoiceActionMixActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                } else {
                    Intent audioIntent=new Intent(Intent.ACTION_GET_CONTENT);
                    audioIntent.setType("audio/*");
                    startActivityForResult(audioIntent, 666);
                }
            }
        });
        // 注册一个回调来处理进度更新
        registerStatisticsCallback();
        // The app-wide interstitial is shown only if one is already loaded; otherwise a load is
        // started so a later screen can show it.
        if (VoiceApplication.getInstance().interstitialAd != null) {
            VoiceApplication.getInstance().interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()  {
                @Override
                public void onAdClicked() {
                    Log.d("TAG", "Ad was clicked.");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("TAG", "Ad dismissed fullscreen content.");
                    // A shown or failed ad is cleared from the application and a fresh one is
                    // requested, so the same object is never shown twice.
                    VoiceApplication.getInstance().interstitialAd = null;
                    VoiceApplication.getInstance().loadInterstitialAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.e("TAG", "Ad failed to show fullscreen content.");
                    VoiceApplication.getInstance().interstitialAd = null;
                    VoiceApplication.getInstance().loadInterstitialAd();
                }

                @Override
                public void onAdImpression() {
                    Log.d("TAG", "Ad recorded an impression.");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d("TAG", "Ad showed fullscreen content.");
                }
            });
            InterstitialAd interstitialAd = VoiceApplication.getInstance().interstitialAd;
            interstitialAd.show(this);
        } else {
            VoiceApplication.getInstance().loadInterstitialAd();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The statistics are cleared and the global listener removed so FFmpeg no longer calls
        // into this finished activity.
        statistics = null;
        Config.enableStatisticsCallback(null);
        if (mediaPlayer != null) mediaPlayer.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 matches the storage request made by the add button; the picker opens only when
        // the first result is granted.
        if (requestCode == 2 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent audioIntent=new Intent(Intent.ACTION_GET_CONTENT);
            audioIntent.setType("audio/*");
            startActivityForResult(audioIntent, 666);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
