/*
 * Builds an MP4 that pairs the video stream of the intent's "url" file with the audio stream of
 * its "voiceUrl" file, then shows the saved path. onCreate wires the views and registers the
 * FFmpeg statistics callback and a main-looper handler. It then calls loadVideoInfo, which reads
 * the duration and frame size through a MediaMetadataRetriever that stays open. After layout, the
 * preview is sized and message 8 is sent. The handler draws the first frame and sends 5 to start
 * FFmpeg; a zero return code then posts 6 to reveal the result. Progress percentages come from
 * FFmpeg statistics divided by the whole-second duration.
 */
package com.galravia.voice;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;

import java.io.File;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import unnamed.ScreenUtil;

public class TransActionVideoMp3Activity extends BaseActivity   {
    public AppCompatTextView progressText;
    public Statistics statistics;
    public View progressView;
    public View previewContainer;
    public View playButton;
    public AppCompatTextView resultText;
    /**
     * Whole seconds of the source, truncated by loadVideoInfo, so 2999 ms becomes 2. It is the
     * divisor for the progress percentage.
     */
    public int duration;
    public AppCompatImageView thumbnailView;
    public String url;
    /**
     * Opened in loadVideoInfo and kept open so the handler can grab the first frame later. It is
     * released in onDestroy.
     */
    public MediaMetadataRetriever retriever;
    public Handler handler;
    /**
     * Set only when FFmpeg returns 0, just before message 6 displays it.
     */
    public String outputPath;
    public String voiceUrl;
    public View backButton;

