/*
 * Re-encodes the intent's "url" audio to an MP3 at a bitrate picked on a seek bar, while a
 * MediaPlayer previews the source. onCreate prepares the player asynchronously and wires the
 * playback controls. Those controls use a once-a-second message 1 to move the time label and
 * progress bar. onCreate also wires the re-edit button that starts FFmpeg. FFmpeg statistics
 * become a percentage once the player has reported the duration, and a return code of 0 posts
 * message 6, which shows the saved path. An interstitial ad held by VoiceApplication is shown on
 * entry when one is loaded; otherwise a new one is requested.
 */
package com.galravia.voice;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.File;

import unnamed.ActivityCallbacks;
import unnamed.DensityUtil;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import unnamed.ScreenUtil;
import unnamed.TimeFormatter;

public class VoiceActionCompressActivity extends BaseActivity implements ActivityCallbacks.LoadingListener {
    /**
     * Made visible when a compression starts, and hidden when FFmpeg returns a nonzero code.
     */
    public View progressOverlay;
    public Statistics statistics;
    public AppCompatTextView percentText;
    public AppCompatSeekBar bitrateBar;
    /**
     * Bitrate bar width in px. It stays 0 until the posted runnable reads it after layout, and
     * label positions are computed from it.
     */
    public int seekBarWidth = 0;
    public AppCompatImageView playPauseButton;
    public AppCompatSeekBar progressBar;
    public AppCompatTextView currentTimeText;
    public AppCompatTextView durationText;

    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingFinished() {

    }

    /**
     * Both durations are set in onPrepared and stay 0 until then. durationMs drives seeking and
     * durationSeconds the compression percentage.
     */
    public int durationMs;
    public int durationSeconds;
    public MediaPlayer mediaPlayer;
    public Handler handler;
    public String outputPath;
    public View previewButton;
    public AppCompatTextView pathText;
    /**
     * 13 dp converted to px, subtracted from the label's computed left margin.
     */
    public int thumbOffset = DensityUtil.dpToPx(13.0F);
    public View backButton;


