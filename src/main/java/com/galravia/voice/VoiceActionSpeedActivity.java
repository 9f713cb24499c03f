/*
 * Plays the audio named by the "url" intent extra and re-encodes it with FFmpeg's atempo filter,
 * at the speed picked on a seek bar, into an mp3 in the public Downloads folder. onCreate wires
 * the views, a main-thread handler, the MediaPlayer, the interstitial ad and the FFmpeg statistics
 * hook. The confirm button starts the async conversion, and statistics updates drive a percent
 * label. Success posts message 6 to show the result panel. durationMs and durationSeconds are set
 * only once the player is prepared, and both the percent and the seek math depend on them.
 * onDestroy unhooks the global statistics callback, drops pending refresh messages and releases
 * the player.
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

public class VoiceActionSpeedActivity extends BaseActivity implements ActivityCallbacks.LoadingListener {
    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingFinished() {

    }

    public void registerStatisticsCallback() {
        // The callback is registered in the library's global Config, so it stays active until
        // onDestroy passes null; each update is stored and turned into a percentage.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                statistics = newStatistics;
                updateProgressPercent();
            }
        });
    }

    /**
     * Pausing leaves message 1 to stop itself, because the handler reschedules only while the
     * player is playing. Starting queues a fresh refresh one second out.
     */
    public final void togglePlayback() {
        if(mediaPlayer != null ) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setImageResource(R.mipmap.play);
            } else {
                handler.sendEmptyMessageDelayed(1, 1000);
                mediaPlayer.start();
                playButton.setImageResource(R.mipmap.stop);
            }
        }else {
            try {
                mediaPlayer.start();
                handler.sendEmptyMessageDelayed(1, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Handler handler;
    public View loadingView;
    public View backButton;
    public Statistics statistics;
    public View panelView;
    public AppCompatTextView progressText;
    /**
     * Called from the FFmpeg statistics thread, so the label text is set through runOnUiThread.
     */
    public void updateProgressPercent(){
        // no percentage before the source duration is known
        if(statistics == null || durationSeconds == 0){return;}
        // The cast to long keeps durationSeconds*1000 from overflowing int. With durationSeconds
        // 120, a getTime() of 60000 gives 60000*100/120000 = 50.
        final int percent = (int) (statistics.getTime()*100/((long) durationSeconds*1000));

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(percent + "%");
            }
        });
    }
    public AppCompatTextView pathTextView;
    public AppCompatSeekBar speedSeekBar;
    public AppCompatSeekBar playbackSeekBar;
    public AppCompatImageView playButton;
    public AppCompatTextView currentTimeText, durationText;
    public MediaPlayer mediaPlayer;
    public String outputPath;
    /**
     * Both stay 0 until onPrepared runs, so until then updateProgressPercent shows nothing.
     */
    public int durationSeconds, durationMs;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_speed);
        ScreenUtil.setTransparentStatusBar(this);
        ScreenUtil.setLightStatusBar(this);
        loadingView = findViewById(R.id.page_loading_layout);
        panelView = findViewById(R.id.result_panel_container);
        // An empty listener still makes the panel clickable, so taps on it are consumed instead of
        // reaching the views underneath.
        panelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        pathTextView = findViewById(R.id.output_path_text);
        backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Sizes the placeholder to the status bar height, because the status bar is made
        // transparent above and content would otherwise sit under it.
        findViewById(R.id.status_bar_holder).getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.confirmed_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingView.setVisibility(View.VISIBLE);
                // The name uses whole seconds since the epoch, for example VID_1700000000.mp3, so
                // two conversions started within the same second get the same path.
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File file = new File(dir, "VID_" + System.currentTimeMillis()/1000 + ".mp3");
                // The tempo factor is the speed bar progress divided by 10: progress 15 gives
                // atempo=1.5, and the default 10 gives 1.0. Both paths are wrapped by
                // quoteArgument so spaces stay inside one argument.
                FFmpeg.executeAsync(String.format("-i %s -af atempo=%s %s", quoteArgument(getIntent().getStringExtra("url")), speedSeekBar.getProgress()*1.0f/10,
                        quoteArgument(file.getAbsolutePath())), new ExecuteCallback() {
                    @Override
                    public void apply(long executionId, int returnCode) {
                        // 0 means success and 255 means cancel in the library's return codes. Any
                        // other code is treated as a failure and shown in a toast.
                        if (returnCode == 0) {
                            // outputPath must be set before message 6 is sent, because the handler
                            // reads it to fill the result panel.
                            outputPath = file.getAbsolutePath();
                            handler.sendEmptyMessage(6);
                            Log.i("TAG", "Async command execution completed successfully.");
                        } else if (returnCode == 255) {
                            loadingView.setVisibility(View.GONE);
                            Log.i("TAG", "Async command execution cancelled by user.");
                        } else {
                            loadingView.setVisibility(View.GONE);
                            Toast.makeText(VoiceActionSpeedActivity.this, R.string.tool_failed, Toast.LENGTH_SHORT).show();
                            Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                        }
                    }
                });
            }
        });
        // 1: refresh the playback position every second, 6: show the converted file
        handler = new Handler(Looper.getMainLooper()){
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 1:
                        // Rescheduling only while playing means pause or completion ends the
                        // once-per-second loop without removing messages.
                        if(mediaPlayer.isPlaying()){
                            currentTimeText.setText(TimeFormatter.format(mediaPlayer.getCurrentPosition()/1000));
                            handler.sendEmptyMessageDelayed(1, 1000);
                            // Position as a percentage of duration: at 30000 ms of a 120000 ms
                            // track the bar goes to 25.
                            playbackSeekBar.setProgress(mediaPlayer.getCurrentPosition()*100/mediaPlayer.getDuration());
                        }
                        break;
                    case 6:
                        panelView.setVisibility(View.VISIBLE);
                        pathTextView.setText(outputPath);
                        break;
                }
            }
        };

        progressText = findViewById(R.id.progress_text);
        speedSeekBar = findViewById(R.id.speed_seek_bar);

        final AppCompatTextView speedLabel = findViewById(R.id.speed_label);
        final ConstraintLayout.LayoutParams speedLabelLayoutParams = (ConstraintLayout.LayoutParams) speedLabel.getLayoutParams();
        // The width is known only after layout, so it is read in a posted runnable. Until then
        // seekBarWidth is 0 and the label margin is just -thumbOffset.
        speedSeekBar.post(new Runnable() {
            @Override
            public void run() {
                seekBarWidth = speedSeekBar.getWidth();
            }
        });
        // Set before the listener is attached, so the label is not positioned for this initial
        // value.
        speedSeekBar.setProgress(10);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedLabel.setText(progress*1.0f/10+"x");
                // Maps progress 5 to the left edge and 20 to the full width, then shifts left by
                // thumbOffset. With a 600 px bar, progress 10 gives (5/15)*600 - thumbOffset = 200
                // - thumbOffset.
                speedLabelLayoutParams.leftMargin = (int) ((progress - 5)*1.0f/15*seekBarWidth-thumbOffset);
                speedLabel.setLayoutParams(speedLabelLayoutParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                speedLabel.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                speedLabel.setVisibility(View.VISIBLE);
            }
        });

        playButton = findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });

        playbackSeekBar = findViewById(R.id.progress_bar);
        currentTimeText = findViewById(R.id.current_time_label);
        durationText = findViewById(R.id.duration_text);
        // Playback pauses while the user drags and resumes at the dropped position, so the refresh
        // loop does not fight the drag.
        playbackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(mediaPlayer != null && mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                    playButton.setImageResource(R.mipmap.play);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.sendEmptyMessageDelayed(1, 1000);
                // Converts the 0–100 bar value back to milliseconds using durationMs: progress 25
                // on a 120000 ms track seeks to 30000.
                mediaPlayer.seekTo((int) ((seekBar.getProgress()*0.01)*durationMs));
                mediaPlayer.start();
                playButton.setImageResource(R.mipmap.stop);
            }
        });
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Shows the full length on completion, because the refresh loop stops before the
                // final second is drawn.
                currentTimeText.setText(TimeFormatter.format(mediaPlayer.getDuration()/1000));
                playButton.setImageResource(R.mipmap.play);
            }
        });
        try {
            mediaPlayer.setDataSource(getIntent().getStringExtra("url"));
            // Preparation is asynchronous, so the duration fields are filled later in onPrepared.
            // A failed setDataSource is only printed, which leaves the durations at 0.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                durationMs = mediaPlayer.getDuration();
                durationSeconds = durationMs / 1000;
                durationText.setText(TimeFormatter.format(durationMs/1000));
            }
        });

        // If the application already holds a loaded interstitial, it is shown now. Otherwise a
        // load is started so one is ready on a later visit.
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
                    // The shown ad is cleared from the shared field and a new one is requested, so
                    // the next screen does not show this ad again.
                    VoiceApplication.getInstance().interstitialAd = null;
                    VoiceApplication.getInstance().loadInterstitialAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    Log.e("TAG", "Ad failed to show fullscreen content.");
                    // A failed show is handled the same way as a dismissal: drop the reference and
                    // load a replacement.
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
            InterstitialAd interstitialAd = VoiceApplication.getInstance().interstitialAd;
            interstitialAd.show(this);
        } else {
            VoiceApplication.getInstance().loadInterstitialAd();
        }
        // Registered last, after the views it updates have been looked up.
        registerStatisticsCallback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        statistics = null;
        // Passing null detaches this activity from the library-wide hook, so later conversions do
        // not call into a destroyed screen.
        Config.enableStatisticsCallback(null);
        // Removes any queued refresh so the handler does not read the player after it is released
        // on the next line.
        handler.removeMessages(1);
        mediaPlayer.release();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
    /**
     * 13 dp in pixels, subtracted from the label margin so the label lines up with the thumb.
     * seekBarWidth is filled after layout.
     */
    public int thumbOffset = DensityUtil.dpToPx(13.0f), seekBarWidth = 0;

    /**
     * Wraps value in double quotes for the FFmpeg command string. Each embedded double quote
     * becomes: close quote, a double quote inside single quotes, reopen quote. A null value
     * becomes a pair of double quotes with nothing between them.
     */
    private static String quoteArgument(String value) {
        if (value == null) {
            return "\"\"";
        }
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"') {
                quoted.append("\"'\"'\"");
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
