/*
 * Shows one generated song, waits until the remote service reports it finished, streams it for
 * playback and lets the user save or share a downloaded copy. onCreate reads the item from the
 * intent, wires the views and starts a background query. Each query result comes back as a message
 * to a main-looper Handler, which either polls again after 5 seconds or hands the audio URL to the
 * MediaPlayer. Playback, seeking and the progress tick share the mediaPlayer and duration fields,
 * and nothing plays until the player is prepared and duration is set. The two download buttons
 * differ only in shareMode, which decides at the end of a download whether the file is copied and
 * its path shown, or copied and offered to a share chooser.
 */
package com.galravia.voice;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import com.google.gson.Gson;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

import androidx.core.app.ActivityCompat;
import unnamed.FileUtils;
import androidx.core.content.ContextCompat;
import unnamed.DownloadListener;
import unnamed.ScreenUtil;
import unnamed.DownloadManager;
import unnamed.TimeFormatter;

/**
 * The activity is its own click listener and reward-dialog callback, but its onClick,
 * saveMusicTime and onDialogReady bodies are empty, so those events change nothing on this screen.
 */
public class AIVoiceMusicResultActivity extends BaseActivity
        implements View.OnClickListener, MusicRewardDialog.MusicRewardDialogCallback {
    /**
     * Timeouts in seconds. queryMusicResult reads them each time it builds a client, so a change
     * to these static fields applies from the next poll on.
     */
    public static int DEFAULT_READ_TIMEOUT = 120;
    public static int DEFAULT_WRITE_TIMEOUT = 120;
    public static int DEFAULT_CONNECT_TIMEOUT = 120;
    /**
     * One Gson instance serves every poll thread; Gson is thread-safe, so the background queries
     * can share it.
     */
    public Gson gson = new Gson();
    public AppCompatSeekBar progressSeekBar;
    public AppCompatTextView currentTimeText, totalTimeText, pathText, titleText;
    public AppCompatImageView playButton;
    public View backButton;
    /**
     * Created once in onCreate and released only in onDestroy. Its data source is set when message
     * 4 arrives.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Track length in milliseconds, 0 until onPrepared runs. togglePlayback and the seek bar treat
     * 0 as "nothing can play yet".
     */
    public int duration;
    /**
     * Bound to the main looper, so messages posted from query threads are handled on the UI
     * thread, where views may be touched.
     */
    public Handler handler;
    /**
     * The song being shown. Its song_id drives every poll, and its preview_url is replaced by the
     * finished audio URL once the query reports FINISHED.
     */
    public AIMusicListItemResponse musicItem;
    public View previewContainer;
    /**
     * Covers the whole query phase, from onCreate until the polling ends in success or failure.
     */
    public ProgressDialog loadingDialog;
    /**
     * Covers one download. It is replaced on each download and dismissed by the download listener.
     */
    public ProgressDialog downloadDialog;
    /**
     * Set to the downloaded file's path when a download starts, then overwritten by
     * copyAndShowFile or shareFile with the path of their copy.
     */
    public String filePath;
    /**
     * 1 means copy the file and show its path; 2 means copy it and open a share chooser. The
     * default is 1.
     */
    public int shareMode = 1;
    public MusicRewardDialog rewardDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z);

        // Sizes a spacer view to the status bar height, so content starts below the transparent
        // status bar set on the next line.
        findViewById(R.id.U0).getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);
        ScreenUtil.setTransparentStatusBar(this);
        ScreenUtil.setLightStatusBar(this);
        // The dialog gets this activity as both its callback and its host. It is released in
        // onDestroy.
        rewardDialog = new MusicRewardDialog(this);
        rewardDialog.setCallback(this);
        rewardDialog.bindActivity(this);

        progressSeekBar = findViewById(R.id.p0);
        currentTimeText = findViewById(R.id.Y0);
        totalTimeText = findViewById(R.id.z);
        previewContainer = findViewById(R.id.m);
        // An empty click listener still makes the view clickable, so taps on the container are
        // consumed and do not reach the views beneath it.
        previewContainer.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {}
                });
        pathText = findViewById(R.id.j0);
        backButton = findViewById(R.id.h0);
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AIVoiceMusicResultActivity.this.finish();
                    }
                });
        // The extra must be present. Its title and lyric fill the labels below, and its song_id
        // starts the first query at the end of onCreate.
        musicItem = (AIMusicListItemResponse) getIntent().getSerializableExtra("result_data");
        // The loading dialog cannot be cancelled, so it stays up until the query delivers message
        // 4 or 5, or message 3 with a failure.
        loadingDialog =
                ProgressDialog.show(
                        this, "", getResources().getString(R.string.D), true);
        loadingDialog.setCancelable(false);

        findViewById(R.id.d)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });

        TextView lyricsText = findViewById(R.id.m0);
        titleText = findViewById(R.id.w1);
        titleText.setText(musicItem.title);
        lyricsText.setText(musicItem.lyric);

        // Share button. On Android 13 and later it asks for all three READ_MEDIA permissions if
        // any one is missing; on earlier versions it asks for WRITE_EXTERNAL_STORAGE. Both
        // requests use request code 1. A tap that has to request permission starts no download.
        // Only a tap made with the permissions already granted sets shareMode to 2 and downloads.
        findViewById(R.id.u)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    if (ContextCompat.checkSelfPermission(
                                                    AIVoiceMusicResultActivity.this,
                                                    Manifest.permission.READ_MEDIA_AUDIO)
                                                    != PermissionChecker.PERMISSION_GRANTED
                                            || ContextCompat.checkSelfPermission(
                                                    AIVoiceMusicResultActivity.this,
                                                    Manifest.permission.READ_MEDIA_VIDEO)
                                                    != PermissionChecker.PERMISSION_GRANTED
                                            || ContextCompat.checkSelfPermission(
                                                    AIVoiceMusicResultActivity.this,
                                                    Manifest.permission.READ_MEDIA_IMAGES)
                                                    != PermissionChecker.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(
                                                AIVoiceMusicResultActivity.this,
                                                new String[] {
                                                    Manifest.permission.READ_MEDIA_VIDEO,
                                                    Manifest.permission.READ_MEDIA_AUDIO,
                                                    Manifest.permission.READ_MEDIA_IMAGES
                                                },
                                                1);
                                    } else {
                                        if (musicItem != null) {
                                            shareMode = 2;
                                            downloadPreview(musicItem.preview_url);
                                        }
                                    }
                                } else {
                                    if (ContextCompat.checkSelfPermission(
                                                    AIVoiceMusicResultActivity.this,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            != PermissionChecker.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(
                                                AIVoiceMusicResultActivity.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                1);
                                    } else {
                                        if (musicItem != null) {
                                            shareMode = 2;
                                            downloadPreview(musicItem.preview_url);
                                        }
                                    }
                                }
                            }
                        });
        // Runs the same permission checks as the share button. With the permissions in place it
        // sets shareMode to 1, so the finished download is copied and its path shown in
        // previewContainer rather than shared.
        findViewById(R.id.v)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    if (ContextCompat.checkSelfPermission(
                                                    AIVoiceMusicResultActivity.this,
                                                    Manifest.permission.READ_MEDIA_AUDIO)
                                                    != PermissionChecker.PERMISSION_GRANTED
                                            || ContextCompat.checkSelfPermission(
                                                    AIVoiceMusicResultActivity.this,
                                                    Manifest.permission.READ_MEDIA_VIDEO)
                                                    != PermissionChecker.PERMISSION_GRANTED
                                            || ContextCompat.checkSelfPermission(
                                                    AIVoiceMusicResultActivity.this,
                                                    Manifest.permission.READ_MEDIA_IMAGES)
                                                    != PermissionChecker.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(
                                                AIVoiceMusicResultActivity.this,
                                                new String[] {
                                                    Manifest.permission.READ_MEDIA_VIDEO,
                                                    Manifest.permission.READ_MEDIA_AUDIO,
                                                    Manifest.permission.READ_MEDIA_IMAGES
                                                },
                                                1);
                                    } else {
                                        if (musicItem != null) {
                                            shareMode = 1;
                                            downloadPreview(musicItem.preview_url);
                                        }
                                    }
                                } else {
                                    if (ContextCompat.checkSelfPermission(
                                                    AIVoiceMusicResultActivity.this,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            != PermissionChecker.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(
                                                AIVoiceMusicResultActivity.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                1);
                                    } else {
                                        if (musicItem != null) {
                                            shareMode = 1;
                                            downloadPreview(musicItem.preview_url);
                                        }
                                    }
                                }
                            }
                        });

        // A third close control. Like the back button and the view above, it only finishes the
        // activity.
        findViewById(R.id.s0)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AIVoiceMusicResultActivity.this.finish();
                            }
                        });

        playButton = findViewById(R.id.k0);
        playButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        togglePlayback();
                    }
                });
        progressSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

                    // Pausing while the thumb is dragged keeps the playback position and the tick
                    // from moving under the user's finger.
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            playButton.setImageResource(R.drawable.A);
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (duration == 0) return;
                        // Restarts the tick loop, which message 1 keeps alive only while playing.
                        // Playback resumes after every drag, even one that began while paused.
                        handler.sendEmptyMessageDelayed(1, 1000);
                        // Progress is a percentage of the track. For example, progress 40 with
                        // duration 180000 ms seeks to 72000 ms. Until onPrepared has run, duration
                        // is 0, and a drag is ignored.
                        mediaPlayer.seekTo((int) (0.01 * seekBar.getProgress() * duration));
                        mediaPlayer.start();
                        playButton.setImageResource(R.drawable.y);
                    }
                });
        mediaPlayer = new MediaPlayer();
        // At the end of the track the current-time label shows the full length and the icon
        // returns to play. The tick loop stops by itself, because isPlaying is false at the next
        // tick.
        mediaPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        currentTimeText.setText(TimeFormatter.format(mp.getDuration() / 1000));
                        playButton.setImageResource(R.drawable.A);
                    }
                });

        // 1: progress tick, 3: query result, 4: audio ready, 5: query failed, 9: query again
        handler =
                new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // Delayed messages, such as a pending poll or tick, that arrive after
                        // onDestroy are dropped here. This way no new query starts and the
                        // released player is not touched.
                        if (isDestroyed()) return;
                        if (msg.what == 1) {
                            // The tick reschedules itself only while playing. A pause or the end
                            // of the track ends the loop until togglePlayback or a seek sends
                            // message 1 again.
                            if (mediaPlayer.isPlaying()) {
                                currentTimeText.setText(
                                        TimeFormatter.format(
                                                        mediaPlayer.getCurrentPosition() / 1000));
                                handler.sendEmptyMessageDelayed(1, 1000);
                                // Integer percentage for the seek bar. For example, position 72000
                                // ms of 180000 ms gives 7200000 / 180000 = 40. Partial percents
                                // are cut off.
                                progressSeekBar.setProgress(
                                        mediaPlayer.getCurrentPosition()
                                                * 100
                                                / mediaPlayer.getDuration());
                            }
                        } else if (msg.what == 3) {
                            AIMusicResponse aiMusicResponse = (AIMusicResponse) msg.obj;
                            // This status is the service's own code in the JSON body, not the HTTP
                            // code. Only the first item of data is examined.
                            if (aiMusicResponse.status == 200) {
                                if (!aiMusicResponse.data.isEmpty()) {
                                    if (Objects.equals(aiMusicResponse.data.get(0).status, "FINISHED")) {
                                        // Storing the streamed URL in musicItem lets the download
                                        // buttons fetch the finished audio rather than the URL the
                                        // intent carried.
                                        musicItem.preview_url = aiMusicResponse.data.get(0).audio;
                                        handler.sendEmptyMessage(4);
                                    } else {
                                        // Polls again in 5 seconds. There is no retry limit, so
                                        // polling goes on until the first item is FINISHED, the
                                        // data list is empty, the status is not 200 or the
                                        // screen is destroyed.
                                        handler.sendEmptyMessageDelayed(9, 5000);
                                    }
                                } else {
                                    // Both toast branches also dismiss the loading dialog, as
                                    // messages 4 and 5 do.
                                    loadingDialog.dismiss();
                                    Toast.makeText(
                                                    AIVoiceMusicResultActivity.this,
                                                    aiMusicResponse.message,
                                                    Toast.LENGTH_SHORT)
                                            .show();
                                }
                            } else {
                                loadingDialog.dismiss();
                                Toast.makeText(
                                                AIVoiceMusicResultActivity.this,
                                                aiMusicResponse.message,
                                                Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } else if (msg.what == 4) {
                            try {
                                loadingDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // The player streams the remote URL directly. A failure here ends
                                // in message 5, and nothing is prepared.
                                mediaPlayer.setDataSource(musicItem.preview_url);
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.sendEmptyMessage(5);
                                return;
                            }
                            // Preparation runs asynchronously. Until onPrepared stores duration,
                            // play and seek requests are ignored.
                            mediaPlayer.prepareAsync();
                            mediaPlayer.setOnPreparedListener(
                                    new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            duration = mp.getDuration();
                                            totalTimeText.setText(
                                                    TimeFormatter.format(duration / 1000));
                                        }
                                    });
                        } else if (msg.what == 5) {
                            try {
                                loadingDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The same generic toast covers network failure, unparsable JSON and a
                            // rejected data source, since all three arrive as message 5.
                            Toast.makeText(
                                            AIVoiceMusicResultActivity.this,
                                            R.string.E,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        } else if (msg.what == 9) {
                            // Each poll runs on a fresh thread through queryInBackground, just as
                            // the first query does.
                            queryInBackground(musicItem.song_id);
                        }
                    }
                };
        // Starts the first query. Its result or failure comes back to the handler above.
        queryInBackground(musicItem.song_id);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each call starts a new plain thread. The query never touches views itself and reports only
     * through handler messages.
     */
    public final void queryInBackground(String songId) {
        Thread thread = new Thread(() -> queryMusicResult(songId));
        thread.start();
    }

    /**
     * Runs on a background thread. Builds a new client for each call, using the timeouts above and
     * an interceptor that adds the key header, sends a GET for the song id, reads the whole body
     * and parses it with Gson into message 3. An IOException, including a timeout after 120
     * seconds, posts message 5 instead, and so does a parse failure.
     */
    public final void queryMusicResult(String songId) {
        OkHttpClient client =
                new OkHttpClient.Builder()
                        .readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
                        .writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS)
                        .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                        .addInterceptor(chain -> addApiKeyHeader(chain))
                        .build();
        Request request =
                new Request.Builder()
                        .url("https://api.topmediai.com/v2/query?song_id=" + songId)
                        .get()
                        .build();

        String result;
        try {
            Response response = client.newCall(request).execute();
            BufferedSource source = response.body().source();
            // Asking for Long.MAX_VALUE bytes makes the source keep buffering until the body is
            // exhausted, so the buffer holds the full response before it is read out as bytes.
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();
            result = bytesToString(buffer.readByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            handler.sendEmptyMessage(5);
            return;
        }
        // The HTTP status code is never checked. Whatever body arrives is parsed, and the
        // service's status field is judged later in message 3.
        try {
            AIMusicResponse aiMusicResponse = gson.fromJson(result, AIMusicResponse.class);
            Message msg = new Message();
            msg.what = 3;
            msg.obj = aiMusicResponse;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * Copies the outgoing request with an added x-api-key header and passes the copy down the
     * chain, so every call made by the query client carries the header.
     */
    public static Response addApiKeyHeader(Interceptor.Chain chain) throws IOException {
        Request newRequest =
                chain.request().newBuilder()
                        .addHeader("x-api-key", "YOUR_API_KEY")
                        .build();
        return chain.proceed(newRequest);
    }

    /**
     * Decodes with the platform default charset, which on Android is UTF-8.
     */
    public final String bytesToString(byte[] data) {
        return new String(data);
    }

    @Override
    public void onClick(View view) {}

    /**
     * Descargar archivo
     *
     * @param url que se descargará
     */
    private void downloadPreview(String url) {
        // Dismissing any earlier dialog first keeps a second tap from leaving an undismissable
        // dialog behind when the reference is replaced.
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
        downloadDialog =
                ProgressDialog.show(this, "", getResources().getString(R.string.s), true);
        downloadDialog.setCancelable(false);
        Log.e("SUN", "__" + url);
        // Named after the current time in milliseconds, so each download writes a new file in the
        // public Downloads folder instead of overwriting an older one.
        String fileName = System.currentTimeMillis() + ".mp3";
        File parentFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        DownloadManager downloadManager = new DownloadManager();
        // filePath is set here, before the task runs, so the completion step can find the
        // downloaded file.
        filePath = parentFile.getAbsolutePath() + "/" + fileName;
        // The task uses a single connection and reports progress at most once per second.
        // setPassIfAlreadyCompleted(false) makes a file already completed under the same name
        // download again instead of being reported as done.
        DownloadTask task =
                new DownloadTask.Builder(url, parentFile)
                        .setFilename(fileName)
                        .setConnectionCount(1)
                        .setMinIntervalMillisCallbackProcess(1000)
                        .setPassIfAlreadyCompleted(false)
                        .build();
        // The task is enqueued with its listener and then started by its id below. The listener
        // callbacks are the only place the download dialog gets dismissed.
        downloadManager.enqueue(
                task,
                new DownloadListener() {
                    @Override
                    public void onCompleted(
                            DownloadTask task) {
                        // A finished download is detected here, once the file is written and
                        // closed; the last progress comes before the file is flushed. The share or
                        // show step runs on the UI thread.
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // This runs before the copy methods overwrite
                                            // filePath, so it still names the downloaded file,
                                            // and preview_url keeps the remote URL for a later tap.
                                            // shareMode is read when the download ends, not when
                                            // it starts, so a later tap on the other button
                                            // changes what this download does.
                                            if (shareMode == 1) {
                                                copyAndShowFile(filePath);
                                            } else {
                                                shareFile(filePath);
                                            }
                                        }
                                    });
                            try {
                                downloadDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.v("DownloadTask", "1_completed__" + task.getId());
                    }

                    @Override
                    public void onCanceled(
                            DownloadTask task) {
                        // A cancelled download closes the dialog without a message. The try keeps
                        // a failing dismiss from escaping the callback.
                        try {
                            downloadDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(
                            DownloadTask task,
                            Exception realCause) {
                        // On error the dialog closes and a toast reports the failure. No file path
                        // is shown and nothing is shared.
                        try {
                            downloadDialog.dismiss();
                            Toast.makeText(
                                            AIVoiceMusicResultActivity.this,
                                            R.string.C,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onTaskStart(DownloadTask task) {
                        Log.v("DownloadTask", "started__" + task.getId());
                    }

                    @Override
                    public void onConnected(
                            DownloadTask task,
                            int blockIndex,
                            long currentOffset,
                            long contentLength) {}

                    @Override
                    public void onResumeFailed(
                            DownloadTask task,
                            ResumeFailedCause cause) {}
                });

        downloadManager.start(task.getId());
    }

    /**
     * Copiar el archivo en la carpeta de descarga del dispositivo
     */
    private void copyAndShowFile(String fileName) {
        // Copies the downloaded file to a second, newly timestamped file in Downloads and points
        // filePath at the copy, so both files remain. It then reveals previewContainer showing the
        // copy's path.
        String name = System.currentTimeMillis() + ".mp3";
        File parentFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        filePath = parentFile.getAbsolutePath() + "/" + name;
        FileUtils.copyFile(new File(fileName), new File(filePath));
        previewContainer.setVisibility(View.VISIBLE);
        pathText.setText(filePath);
    }

    private void shareFile(String fileName) {
        // Makes a fresh timestamped copy of the downloaded file in Downloads and points filePath
        // at it, as copyAndShowFile does.
        String name = System.currentTimeMillis() + ".mp3";
        File parentFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        filePath = parentFile.getAbsolutePath() + "/" + name;
        FileUtils.copyFile(new File(fileName), new File(filePath));
        File file = new File(filePath);
        // If the copy did not produce a file, nothing is shared and no message appears.
        if (file.exists()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The file is exposed through the app's FileProvider authority as a content URI, and
            // the receiving app is granted read access to it.
            Uri uri = FileProvider.getUriForFile(
                            this, "com.galravia.voice.fileProvider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("audio/x-mpeg");
            // setFlags replaces every flag set so far, including the read grant added above. The
            // addFlags call after it puts the grant back.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(
                    Intent.createChooser(
                            shareIntent,
                            "Share By " + getResources().getString(R.string.l)));
        }
    }

    /** Reproducción */
    private void togglePlayback() {
        // Ignored until the player is prepared. Pausing ends the tick loop. Resuming schedules the
        // first tick one second ahead, which matches the one-second cadence of message 1.
        if (duration == 0) return;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.A);
            } else {
                handler.sendEmptyMessageDelayed(1, 1000);
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.y);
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

    @Override
    public void saveMusicTime() {}

    @Override
    public void onDialogReady() {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and frees the player. Only tick messages are removed here; any other queued
        // message is dropped by the isDestroyed check in handleMessage.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        // Frees the reward dialog created in onCreate, which holds this activity as its host and
        // callback.
        rewardDialog.release();
        handler.removeMessages(1);
    }
}
