/*
 * Shows one generated music item, taken from the "result_data" intent extra. It streams the item's
 * preview_url in a MediaPlayer with a seek bar and elapsed and total time, and lets the user save
 * or share a copy of the track. onCreate wires the views, starts asynchronous preparation behind a
 * loading dialog, and routes player events through playbackHandler: message 1 refreshes progress
 * once a second while playing, and messages 4 and 5 close the loading dialog, with 5 also showing
 * an error toast. Two buttons check permissions, set pendingAction and call downloadPreview, whose
 * completion hands the file to copyAndShowPath or copyAndShare.
 */
package com.galravia.voice;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.io.File;

import androidx.core.app.ActivityCompat;
import unnamed.FileUtils;
import androidx.core.content.ContextCompat;
import unnamed.DownloadListener;
import unnamed.ScreenUtil;
import unnamed.DownloadManager;
import unnamed.TimeFormatter;

public class AIVoiceMusicResultActivity2 extends BaseActivity implements View.OnClickListener, MusicRewardDialog.MusicRewardDialogCallback {

  /**
   * Read from the intent in onCreate; the title, lyric and preview_url shown and played here all
   * come from it.
   */
  public AIMusicListItemResponse result;
  public MediaPlayer mediaPlayer;
  public AppCompatSeekBar seekBar;
  public AppCompatTextView timeText, durationText, titleText;
  public AppCompatImageView playPauseButton;
  public Handler playbackHandler;
  public ProgressDialog downloadDialog, loadingDialog;
  /**
   * Total length in milliseconds, set in onPrepared; it stays 0 until then, and
   * onStopTrackingTouch uses that 0 to ignore early drags.
   */
  public int durationMs;
  /**
   * Set by downloadPreview to the download target and then overwritten by either copy method with
   * the copy's path, so after a save or share it names the copy.
   */
  public String localPath;
  public View closeButton, resultContainer;
  public AppCompatTextView pathText;
  public MusicRewardDialog rewardDialog;
  public Gson gson = new Gson();

  /**
   * Both MusicRewardDialog callbacks are empty in this activity.
   */
  @Override
  public void saveMusicTime() {
  }

  @Override
  public void onDialogReady() {
  }

  /**
   * A null or empty URL shows the R.string.C toast and returns without downloading. Otherwise it
   * shows a non-cancelable progress dialog and names the target after the current milliseconds
   * plus ".mp3" in the public Downloads folder. It builds a single-connection task that reports
   * progress at most once a second and downloads again even if a finished file exists, then
   * enqueues it with the listener and starts it by id.
   */
  public final void downloadPreview(String previewUrl) {
    if (previewUrl == null || previewUrl.isEmpty()) {
      Toast.makeText(this, R.string.C, Toast.LENGTH_SHORT).show();
      return;
    }


    // Closes a dialog left from an earlier tap, so that only one progress dialog is up at a time.
    if (downloadDialog != null) {
      downloadDialog.dismiss();
    }
      downloadDialog = ProgressDialog.show(this, "", getResources().getString(R.string.s), true);
      downloadDialog.setCancelable(false);
      Log.e("SUN","__"+previewUrl);
      String fileName = System.currentTimeMillis()+".mp3";
      File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    DownloadManager downloadManager = new DownloadManager();
    // Set before the task starts, because the completion runnable reads this field to find the
    // downloaded file.
    localPath = dir.getAbsolutePath() +"/"+ fileName;
    DownloadTask task = new DownloadTask.Builder(previewUrl, dir)
        .setFilename(fileName)
        .setConnectionCount(1).setMinIntervalMillisCallbackProcess(1000).setPassIfAlreadyCompleted(false).build();
    downloadManager.enqueue(task,  new DownloadListener() {
      @Override
      public void onTaskStart(DownloadTask task) {
        Log.v("DownloadTask","started__"+task.getId());
      }

      @Override
      public void onError(DownloadTask task, Exception e) {
        // Any exception from dismissing the dialog or showing the toast is printed and swallowed.
        try {
          downloadDialog.dismiss();
          Toast.makeText(AIVoiceMusicResultActivity2.this, R.string.C, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

      @Override
      public void onResumeFailed(DownloadTask task, ResumeFailedCause cause) {
      }

      @Override
      public void onTaskEnd(DownloadTask task) {
      }

      @Override
      public void onCompleted(DownloadTask task) {
        // the whole file has arrived and is closed (the last progress comes before it is flushed)
          // Moves to the UI thread because copyAndShowPath changes views.
          AIVoiceMusicResultActivity2.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // localPath still names the downloaded file here; preview_url keeps the remote URL.
              // pendingAction is read here, at completion, so it must be set before
              // downloadPreview is called.
              if (pendingAction == 1) {
                copyAndShowPath(localPath);
              } else {
                copyAndShare(localPath);
              }
            }
          });
          // The dismiss runs right after the copy is posted, so the dialog can close before the
          // copy has happened.
          try {
            downloadDialog.dismiss();
          } catch (Exception e) {
            e.printStackTrace();
          }
          Log.v("DownloadTask","1_completed__"+task.getId());
      }

      @Override
      public void onBlockProgress(DownloadTask task, int blockIndex, long increaseBytes,
          long totalOffset) {
      }

      @Override
      public void onCanceled(DownloadTask task) {

        try {
          downloadDialog.dismiss();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
    downloadManager.start(task.getId());
  }

  /**
   * Copies the given file to a new millis-named .mp3 in Downloads and points localPath at the
   * copy. Only if the copy exists does it offer the copy through a chooser as an audio
   * ACTION_SEND. The content URI comes from the app's FileProvider authority, and the receiver
   * gets read permission. If the copy is missing, nothing is shown.
   */
  public final void copyAndShare(String fileUrl) {

    String fileName = System.currentTimeMillis()+".mp3";
    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    localPath = dir.getAbsolutePath()+"/"+fileName;
    FileUtils.copyFile(new File(fileUrl), new File(localPath));
    File file = new File(localPath);
    if(file.exists()) {


      Intent intent = new Intent(Intent.ACTION_SEND);
      Uri uri = FileProvider.getUriForFile(this, "com.galravia.voice.fileProvider", file);
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setType("audio/x-mpeg");
      // setFlags replaces every flag set so far, including the read grant added above; the next
      // line adds that grant back.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(intent, "Share By " + getResources().getString(R.string.l)));
    }
  }

  // 1 = save and show the path, 2 = share
  public int pendingAction = 1;



  /**
   * Makes the same millis-named copy as copyAndShare, then reveals resultContainer and shows the
   * copy's path. Unlike copyAndShare, it does not check that the copy exists.
   */
  public final void copyAndShowPath(String fileUrl) {

    String fileName = System.currentTimeMillis()+".mp3";
    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    localPath = dir.getAbsolutePath()+"/"+fileName;
    FileUtils.copyFile(new File(fileUrl), new File(localPath));
    resultContainer.setVisibility(View.VISIBLE);
    pathText.setText(localPath);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.z);


    // Sizes the top spacer to the status bar height, so content starts below the transparent
    // status bar.
    findViewById(R.id.U0).getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);
    ScreenUtil.setTransparentStatusBar(this);

    ScreenUtil.setLightStatusBar(this);
    rewardDialog = new MusicRewardDialog(this);
    rewardDialog.setCallback(this);
    rewardDialog.bindActivity(this);
    seekBar = findViewById(R.id.p0);
    timeText = findViewById(R.id.Y0);
    durationText = findViewById(R.id.z);
    resultContainer = findViewById(R.id.m);
    // The empty listener makes the container clickable, so taps on it are consumed rather than
    // reaching views beneath it.
    resultContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

      }
    });
    pathText = findViewById(R.id.j0);
    closeButton = findViewById(R.id.h0);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    result = (AIMusicListItemResponse) getIntent().getSerializableExtra("result_data");

