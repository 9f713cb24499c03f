/*
 * Extracts the audio of the media URL in the "url" extra into an MP3 in the public Downloads
 * folder using mobile-ffmpeg, showing a frame of the source and a percentage while it runs.
 * Control moves through the main-thread handler. setupThumbnail reads the metadata and, once the
 * preview frame is laid out, sizes the thumbnail and sends message 8. Message 8 draws the first
 * frame and sends 5, message 5 starts FFmpeg, and a successful run sends 6, which hides the
 * progress and shows the output path. Statistics arrive through a global callback that recomputes
 * the percentage; onDestroy unregisters it and releases the retriever.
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

import unnamed.ScreenUtil;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;

public class TransActionMp3Activity extends BaseActivity {

    /**
     * The latest statistics from FFmpeg, read by updateProgress and cleared on destroy.
     */
    public Statistics statistics;
    public AppCompatImageView thumbnail;
    public View previewFrame;
    public Handler handler;
    /**
     * Truncated to whole seconds: 59999 ms becomes 59.
     */
    public int durationSeconds;
    public String sourceUrl;
    /**
     * Kept open after setup because message 8 takes a frame from it. It is released in onDestroy.
     */
    public MediaMetadataRetriever retriever;
    public AppCompatTextView percentText;
    public View progressContainer;
    public View overlay;
    public View backButton;
    public AppCompatTextView doneText;
    /**
     * Set by the FFmpeg callback just before message 6, which displays it.
     */
    public String outputPath;


    public void registerStatisticsCallback() {
        // The statistics callback is global to mobile-ffmpeg rather than tied to this activity,
        // which is why onDestroy resets it to null.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                statistics = newStatistics;
                updateProgress();
            }
        });
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    public final void setupThumbnail(String mediaUrl) {
        // If anything fails before the post (for example, missing metadata), the error is logged
        // and toasted, message 8 is never sent, and the conversion never starts.
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mediaUrl);
            // duration in seconds
            durationSeconds = Integer.parseInt(retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;

            String widthStr = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Posting to the preview frame defers the sizing until after layout, when getWidth and
            // getHeight return real values instead of 0.
            previewFrame.post(new Runnable() {
                @Override
                public void run() {
                    if (widthStr == null || heightStr == null) {
                        // An audio-only source has no picture to size; its audio is still extracted.
                        handler.sendEmptyMessage(8);
                        return;
                    }
                    float frameHeight = previewFrame.getHeight();
                    float frameWidth = previewFrame.getWidth();
                    float frameRatio =
                            frameHeight / frameWidth;
                    float videoWidth = Integer.parseInt(widthStr);
                    float videoHeight = Integer.parseInt(heightStr);
                    float videoRatio = videoHeight / videoWidth;

                    FrameLayout.LayoutParams params =
                            (FrameLayout.LayoutParams) thumbnail.getLayoutParams();

                    // When the video is wider than the frame relative to its height, the thumbnail
                    // takes the frame's width. Otherwise it takes the frame's height.
                    // Width follows from the ratio: a 1000x800 frame (ratio 1.25) and 1920x1080
                    // video (ratio 0.5625) give height 450 and width 800.
                    if (videoRatio < frameRatio) {
                        params.height = (int) (frameWidth * videoRatio);
                    } else {
                        params.height = (int) frameHeight;
                    }
                    params.width = (int) (params.height / videoRatio);

                    handler.sendEmptyMessage(8);
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, R.string.tool_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wraps a path or URL in double quotes for the single command string that FFmpeg splits into
     * arguments. Trailing backslashes are moved outside the closing quote so they cannot escape
     * it: dir followed by one backslash gives "dir" followed by that backslash. An unescaped
     * double quote, including one at the start, becomes "'"'", so a"b gives "a"'"'"b". A quote
     * already preceded by a backslash is copied unchanged.
     */
    static String quoteArgument(String value) {
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) == '\\') {
            end--;
        }
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < end; i++) {
            char c = value.charAt(i);
            if (c == '"' && (i == 0 || value.charAt(i - 1) != '\\')) {
                sb.append("\"'\"'\"");
            } else {
                sb.append(c);
            }
        }
        sb.append('"').append(value, end, value.length());
        return sb.toString();
    }

    /**
     * Called from the statistics callback, so only the text update is posted to the UI thread.
     */
    public void updateProgress() {
        if (statistics == null) return;
        // no percentage for a source under one second, whose whole-second duration is 0
        if (durationSeconds == 0) return;

        // The duration is converted to milliseconds to match statistics.getTime(). For example,
        // 15000 into a 60 s source gives 15000*100/60000 = 25%.
        long duration = durationSeconds * 1000L;

        int progress = (int) (statistics.getTime() * 100 / duration);

        runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            public void run() {
                percentText.setText(progress + "%");
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_audio_action);
        ScreenUtil.setTransparentStatusBar(this);
        ScreenUtil.setLightStatusBar(this);
        // register callbacks
        registerStatisticsCallback();

        percentText = findViewById(R.id.percentText);
        progressContainer = findViewById(R.id.progressContainer);
        previewFrame = findViewById(R.id.previewFrame);
        overlay = findViewById(R.id.overlay);
        // The empty listener makes the overlay clickable, so it consumes taps and they do not
        // reach the views underneath.
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        doneText = findViewById(R.id.doneText);

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        findViewById(R.id.status).getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);

        findViewById(R.id.fl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TransActionMp3Activity.this.finish();
            }
        });
        // Passed unchanged to both MediaMetadataRetriever and FFmpeg. If the extra is null,
        // setDataSource throws inside setupThumbnail and the flow stops there.
        sourceUrl = getIntent().getStringExtra("url");


        // Bound to the main looper, so every step runs on the UI thread whichever thread sent the
        // message.
        handler = new Handler(Looper.getMainLooper()) {
            @SuppressLint("SetTextI18n")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 8) {
                    // OPTION_CLOSEST_SYNC takes the sync frame nearest to time 0.
                    Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    thumbnail.setImageBitmap(bitmap);
                    handler.sendEmptyMessage(5);
                } else if (msg.what == 5) {

                    progressContainer.setVisibility(View.VISIBLE);
                    // The name uses whole seconds, so two conversions started in the same second
                    // target the same path.
                    File targetFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "VID_" + System.currentTimeMillis() / 1000 + ".mp3");

                    // -vn drops any video stream, and -f mp3 forces MP3 output whatever the
                    // extension is.
                    String task = String.format("-i %s -f mp3 -vn %s", quoteArgument(sourceUrl), quoteArgument(targetFile.getAbsolutePath()));
                    FFmpeg.executeAsync(task, new ExecuteCallback() {
                        @Override
                        public void apply(long executionId, int returnCode) {
                            // Return code 0 means success, 255 means cancelled, and anything else
                            // means failure. Only success moves on to message 6; the other
                            // outcomes hide the progress, and a failure says so.
                            if (returnCode == 0) {
                                outputPath = targetFile.getAbsolutePath();
                                handler.sendEmptyMessage(6);
                                Log.i("TAG", "Async command execution completed successfully.");
                            } else if (returnCode == 255) {
                                progressContainer.setVisibility(View.GONE);
                                Log.i("TAG", "Async command execution cancelled by user.");
                            } else {
                                progressContainer.setVisibility(View.GONE);
                                Toast.makeText(TransActionMp3Activity.this, R.string.tool_failed, Toast.LENGTH_SHORT).show();
                                Log.i("TAG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                            }
                        }
                    });
                } else if (msg.what == 6) {
                    // Shows the finished path on the overlay, which then takes all touches over
                    // the screen beneath.
                    progressContainer.setVisibility(View.GONE);
                    overlay.setVisibility(View.VISIBLE);
                    doneText.setText(outputPath);
                }
            }
        };
        // The handler and the thumbnail must both be assigned before setupThumbnail runs, because
        // the posted sizing code and message 8 use them.
        thumbnail = findViewById(R.id.thumbnail);
        setupThumbnail(sourceUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here stops late statistics from reaching this destroyed activity's views.
        statistics = null;
        Config.enableStatisticsCallback(null);
        // Any exception from release is logged, so the handler cleanup below still runs.
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Pending frame and conversion steps are dropped so that they never run after the
        // retriever is released.
        handler.removeMessages(5);
        handler.removeMessages(8);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