    /**
     * Registers a process-wide FFmpeg statistics listener; each report is stored and turned into a
     * percentage. onDestroy passes null to remove it.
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

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    public final void loadVideoInfo(String filePath) {
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);

            // 获取视频时长（毫秒）
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Integer division of the millisecond value, e.g. 125400 ms gives 125.
            duration = Integer.parseInt(durationStr) / 1000;

            // 获取视频宽高
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            // Posting waits until the container has been laid out, so getWidth and getHeight
            // return real sizes instead of 0.
            previewContainer.post(new Runnable() {
                @Override
                public void run() {
                    if (widthStr == null || heightStr == null) {
                        // An audio-only file has no picture to size; FFmpeg then reports it.
                        handler.sendEmptyMessage(8);
                        return;
                    }
                    final int containerHeight = previewContainer.getHeight();
                    // Ratios are height over width. A 1000x1500 container gives 1.5, and a
                    // 1920x1080 landscape video gives 0.5625, so the video is the wider one.
                    float containerRatio = containerHeight * 1.0f / previewContainer.getWidth();
                    float videoRatio = Integer.parseInt(heightStr) * 1.0f / Integer.parseInt(widthStr);

                    FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) thumbnailView.getLayoutParams();
                    // A video relatively wider than the container takes the container width;
                    // otherwise it takes the container height.
                    if (videoRatio < containerRatio) {
                        // In that example the height is 1000 × 0.5625 = 562 px, and the width
                        // below becomes 562 / 0.5625 ≈ 999 px.
                        frameLayoutParams.height = (int) (previewContainer.getWidth() * videoRatio);
                    } else {
                        frameLayoutParams.height = containerHeight;
                    }
                    // Width follows from the chosen height to keep the video's aspect. A 720x1280
                    // portrait video in the same container takes height 1500 and width 1500 /
                    // 1.777… ≈ 843.
                    frameLayoutParams.width = (int) (frameLayoutParams.height / videoRatio);

                    handler.sendEmptyMessage(8);
                }
            });


        } catch (Exception e) {
            // Reached when the source cannot be opened or has no duration. Message 8 is then never
            // sent, so no thumbnail is drawn and FFmpeg never runs.
            e.printStackTrace();
            Toast.makeText(this, R.string.tool_failed, Toast.LENGTH_SHORT).show();
        }
    }


    public void updateProgress() {
        if (statistics == null) {
            return;
        }
        // no percentage for a clip under one second, whose whole-second duration is 0
        if (duration == 0) return;
        // getTime is the position FFmpeg has reached in milliseconds. With a 90 s duration, a time
        // of 45000 gives 45000 × 100 / 90000 = 50; the 1000L makes the divisor a long.
        int progress = (int) (statistics.getTime() * 100 / (duration * 1000L));
        // Statistics can arrive off the main thread, so the text change is posted to the UI
        // thread.
        TransActionVideoMp3Activity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(progress + "%");
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_trans_video_mp3);

        ScreenUtil.setTransparentStatusBar(this);
        ScreenUtil.hideNavigationBar(this);
        // Registered before any run starts, since message 5 is only sent later from the handler.
        registerStatisticsCallback();

        this.progressText = findViewById(R.id.txt_progress);
        this.progressView = findViewById(R.id.rl_progress);
        this.previewContainer = findViewById(R.id.fl_preview_container);
        playButton = findViewById(R.id.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        resultText = findViewById(R.id.txt_result);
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

        // url is both the metadata source and FFmpeg's first input; voiceUrl is the second input,
        // which supplies the audio.
        this.url = getIntent().getStringExtra("url");
        this.voiceUrl = getIntent().getStringExtra("voiceUrl");

        // Drives the chain 8 → 5 → 6 on the main thread. It must exist before loadVideoInfo, whose
        // posted runnable sends 8.
        this.handler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 8) {
                    // Takes the sync frame nearest the start from the retriever left open by
                    // loadVideoInfo.
                    Bitmap frameAtTime = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    thumbnailView.setImageBitmap(frameAtTime);
                    handler.sendEmptyMessage(5);
                } else if (msg.what == 5) {
                    progressView.setVisibility(View.VISIBLE);
                    // Named from whole seconds of the clock, e.g. 1234567890123 ms gives
                    // VID_1234567890.mp4 in the public Downloads folder.
                    final File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VID_" + System.currentTimeMillis() / 1000 + ".mp4");
                    // -map 0:v keeps only video from the first input and -map 1:a keeps only audio
                    // from the second. Each path passes through
                    // TransActionMp3Activity.quoteArgument before being formatted in.
                    String command = String.format("-i %s -i %s -map 0:v -map 1:a %s", TransActionMp3Activity.quoteArgument(url), TransActionMp3Activity.quoteArgument(voiceUrl), TransActionMp3Activity.quoteArgument(outputFile.getAbsolutePath()));
                    FFmpeg.executeAsync(command, new ExecuteCallback() {

                        @Override
                        public void apply(long executionId, int returnCode) {
                            // Only code 0 reaches message 6; other codes hide the progress view,
                            // and a failure says so.
                            if (returnCode == 0) {
                                outputPath = outputFile.getAbsolutePath();
                                handler.sendEmptyMessage(6);
                                Log.i("TAG", "Async command execution completed successfully.");
                            } else if (returnCode == 255) {
                                // 255 is logged as a user cancel, so the overlay hides without a
                                // toast.
                                progressView.setVisibility(View.GONE);
                                Log.i("TAG", "Async command execution cancelled by user.");
                            } else {
                                progressView.setVisibility(View.GONE);
                                Toast.makeText(TransActionVideoMp3Activity.this, R.string.tool_failed, Toast.LENGTH_SHORT).show();
                                Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                            }
                        }
                    });
                } else if (msg.what == 6) {
                    // Final step: the progress view hides, and the play button and saved path
                    // appear.
                    progressView.setVisibility(View.GONE);
                    playButton.setVisibility(View.VISIBLE);
                    resultText.setText(outputPath);
                }
            }
        };


        // Assigned before loadVideoInfo because its posted runnable reads this view's layout
        // params.
        this.thumbnailView = findViewById(R.id.iv_preview);
        loadVideoInfo(url);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the stored statistics and the global listener stops further percentage updates
        // once the screen is gone.
        statistics = null;
        Config.enableStatisticsCallback(null);
        try {
            // Any exception from release is printed, and the rest of the teardown still runs.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Dropping pending 5 and 8 keeps a queued frame grab or FFmpeg start from running after
        // destroy.
        handler.removeMessages(5);
        handler.removeMessages(8);
    }

    @Override
    public void onStop() {
        super.onStop();

    }
}
