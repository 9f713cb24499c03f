/*
 * Lets the user type a name and choose an audio file, or a video whose audio track FFmpeg extracts
 * to an mp3 in the cache directory. It then previews the audio with a MediaPlayer and uploads the
 * file with the name through ApiClient. preparePlayer sets audioPath, which the upload button and
 * uploadVoice later read. Each new pick replaces mediaPlayer, and one progressDialog field is
 * reused by extraction and upload. A main-looper Handler ties the parts together: message 1 ticks
 * playback progress, 2 opens the result screen, and 3 or 4 switch to the next API key and retry
 * the upload. At creation a list is downloaded into VoiceApplication.dnItems, and the upload
 * button checks the device's Android ID against it.
 */
package com.galravia.voice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;

import java.io.File;
import java.util.List;
import java.util.Locale;

import androidx.core.app.ActivityCompat;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import unnamed.JsonCacheStore;
import unnamed.ApiCall;
import androidx.core.content.ContextCompat;
import unnamed.DownloadListener;
import com.arthenica.mobileffmpeg.FFmpeg;
import unnamed.FileUtils;
import unnamed.PreferenceStore;
import unnamed.ScreenUtil;
import unnamed.ApiCallback;
import unnamed.ApiClient;
import unnamed.DownloadManager;
import unnamed.ApiResponse;
import unnamed.TimeFormatter;

public class AIDubVoiceActivity extends BaseActivity implements CharRewardDialog.CharRewardDialogCallback {

    /**
     * Null until the first file is prepared; preparePlayer stops and releases the previous
     * instance before creating a new one for each picked file.
     */
    public MediaPlayer mediaPlayer;

