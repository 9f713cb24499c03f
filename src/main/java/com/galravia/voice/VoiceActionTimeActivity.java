/*
 * Trims the audio named by the "url" intent extra: a MediaPlayer plays it, two seek bars read as
 * percentages mark a range, and FFmpeg cuts that range into a new mp3 in the public Downloads
 * folder. onCreate wires every view and listener, and one main-looper handler drives both the
 * once-a-second playback tick (message 1) and the result display (message 6). totalSeconds and
 * duration are set only when the player finishes preparing, so range arithmetic before that works
 * against zero. FFmpeg statistics are cached and shown as a percent of cutSeconds, and onDestroy
 * detaches that callback, stops the tick and releases the player.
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

import java.io.File;

import unnamed.ActivityCallbacks;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import unnamed.DensityUtil;
import com.arthenica.mobileffmpeg.FFmpeg;
import unnamed.ScreenUtil;
import unnamed.TimeFormatter;

public class VoiceActionTimeActivity extends BaseActivity implements ActivityCallbacks.LoadingListener {

    /**
     * Range bars whose progress is read as a percent of totalSeconds; startSeekBar begins at 100
     * and gives the cut's end, while endSeekBar gives where the cut begins.
     */
    public AppCompatSeekBar startSeekBar, endSeekBar;
    /**
     * Pixel width of startSeekBar, zero until the runnable posted in onCreate runs; both time
     * labels are positioned from it.
     */
    public int seekBarWidth = 0;
    /**
     * Pixels taken off each label's left margin so the label is shifted left of the thumb
     * position.
     */
    public int thumbOffset = DensityUtil.dpToPx(45.0F);
    public View closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.output_time_range_picker);
        ScreenUtil.setFullscreen(this);
        ScreenUtil.setTransparentStatusBar(this);
        progressView = findViewById(R.id.progress);
        resultView = findViewById(R.id.result_view);
        // Setting any click listener makes the overlay clickable, so taps on it are consumed
        // instead of reaching views beneath.
        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        pathView = findViewById(R.id.path_view);
        closeButton = findViewById(R.id.back2);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Sized to the status bar height so content clears the transparent status bar set just
        // above.
        View statusBarSpacer = findViewById(R.id.finish_time_icon);
        statusBarSpacer.getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only proceeds when startSeekBar is at or past endSeekBar; equal positions also
                // pass.
                if (startSeekBar.getProgress() < endSeekBar.getProgress()) {
                    Toast.makeText(VoiceActionTimeActivity.this, R.string.end_time_large, Toast.LENGTH_SHORT).show();
                } else {
                    // A null result means the path cannot be quoted, so the cut is abandoned
                    // before the progress view is shown.
                    String input = quoteArgument(getIntent().getStringExtra("url"));
                    if (input == null) {
                        Log.i("TAG", "Async command execution failed: unsupported input path.");
                        return;
                    }
                    progressView.setVisibility(View.VISIBLE);
                    // Each end is truncated to whole seconds separately: with totalSeconds 200,
                    // endSeekBar at 25 and startSeekBar at 75, the cut starts at 50 s and
                    // cutSeconds is 150 - 50 = 100.
                    String start = TimeFormatter.format((int)(endSeekBar.getProgress() * 0.01 * totalSeconds));
                    cutSeconds = (int)(startSeekBar.getProgress() * 0.01 * totalSeconds) - (int)(endSeekBar.getProgress() * 0.01 * totalSeconds);
                    String duration = TimeFormatter.format(cutSeconds);
                    // Named from epoch seconds, so two cuts finished within the same second get
                    // the same file name.
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VID_" + System.currentTimeMillis() / 1000 + ".mp3");
                    // Paths are quoted so spaces survive FFmpeg's argument splitting; -ss and -t
                    // take the formatted start and length.
                    FFmpeg.executeAsync(String.format("-i %s -ss %s -t %s -vcodec copy %s", input, start, duration, quoteArgument(file.getAbsolutePath())), new ExecuteCallback() {
                        @Override
                        public void apply(long executionId, int returnCode) {
                            // 0 means success, 255 means cancelled
                            if (returnCode == 0) {
                                outputPath = file.getAbsolutePath();
                                // The result view is shown through handler message 6 rather than
                                // directly from this callback.
                                handler.sendEmptyMessage(6);
                                Log.i("TAG", "Async command execution completed successfully.");
                            } else if (returnCode == 255) {
                                progressView.setVisibility(View.GONE);
                                Log.i("TAG", "Async command execution cancelled by user.");
                            } else {
                                progressView.setVisibility(View.GONE);
                                Toast.makeText(VoiceActionTimeActivity.this, R.string.tool_failed, Toast.LENGTH_SHORT).show();
                                Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                            }
                        }
                    });
                }
            }
        });
        // Bound to the main looper so both message kinds touch views on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case 1:
                    // The tick re-posts itself only while playing, so pausing or completion ends
                    // the loop until something posts message 1 again.
                    if (mediaPlayer.isPlaying()) {
                        positionText.setText(TimeFormatter.format(mediaPlayer.getCurrentPosition() / 1000));
                        handler.sendEmptyMessageDelayed(1, 1000);
                        // Progress is position as a percent of length, e.g. 45000 ms of 180000 ms
                        // gives 25.
                        playbackSeekBar.setProgress(mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());
                    }
                    break;
                case 6:
                    resultView.setVisibility(View.VISIBLE);
                    pathView.setText(outputPath);
                    break;
                }
            }
        };

        progressText = findViewById(R.id.progress_text);

        AppCompatTextView startTimeText, endTimeText;
        startTimeText = findViewById(R.id.start_time_text);
        endTimeText = findViewById(R.id.end_time_text);
        startSeekBar = findViewById(R.id.start_seek_bar);
        endSeekBar = findViewById(R.id.end_seek_bar);

        ConstraintLayout.LayoutParams endParams = (ConstraintLayout.LayoutParams) endTimeText.getLayoutParams();
        ConstraintLayout.LayoutParams startParams = (ConstraintLayout.LayoutParams) startTimeText.getLayoutParams();
        // Posted so the width is read after layout; the label starts at the right edge because
        // startSeekBar starts at 100.
        startSeekBar.post(new Runnable() {
            @Override
            public void run() {
                seekBarWidth = startSeekBar.getWidth();
                startTimeText.setText(TimeFormatter.format(totalSeconds));
                startParams.leftMargin = (int)(1.0f * seekBarWidth - thumbOffset);
                startTimeText.setLayoutParams(startParams);
            }
        });

        // Set before the listener is attached, so no change callback fires for this initial value.
        startSeekBar.setProgress(100);
        startSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                startTimeText.setText(TimeFormatter.format((int)(progress * 0.01 * totalSeconds)));
                // The label follows the thumb: at progress 50 on a 900 px bar the margin is 450
                // minus thumbOffset.
                startParams.leftMargin = (int)((1.0f * progress / 100) * seekBarWidth - thumbOffset);
                startTimeText.setLayoutParams(startParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startTimeText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startTimeText.setVisibility(View.VISIBLE);
            }
        });
        endSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                endTimeText.setText(TimeFormatter.format((int)(progress * 0.01 * totalSeconds)));
                endParams.leftMargin = (int)((1.0f * progress / 100) * seekBarWidth - thumbOffset);
                endTimeText.setLayoutParams(endParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        playButton = findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playOrPause();
            }
        });
        playbackSeekBar = findViewById(R.id.seek_bar);
        positionText = findViewById(R.id.position_text);
        durationText = findViewById(R.id.duration_text);
        playbackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            // Dragging pauses playback; the release handler below resumes it at the new spot.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_play);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Restarts the tick loop, then seeks by percent of duration in ms, e.g. progress
                // 50 of 180000 ms seeks to 90000.
                handler.sendEmptyMessageDelayed(1, 1000);
                mediaPlayer.seekTo((int)(seekBar.getProgress() * 0.01 * duration));
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.ic_pause);
            }
        });

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                positionText.setText(TimeFormatter.format(mp.getDuration() / 1000));
                playButton.setImageResource(R.drawable.ic_play);
            }
        });
        // Preparation is asynchronous; if setting the source throws, the error is only printed and
        // totalSeconds stays zero.
        try {
            mediaPlayer.setDataSource(getIntent().getStringExtra("url"));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // duration is in ms and totalSeconds in whole seconds; all range and label
                // arithmetic depends on these values.
                duration = mp.getDuration();
                totalSeconds = duration / 1000;
                durationText.setText(TimeFormatter.format(duration / 1000));
            }
        });

        registerStatisticsCallback();

        // Shows the shared interstitial if one is loaded, otherwise starts loading one for a later
        // screen.
        if (VoiceApplication.getInstance().interstitialAd != null) {
            // Set the FullScreenContentCallback on the interstitial ad to listen for
            // dismissal events.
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
                    // The shown ad is cleared and a fresh one requested, so the next screen does
                    // not get an already used ad.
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

            VoiceApplication.getInstance().interstitialAd.show(this);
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
        // Clearing the cache and the global callback stops further FFmpeg updates from reaching
        // this activity's views.
        statistics = null;
        Config.enableStatisticsCallback(null);
        // Pending ticks are dropped before the player is released, so no tick runs against a
        // released player.
        handler.removeMessages(1);
        mediaPlayer.release();

    }

    public MediaPlayer mediaPlayer;
    public AppCompatImageView playButton;
    public int duration;
    public AppCompatTextView durationText, positionText;
    public AppCompatSeekBar playbackSeekBar;
    public String outputPath;
    public Handler handler;
    public View progressView, resultView;
    public AppCompatTextView pathView;

    /**
     * Toggles playback and keeps the button icon in step; starting posts the first tick one second
     * later, which then keeps itself going.
     */
    public final void playOrPause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.ic_play);
            } else {
                handler.sendEmptyMessageDelayed(1, 1000);
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.ic_pause);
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

    public AppCompatTextView progressText;
    public int totalSeconds;
    /** Length of the running cut in whole seconds; updateProgressText measures against it. */
    public int cutSeconds;

    /**
     * Returns the value wrapped in double quotes when it has none, otherwise in single quotes when
     * it has none, e.g. a path containing a double quote gets single quotes; a trailing backslash,
     * or both quote kinds, yields null.
     */
    private static String quoteArgument(String value) {
        String text = String.valueOf(value);
        if (text.endsWith("\\")) {
            return null;
        }
        if (text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }
        if (text.indexOf('\'') < 0) {
            return "'" + text + "'";
        }
        return null;
    }

    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingFinished() {

    }

    /**
     * Most recent FFmpeg statistics update, read by updateProgressText.
     */
    public Statistics statistics;

    /**
     * Registers a listener for FFmpeg statistics. Each update is cached in statistics and shown as
     * a percentage.
     */
    public void registerStatisticsCallback() {
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                statistics = newStatistics;
                updateProgressText();
            }
        });
    }

    public void updateProgressText() {
        Statistics stats = statistics;
        // Skips updates before any statistics arrive and avoids dividing by a zero cut length.
        if (stats == null || cutSeconds == 0) {
            return;
        }
        // Processed time in ms over the cut length in ms, e.g. 30000 of 120 s gives 25. The 1000L
        // makes the denominator a long.
        final int percent = (int)(stats.getTime() * 100 / (cutSeconds * 1000L));
        // Statistics arrive through FFmpeg's callback, so the text is set via runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(percent + "%");
            }
        });
    }


}