    /**
     * Process-wide FFmpeg listener; each report is stored and passed to updateProgress. onDestroy
     * clears it with null.
     */
    public void registerStatisticsCallback() {
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                statistics = newStatistics;
                updateProgress();
            }
        });
    }

    /**
     * When playing, pauses and shows the play icon. Otherwise it starts playback, shows the stop
     * icon and schedules the first message 1 tick a second later.
     */
    public final void togglePlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playPauseButton.setImageResource(R.drawable.person_processing_play_button);
            } else {
                handler.sendEmptyMessageDelayed(1, 1000);
                mediaPlayer.start();
                playPauseButton.setImageResource(R.drawable.person_processing_stop_button);
            }
        } else {
            try {
                mediaPlayer.start();
                handler.sendEmptyMessageDelayed(1, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void updateProgress() {
        if (statistics == null) {
            return;
        }
        // no percentage before preparation or for audio under one second (durationSeconds is 0)
        if (durationSeconds == 0) return;
        // getTime is the position FFmpeg has reached in ms. For a 200 s source, a time of 50000
        // gives 50000 × 100 / 200000 = 25.
        int progress = (int) (statistics.getTime() * 100 / (durationSeconds * 1000L));
        // Posted to the UI thread because statistics may arrive on another thread.
        VoiceActionCompressActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                percentText.setText(progress + "%");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_compress);
        ScreenUtil.setTransparentStatusBar(this);
        ScreenUtil.hideNavigationBar(this);

        this.progressOverlay = findViewById(R.id.rl_progress);
        previewButton = findViewById(R.id.btn_play);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        this.pathText = findViewById(R.id.txt_result);
        this.backButton = findViewById(R.id.btn_back);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 状态栏占位视图高度
        findViewById(R.id.status_bar_spacer).getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);

        findViewById(R.id.view_progress_right_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.sb_re_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressOverlay.setVisibility(View.VISIBLE);
                // Named from whole clock seconds, e.g. 1234567890123 ms gives VID_1234567890.mp3
                // in the public Downloads folder.
                final File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VID_" + System.currentTimeMillis() / 1000 + ".mp3");
                // The -ab value is the bar's percent of 240000, formatted by %s as a double:
                // progress 50 gives 0.5 × 240000 = "120000.0". String.valueOf turns a missing url
                // extra into the text "null".
                String command = String.format(
                        "-i %s -ab %s %s",
                        TransActionMp3Activity.quoteArgument(String.valueOf(getIntent().getStringExtra("url"))),
                        bitrateBar.getProgress() * 0.01 * 240000.0,
                        TransActionMp3Activity.quoteArgument(outputFile.getAbsolutePath())
                );
                FFmpeg.executeAsync(command, new ExecuteCallback() {

                    @Override
                    public void apply(long executionId, int returnCode) {
                        // Only success posts message 6; a failure hides the overlay and toasts.
                        if (returnCode == 0) {
                            outputPath = outputFile.getAbsolutePath();
                            handler.sendEmptyMessage(6);
                            Log.i("TAG", "Async command execution completed successfully.");
                        } else if (returnCode == 255) {
                            // 255 is logged as a cancel and hides the overlay without a toast.
                            progressOverlay.setVisibility(View.GONE);
                            Log.i("TAG", "Async command execution cancelled by user.");
                        } else {
                            progressOverlay.setVisibility(View.GONE);
                            Toast.makeText(VoiceActionCompressActivity.this, R.string.tool_failed, Toast.LENGTH_SHORT).show();
                            Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                        }
                    }
                });
            }
        });
        // Main-looper handler: message 1 is the playback tick, and message 6 is the compression
        // result.
        this.handler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    // The tick reschedules itself only while playing. A pause or the end of
                    // playback ends the chain until another start posts a new 1.
                    if (mediaPlayer.isPlaying()) {
                        currentTimeText.setText(TimeFormatter.format(mediaPlayer.getCurrentPosition() / 1000));
                        handler.sendEmptyMessageDelayed(1, 1000);
                        // The bar position is the percent of the duration, e.g. 30000 of 120000 ms
                        // gives 25.
                        progressBar.setProgress(mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());
                    }
                } else if (msg.what == 6) {
                    previewButton.setVisibility(View.VISIBLE);
                    pathText.setText(outputPath);
                }
            }
        };

        this.percentText = findViewById(R.id.txt_progress);
        this.bitrateBar = findViewById(R.id.sb_bitrate_editor);
        final AppCompatTextView label = findViewById(R.id.txt_bitrate_label);
        // The bitrate label is moved by editing these constraint params on every bar change.
        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) label.getLayoutParams();
        // 监听布局渲染完成，获取准确宽度
        bitrateBar.post(new Runnable() {
            @Override
            public void run() {
                // Until this runs the width is 0, so any label position is just -thumbOffset.
                seekBarWidth = bitrateBar.getWidth();
            }
        });

        // The 10% default is set before the listener is attached, so it does not update the label
        // text or position.
        bitrateBar.setProgress(10);
        bitrateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                label.setText(progress + "%");
                // 动态计算文字位置
                layoutParams.leftMargin = (int) (progress * 1.0f / 100 * seekBarWidth - thumbOffset);
                label.setLayoutParams(layoutParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Both touch start and touch end leave the label visible.
                label.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                label.setVisibility(View.VISIBLE);
            }
        });


        this.playPauseButton = findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        this.progressBar = findViewById(R.id.sb_progress);
        this.currentTimeText = findViewById(R.id.txt_current_seek_time_label);
        this.durationText = findViewById(R.id.txt_duration);
        // 监听进度条变化（拖动进度条时跳转播放位置）
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 拖动进度条时暂停播放
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseButton.setImageResource(R.drawable.person_processing_play_button);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 松开进度条时，从拖动位置继续播放
                handler.sendEmptyMessageDelayed(1, 1000);
                // Seeks to the bar's percent of durationMs, e.g. 40 on 120000 ms gives 48000 ms.
                // Playback then resumes even if it was paused before the drag.
                mediaPlayer.seekTo((int) (0.01 * seekBar.getProgress() * durationMs));
                mediaPlayer.start();
                playPauseButton.setImageResource(R.drawable.person_processing_stop_button);
            }
        });

        // Failures from setDataSource or prepareAsync below are only printed, which leaves
        // durationMs and durationSeconds at 0.
        this.mediaPlayer = new MediaPlayer();


        // 播放结束回调
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Shows the full duration at the end. The pending tick finds isPlaying false and
                // does not reschedule.
                currentTimeText.setText(TimeFormatter.format(mp.getDuration() / 1000));
                playPauseButton.setImageResource(R.drawable.person_processing_play_button);
            }
        });

        try {
            mediaPlayer.setDataSource(getIntent().getStringExtra("url"));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The prepared listener is attached right after this on the main thread. Its callback
        // arrives through the looper, so it cannot fire before onCreate returns.
        // 音频准备就绪回调（加载完成后执行）
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // For example, 125400 ms gives durationSeconds 125, which lets updateProgress
                // compute percentages.
                durationMs = mp.getDuration();
                durationSeconds = durationMs / 1000;

                durationText.setText(TimeFormatter.format(durationMs / 1000));
            }
        });
        // Registered during setup; FFmpeg only runs later, on a re-edit click.
        registerStatisticsCallback();

        // Shared ad slot on VoiceApplication. If an ad is loaded, it gets callbacks and is shown
        // now; otherwise a load is requested for later.
        if (VoiceApplication.getInstance().interstitialAd != null) {
            VoiceApplication.getInstance().interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    // Called when a click is recorded for an ad.
                    Log.d("TAG", "Ad was clicked.");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    Log.d("TAG", "Ad dismissed fullscreen content.");
                    // Dismissal and a failed show both clear the shared slot and request a fresh
                    // ad, so later screens find either null or a newly loaded one.
                    VoiceApplication.getInstance().interstitialAd = null;
                    VoiceApplication.getInstance().loadInterstitialAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    Log.e("TAG", "Ad failed to show fullscreen content.");
                    VoiceApplication.getInstance().interstitialAd = null;
                    VoiceApplication.getInstance().loadInterstitialAd();

                }

                @Override
                public void onAdImpression() {
                    // Called when an impression is recorded for an ad.
                    Log.d("TAG", "Ad recorded an impression.");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.
                    Log.d("TAG", "Ad showed fullscreen content.");
                }
            });
            InterstitialAd ad = VoiceApplication.getInstance().interstitialAd;
            ad.show(VoiceActionCompressActivity.this);
        } else {
            VoiceApplication.getInstance().loadInterstitialAd();
        }


    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops statistics updates, drops pending playback ticks and frees the player.
        statistics = null;
        Config.enableStatisticsCallback(null);
        handler.removeMessages(1);
        mediaPlayer.release();
    }

}