    public AppCompatEditText inputText;
    public AppCompatImageView playImg;
    public AppCompatTextView titleText;
    public SpeechRecognizer recognizer;
    public VoiceSelector maleSelector;
    public VoiceSelector femaleSelector;
    public AppCompatTextView maleLabel;
    public AppCompatTextView femaleLabel;
    public AppCompatSeekBar playableSeek;
    /**
     * Path of the audio to preview and upload; it stays empty until a file is picked, and the
     * upload button refuses to proceed while it is empty.
     */
    public String audioPath = "";
    /**
     * Filled in onPrepared, in milliseconds; the seek bar converts its 0 to 100 progress into a
     * position with it.
     */
    public int durationMs;
    public AppCompatTextView durationText;
    public AppCompatTextView currentTimeText;
    public AppCompatTextView countText;
    public boolean playState = false;
    /**
     * Reused for both the FFmpeg extraction and the upload; each of those shows a fresh
     * non-cancelable dialog and stores it here so callbacks can dismiss it.
     */
    public ProgressDialog progressDialog;
    /**
     * Runs on the main looper, so messages sent from network or FFmpeg callbacks touch views on
     * the UI thread.
     */
    public Handler handler;
    public View playerLayout;
    /**
     * Set just before each picker launch so onActivityResult knows whether the result needs audio
     * extraction (false) or can be previewed directly (true).
     */
    public boolean audioMode = true;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s);
        countText = findViewById(R.id.e1);
        // Shows the remaining count from VoiceApplication.unusedCountN through the format string;
        // saveCanTime refreshes the same text later.
        countText.setText(String.format(getResources().getString(R.string.y), VoiceApplication.getInstance().unusedCountN));
        ScreenUtil.setFullscreen(this);
        ScreenUtil.setTransparentStatusBar(this);
        inputText = findViewById(R.id.w);
        titleText = findViewById(R.id.m1);
        maleSelector = new VoiceSelector(this);
        femaleSelector = new VoiceSelector(this);
        playableSeek = findViewById(R.id.p0);
        currentTimeText = findViewById(R.id.Y0);
        durationText = findViewById(R.id.z);
        View statusBarView = findViewById(R.id.U0);
        playerLayout = findViewById(R.id.D1);
        // Sizes the spacer view to the status bar height, because the screen is made fullscreen
        // with a transparent status bar.
        statusBarView.getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);
        findViewById(R.id.d).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.G).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upload checks run in order: empty name, no audio chosen, device listed in
                // dnItems, then the remote close flag; the first failing check shows a toast and
                // stops.
                if (inputText.getText().toString().trim().isEmpty()) {
                    Toast.makeText(AIDubVoiceActivity.this, R.string.d, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (audioPath.isEmpty()) {
                    Toast.makeText(AIDubVoiceActivity.this, R.string.e, Toast.LENGTH_SHORT).show();
                    return;
                }
                // dnItems stays null until downloadDnList finishes, so the ID check is skipped
                // before then; any item whose name equals this device's Android ID blocks the
                // upload.
                if (VoiceApplication.getInstance().dnItems != null) {
                    for (int i = 0; i < VoiceApplication.getInstance().dnItems.size(); i++) {
                        AiVoiceDnItemResponse item = VoiceApplication.getInstance().dnItems.get(i);
                        if (item.name.equals(getAndroidId())) {
                            Toast.makeText(AIDubVoiceActivity.this, R.string.X, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                }
                if (VoiceApplication.getInstance().config != null) {
                    // Blocks only when config.close is 1 and the default locale's country is "IN";
                    // a null config skips the check.
                    if (VoiceApplication.getInstance().config.close == 1 && Locale.getDefault().getCountry().equals("IN")) {
                        Toast.makeText(AIDubVoiceActivity.this, R.string.X, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                uploadVoice(inputText.getText().toString().trim());
            }
        });

        findViewById(R.id.B).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 33 and above, all three media read permissions must be granted; older
                // versions check WRITE_EXTERNAL_STORAGE instead. If permission is missing, only a
                // request with code 2 is made and the picker does not open, so the user has to tap
                // again after granting.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(AIDubVoiceActivity.this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(AIDubVoiceActivity.this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(AIDubVoiceActivity.this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        audioMode = true;
                        intent.setType("audio/*");
                        // Request code 666 is the only one onActivityResult acts on.
                        startActivityForResult(intent, 666);
                    } else {
                        ActivityCompat.requestPermissions(AIDubVoiceActivity.this, new String[]{android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.READ_MEDIA_IMAGES}, 2);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(AIDubVoiceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(AIDubVoiceActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        audioMode = true;
                        intent.setType("audio/*");
                        startActivityForResult(intent, 666);
                    }
                }
            }
        });

        findViewById(R.id.C).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(AIDubVoiceActivity.this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(AIDubVoiceActivity.this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(AIDubVoiceActivity.this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        // Same flow as the audio button, but it marks video mode so the picked
                        // file goes through extractAudioFromVideo.
                        audioMode = false;
                        intent.setType("video/*");
                        startActivityForResult(intent, 666);
                    } else {
                        ActivityCompat.requestPermissions(AIDubVoiceActivity.this, new String[]{android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_AUDIO, android.Manifest.permission.READ_MEDIA_IMAGES}, 2);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(AIDubVoiceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(AIDubVoiceActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        audioMode = false;
                        intent.setType("video/*");
                        startActivityForResult(intent, 666);
                    }
                }
            }
        });

        playImg = findViewById(R.id.k0);
        playImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback; resuming also schedules the first progress tick one second
                // later, because the tick loop stops itself whenever the player is paused.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playImg.setImageResource(R.drawable.A);
                    } else {
                        handler.sendEmptyMessageDelayed(1, 1000);
                        mediaPlayer.start();
                        playImg.setImageResource(R.drawable.y);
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
        });

        playableSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses while the thumb is dragged so the ticks don't move the bar under the
                // user's finger.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        playImg.setImageResource(R.drawable.A);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.sendEmptyMessageDelayed(1, 1000);
                // Converts the percentage into milliseconds: progress 25 with durationMs 80000
                // gives 0.25 × 80000 = 20000 ms.
                mediaPlayer.seekTo((int) (seekBar.getProgress() * 0.01 * durationMs));
                mediaPlayer.start();
                playImg.setImageResource(R.drawable.y);
            }
        });

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    // The tick reschedules itself only while playing, so pausing or completing
                    // ends the loop. The bar shows the position as a percentage: position 30000 of
                    // duration 120000 gives 30000 × 100 / 120000 = 25.
                    if (mediaPlayer.isPlaying()) {
                        currentTimeText.setText(TimeFormatter.format(mediaPlayer.getCurrentPosition() / 1000));
                        handler.sendEmptyMessageDelayed(1, 1000);
                        playableSeek.setProgress((mediaPlayer.getCurrentPosition() * 100) / mediaPlayer.getDuration());
                    }
                } else if (msg.what == 2) {
                    // Message 2 carries the upload result in msg.obj; it is passed to
                    // AIVoiceResultActivity as "result_data" and this screen finishes.
                    AiVoiceItemResponse data = (AiVoiceItemResponse) msg.obj;
                    progressDialog.dismiss();
                    Intent intent = new Intent(AIDubVoiceActivity.this, AIVoiceResultActivity.class);
                    intent.putExtra("result_data", data);
                    startActivity(intent);
                    finish();
                } else if (msg.what == 4 || msg.what == 3) {
                    // Move on to the next API key and retry; show an error when none is left
                    boolean exist = false;
                    if (VoiceApplication.getInstance().keys != null) {
                        // indexOf returns -1 when currentKey is not in the list, so index + 1 is 0
                        // and the first key is chosen. With 3 keys and the current one at index 2,
                        // 3 > 3 fails and the error dialog is shown.
                        int index = VoiceApplication.getInstance().keys.indexOf(VoiceApplication.getInstance().currentKey);
                        if (VoiceApplication.getInstance().keys.size() > index + 1) {
                            VoiceApplication.getInstance().currentKey = VoiceApplication.getInstance().keys.get(index + 1);
                            exist = true;
                        }
                    }

                    // Dismissed before the retry because uploadVoice shows and stores a new
                    // dialog.
                    progressDialog.dismiss();
                    if (exist) {
                        uploadVoice(inputText.getText().toString().trim());
                    } else {
                        showErrorDialog();
                    }
                }
            }
        };

        // Starts the list download at creation; the result arrives asynchronously into
        // VoiceApplication.dnItems.
        downloadDnList();

        countText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AIDubVoiceActivity.this, SubCharActivity.class));
            }
        });

        FrameLayout bannerAdFeed = findViewById(R.id.b);
        bannerAdFeed.setVisibility(View.GONE);


        maleLabel = findViewById(R.id.R);
        femaleLabel = findViewById(R.id.S);

        findViewById(R.id.T).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true opens the male list; after a selection the label is reread from
                // VoiceApplication.maleVoiceName.
                maleSelector.show(true, new VoiceSelector.SelectionCallback() {
                    @Override
                    public void onSelected() {
                        maleLabel.setText(VoiceApplication.getInstance().maleVoiceName);
                    }
                });
            }
        });


        findViewById(R.id.U).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false opens the female list; the label is refreshed from
                // VoiceApplication.femaleVoiceName after a selection.
                femaleSelector.show(false, new VoiceSelector.SelectionCallback() {
                    @Override
                    public void onSelected() {
                        femaleLabel.setText(VoiceApplication.getInstance().femaleVoiceName);
                    }
                });
            }
        });

    }

    /**
     * Callback from the reward dialog; this screen does nothing for it.
     */
    @Override
    public void showRewardedAdOrLoad() {

    }

    @Override
    public void saveCanTime() {
        // The text update goes through runOnUiThread, so the callback may arrive on any thread
        // while the view is touched only on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countText.setText(String.format(getResources().getString(R.string.y), VoiceApplication.getInstance().unusedCountN));
            }
        });
        try {
            // Persists the count under "can_time"; a failure is only printed, so the on-screen
            // count has already been updated either way.
            PreferenceStore.putInt(this, "can_time", VoiceApplication.getInstance().unusedCountN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and releases the player, then removes pending tick messages so the handler does
        // not touch the released player.
        if (null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        handler.removeMessages(1);
        releaseRecognizer();
    }

    /**
     * Shown when the key rotation in the handler finds no next key; the single button just closes
     * it.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.U));
        builder.setPositiveButton(getResources().getString(R.string.Q), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Also saves the count whenever the screen stops, so the stored value follows unusedCountN
        // even without a saveCanTime call.
        PreferenceStore.putInt(this, "can_time", VoiceApplication.getInstance().unusedCountN);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker's content URI is turned into a file path by FileUtils.getPath, then handled
        // according to the audioMode set when the picker was launched.
        if (resultCode == RESULT_OK && requestCode == 666) {
            String path = FileUtils.getPath(AIDubVoiceActivity.this, data.getData());
            if (!audioMode) {
                extractAudioFromVideo(path);
            } else {
                preparePlayer(path);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public final void extractAudioFromVideo(String videoPath) {
        // Names the output with the current time in seconds (1234567 ms gives VID_1234.mp3); "-f
        // mp3" forces the mp3 format and "-vn" drops the video stream.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.B), true);
        progressDialog.setCancelable(false);
        File output = new File(getCacheDir(), "VID_" + System.currentTimeMillis() / 1000 + ".mp3");
        String command = String.format("-i %s -f mp3 -vn %s", quoteArgument(videoPath), quoteArgument(output.getAbsolutePath()));
        FFmpeg.executeAsync(command, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int returnCode) {
                progressDialog.dismiss();
                if (returnCode == 0) {
                    preparePlayer(output.getAbsolutePath());
                    Log.i("TAG", "Async command execution completed successfully.");
                }
            }
        });
    }


    /**
     * Wraps the value in double quotes unless it already contains one, in which case single quotes
     * are used; "/a b.mp4" becomes "\"/a b.mp4\"". A null value becomes the text "null" through
     * String.valueOf.
     */
    private static String quoteArgument(String value) {
        String text = String.valueOf(value);
        if (text.indexOf('"') < 0) {
            return "\"" + text + "\"";
        }
        return "'" + text + "'";
    }

    /**
     * audioPath is set first, even when empty. An empty path leaves the player and layout
     * untouched, so the upload button then reports that no audio is chosen.
     */
    private void preparePlayer(String path) {
        audioPath = path;
        playState = false;
        if (!TextUtils.isEmpty(audioPath)) {
            playerLayout.setVisibility(View.VISIBLE);
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }

            mediaPlayer = new MediaPlayer();
            // On completion the current time shows the full duration and the icon goes back to the
            // play image, so a later tap restarts playback through the toggle.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    currentTimeText.setText(TimeFormatter.format(mp.getDuration() / 1000));
                    playImg.setImageResource(R.drawable.A);
                }
            });
            try {
                mediaPlayer.setDataSource(path);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            mediaPlayer.prepareAsync();
            // The duration becomes known only after asynchronous preparation; the label shows it
            // in whole seconds, so 95500 ms becomes 95.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    durationMs = mp.getDuration();
                    durationText.setText(TimeFormatter.format(durationMs / 1000));

                }
            });
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playImg.setImageResource(R.drawable.A);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 2:
                // A denial returns here and a grant only breaks, so neither outcome opens the
                // picker by itself.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    return;
                }
                break;
        }
    }

    /**
     * Nulls the field after closing, so a second call does nothing.
     */
    public final void releaseRecognizer() {
        if (recognizer != null) {
            recognizer.stopContinuousRecognitionAsync();
            recognizer.close();
            recognizer = null;
        }
    }

    /**
     * Removes a server-side voice by id; every callback is empty, so the outcome does not reach
     * the UI.
     */
    private void deleteVoice(String voiceId) {
        ApiClient.getInstance().deleteVoice(voiceId).enqueue(new ApiCallback<Object>() {
            @Override
            public void onResponse(ApiResponse<Object> response) {

            }

            @Override
            public void onFailure(ApiCall<Object> call, Throwable t) {

            }

            @Override
            public void onRefused() {

            }
        });

    }


    /**
     * Sends the file at audioPath with the given name. A response stores name, the local path, and
     * the current time in milliseconds on the body, decrements voiceCount, and saves the item
     * through JsonCacheStore. A refusal removes the first cloned voice and shows a toast. Error
     * code 1 posts message 4 so the handler moves to the next key and calls this method again, and
     * code 2 shows a toast.
     */
    public final void uploadVoice(String name) {
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.V), true);
        progressDialog.setCancelable(false);
        ApiClient.getInstance().uploadVoice(new File(audioPath), name).enqueue(new ApiCallback<AiVoiceItemResponse>() {

            @Override
            public void onResponse(ApiResponse<AiVoiceItemResponse> response) {
                // The dismiss is wrapped separately so a failing dismiss does not stop the result
                // from being saved below.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // A null body throws at the next line; the catch below prints it, and nothing
                    // is saved.
                    AiVoiceItemResponse data = response.body();
                    data.name = name;
                    data.voiceUrl = audioPath;
                    data.time = System.currentTimeMillis();

                    progressDialog.dismiss();
                    VoiceApplication.getInstance().voiceCount = VoiceApplication.getInstance().voiceCount - 1;
                    JsonCacheStore.INSTANCE.saveToSunvoiceDir(data, AIDubVoiceActivity.this);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(ApiCall<AiVoiceItemResponse> call, Throwable t) {
                progressDialog.dismiss();
            }

            @Override
            public void onRefused() {
                progressDialog.dismiss();
                deleteFirstClonedVoice(true);
                Toast.makeText(AIDubVoiceActivity.this, R.string.Y, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int errorCode) {
                progressDialog.dismiss();
                if (errorCode == 1) {
                    handler.sendEmptyMessage(4);
                } else if (errorCode == 2) {
                    Toast.makeText(AIDubVoiceActivity.this, R.string.Z, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    public final void downloadDnList() {
        // Each call writes to a new timestamped file in the cache directory; the listener parses
        // it from this path.
        String realName = System.currentTimeMillis() + ".cg";
        File file = getCacheDir();
        DownloadManager downloadQueue = new DownloadManager();
        String path = file.getAbsolutePath() + "/" + realName;
        // The task uses one connection, reports progress at most every 1000 ms, and delivers
        // callbacks off the UI thread.
        DownloadTask task = new DownloadTask.Builder("https://downloads.example/dnList.cg", file).setFilename(realName).setConnectionCount(1).setMinIntervalMillisCallbackProcess(1000).setAutoCallbackToUIThread(false).build();
        downloadQueue.enqueue(task, new DownloadListener() {
            @Override
            public void onTaskStart(DownloadTask task) {

            }

            @Override
            public void onCompleted(DownloadTask task) {
                try {
                    // Parses the finished file and replaces dnItems; a parse failure is printed
                    // and leaves the previous list in place.
                    List<AiVoiceDnItemResponse> values = JsonCacheStore.INSTANCE.readDnItemList(path);
                    VoiceApplication.getInstance().dnItems = values;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            public void onWarn(DownloadTask task) {

            }

            @Override
            public void onCanceled(DownloadTask task) {

            }

            @Override
            public void onError(DownloadTask task, Exception e) {

            }

            @Override
            public void onResumeFailed(DownloadTask task, ResumeFailedCause cause) {

            }

            @Override
            public void onConnected(DownloadTask task, int blockIndex, long currentOffset, long blockSize) {

            }

            @Override
            public void onProgress(DownloadTask task, long currentOffset, long totalLength) {
                // The list is also parsed once progress reaches the total length, so it may be
                // read twice per download; each read replaces the same field.
                if (currentOffset >= totalLength) {
                    try {
                        List<AiVoiceDnItemResponse> values = JsonCacheStore.INSTANCE.readDnItemList(path);
                        VoiceApplication.getInstance().dnItems = values;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        downloadQueue.start(task.getId());
    }

    /**
     * Reads the Android ID through the application's content resolver and returns "" when it is
     * null or equals one fixed value, so callers always get a non-null string.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        String ANDROID_ID = Settings.Secure.getString(VoiceApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        if ("9774d56d682e549c".equals(ANDROID_ID)) {
            return "";
        }
        return ANDROID_ID == null ? "" : ANDROID_ID;
    }


    /**
     * Fetches the account's voices and deletes only the first whose category is "cloned", then
     * stops looking. A null body or voice list throws inside the try and is only printed.
     */
    public final void deleteFirstClonedVoice(boolean cleanup) {
        ApiClient.getInstance().getVoices().enqueue(new ApiCallback<AiVoiceDataResponse>() {
            @Override
            public void onResponse(ApiResponse<AiVoiceDataResponse> response) {
                try {
                    AiVoiceDataResponse data = response.body();
                    for (int i = 0; i < data.voices.size(); i++) {
                        AiVoiceItemResponse item = data.voices.get(i);
                        if (item.category.equals("cloned")) {
                            deleteVoice(item.voice_id);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(ApiCall<AiVoiceDataResponse> call, Throwable t) {

            }

            @Override
            public void onRefused() {

            }
        });
    }

}