    // Stays up until onPrepared or message 4 or 5 closes it.
    loadingDialog = ProgressDialog.show(this, "", getResources().getString(R.string.p), true);
    loadingDialog.setCancelable(false);

    findViewById(R.id.d).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    AppCompatTextView lyricsText = findViewById(R.id.m0);
    titleText = findViewById(R.id.w1);
    titleText.setText(result.title);
    lyricsText.setText(result.lyric);

    // Share button. On API 33 and above it needs all three READ_MEDIA permissions; below that it
    // needs WRITE_EXTERNAL_STORAGE. If any of them is missing, this click only requests them with
    // code 1 and starts no download. Otherwise it sets pendingAction to 2 before downloading.
    findViewById(R.id.u).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {


        // preview_url 다운로드 시작
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          if (ContextCompat.checkSelfPermission(AIVoiceMusicResultActivity2.this, Manifest.permission.READ_MEDIA_AUDIO)
             != PackageManager.PERMISSION_GRANTED ||
             ContextCompat.checkSelfPermission(AIVoiceMusicResultActivity2.this, Manifest.permission.READ_MEDIA_VIDEO)
             != PackageManager.PERMISSION_GRANTED ||
             ContextCompat.checkSelfPermission(AIVoiceMusicResultActivity2.this, Manifest.permission.READ_MEDIA_IMAGES)
             != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(AIVoiceMusicResultActivity2.this,
                new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES}, 1
                // [권한 요청] 각 권한을 사용자에게 요청합니다.
            );
          } else {
            if (result != null) {
              pendingAction = 2;
              downloadPreview(result.preview_url);
            }
          }
        } else {
          if(ContextCompat.checkSelfPermission(AIVoiceMusicResultActivity2.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(AIVoiceMusicResultActivity2.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1
                // [권한 요청] 각 권한을 사용자에게 요청합니다.
            );
          } else {
            if (result != null) {
              pendingAction = 2;
              downloadPreview(result.preview_url);
            }
          }
        }

      }
    });

    // Save button, with the same permission checks as the share button, but it sets pendingAction
    // to 1 so completion shows the saved path.
    findViewById(R.id.v).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {


        // preview_url 다운로드 시작
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          if (ContextCompat.checkSelfPermission(AIVoiceMusicResultActivity2.this, Manifest.permission.READ_MEDIA_AUDIO)
              != PackageManager.PERMISSION_GRANTED ||
              ContextCompat.checkSelfPermission(AIVoiceMusicResultActivity2.this, Manifest.permission.READ_MEDIA_VIDEO)
                  != PackageManager.PERMISSION_GRANTED ||
              ContextCompat.checkSelfPermission(AIVoiceMusicResultActivity2.this, Manifest.permission.READ_MEDIA_IMAGES)
                  != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(AIVoiceMusicResultActivity2.this,
                new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES}, 1
                // [권한 요청] 각 권한을 사용자에게 요청합니다.
            );
          } else {
            if (result != null) {
              pendingAction = 1;
              downloadPreview(result.preview_url);
            }
          }
        } else {
          if(ContextCompat.checkSelfPermission(AIVoiceMusicResultActivity2.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(AIVoiceMusicResultActivity2.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1
                // [권한 요청] 각 권한을 사용자에게 요청합니다.
            );
          } else {
            if (result != null) {
              pendingAction = 1;
              downloadPreview(result.preview_url);
            }
          }
        }

      }
    });

    findViewById(R.id.s0).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    playPauseButton = findViewById(R.id.k0);

    playPauseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        togglePlayback();
      }
    });

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing while dragging also stops the once-a-second tick, since message 1 reschedules
        // itself only while playing, so the tick does not overwrite the thumb position.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
          mediaPlayer.pause();
          playPauseButton.setImageResource(R.drawable.A);
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        if (durationMs == 0) return;


        // The tick chain ended when playback paused, so it is restarted here along with playback.
        playbackHandler.sendEmptyMessageDelayed(1, 1000);

        // Progress is treated as a 0–100 percentage. Progress 25 with durationMs 200000 seeks to
        // 50000 ms. durationMs stays 0 until onPrepared, and an earlier drag is ignored.
        mediaPlayer.seekTo((int) (0.01 * seekBar.getProgress() * durationMs));
        mediaPlayer.start();
        playPauseButton.setImageResource(R.drawable.y);
      }
    });

    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        // Shows the full duration as elapsed time and resets the icon; the tick chain then stops
        // by itself because isPlaying is false.
        timeText.setText(TimeFormatter.format(mp.getDuration() / 1000));
        playPauseButton.setImageResource(R.drawable.A);
      }
    });
    playbackHandler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
          case 1:
            // While playing, it shows the elapsed seconds, schedules the next tick, and sets
            // progress as a percentage: position 50000 of duration 200000 gives (50000*100)/200000
            // = 25.
            if(mediaPlayer.isPlaying()) {
              timeText.setText(TimeFormatter.format(mediaPlayer.getCurrentPosition() / 1000));
              playbackHandler.sendEmptyMessageDelayed(1, 1000);
              seekBar.setProgress((mediaPlayer.getCurrentPosition()*100)/ mediaPlayer.getDuration());
            }
            break;
          // Error path: closes the loading dialog and shows the R.string.E toast.
          case 5:
            try {
              loadingDialog.dismiss();
            } catch (Exception e) {
              e.printStackTrace();
            }
            Toast.makeText(AIVoiceMusicResultActivity2.this, R.string.E, Toast.LENGTH_SHORT).show();
            break;
          // Closes the loading dialog without any toast.
          case 4:
            try {
              loadingDialog.dismiss();
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;
        }
      }
    };


    // A stream that fails ends in message 5, which closes the loading dialog.
    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackHandler.sendEmptyMessage(5);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener for it.
        return true;
      }
    });
    // If the data source cannot be set, message 5 reports the failure, and the return skips
    // preparation and the prepared listener.
    try {
      mediaPlayer.setDataSource(result.preview_url);
    } catch (Exception e) {
      e.printStackTrace();
      playbackHandler.sendEmptyMessage(5);
      return;
    }
    // Prepares in the background. The loading dialog shown earlier stays up until onPrepared or
    // an error.
    mediaPlayer.prepareAsync();
    // On preparation, it closes the loading dialog, stores the duration, and shows it as whole
    // seconds, for example 200000 ms as 200 seconds.
    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mediaPlayer) {
        try {
          loadingDialog.dismiss();
        } catch (Exception e) {
          e.printStackTrace();
        }
        durationMs = mediaPlayer.getDuration();
        durationText.setText(TimeFormatter.format(durationMs / 1000));
      }
    });
  }

  /**
   * Pauses or starts the player and swaps the icon between A and y. Starting schedules the first
   * progress tick one second later.
   */
  public final void togglePlayback() {
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
        playPauseButton.setImageResource(R.drawable.A);
      } else {
        playbackHandler.sendEmptyMessageDelayed(1, 1000);
        mediaPlayer.start();
        playPauseButton.setImageResource(R.drawable.y);
      }
    } else {
      try {

        mediaPlayer.start();
        playbackHandler.sendEmptyMessageDelayed(1, 1000);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {

  }

  /**
   * Removing pending message 1 stops the progress tick from reading the released player.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if(mediaPlayer != null) {
      mediaPlayer.stop();
      mediaPlayer.release();
    }
    rewardDialog.release();
    playbackHandler.removeMessages(1);
  }
}
