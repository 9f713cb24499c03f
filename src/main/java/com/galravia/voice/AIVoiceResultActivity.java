/*
 * Shows the result of a voice generation: a text excerpt, playback of the audio at the result's
 * preview_url with a seek bar and elapsed and total time, and buttons to share, save to Downloads,
 * edit or open a store listing. onCreate wires all of it, and the MediaPlayer is prepared
 * asynchronously; its prepared callback stores durationMillis, which the seek bar needs to convert
 * percent to milliseconds. A main-looper Handler polls once a second with message 1 while audio
 * plays, and play and seek restart that polling. onCreate also decides from app-wide config and
 * counters whether to show a cached interstitial, and adds a banner for short texts. onDestroy
 * stops and releases the player and drops pending poll messages.
 */
package com.galravia.voice;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.File;

import unnamed.ActivityCallbacks;
import unnamed.AdConfig;
import unnamed.DensityUtil;
import unnamed.FileUtils;
import unnamed.ScreenUtil;
import unnamed.TimeFormatter;

/**
 * The class-level onClick and loading callbacks are empty, so every button's behavior comes from
 * the anonymous listeners set up in onCreate.
 */
public class AIVoiceResultActivity extends BaseActivity implements OnClickListener, ActivityCallbacks.LoadingListener {

    /**
     * Created in onCreate with this activity as its loading listener and view, and released in
     * onDestroy.
     */
    private ActivityCallbacks presenter;
    private AppCompatSeekBar seekBar;
    private View backButton;
    private AiVoiceItemResponse result;
    private AppCompatTextView currentTimeView;
    private AppCompatTextView durationView;
    /**
     * Set only in onPrepared, so it stays 0 until the player is prepared; seek positions are
     * computed by multiplying by it.
     */
    private int durationMillis;
    private MediaPlayer mediaPlayer;
    private AppCompatImageView playButton;
    /**
     * Each message 1 updates the time and seek bar and schedules the next one 1000 ms later, but
     * only while the player is playing.
     */
    private Handler progressHandler;
    /**
     * Read from the "type" extra; a value of 1 makes the edit button just close this screen
     * instead of opening the editor.
     */
    int resultType = 0;
    private View downloadedContainer;
    /**
     * Overwritten by both sharing and saving with a new timestamped path in the public Downloads
     * folder.
     */
    private String downloadedPath;
    private AppCompatTextView downloadedPathView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result_audio);
        View adContainerView = findViewById(R.id.adViewContainer);
        ViewGroup.LayoutParams params = adContainerView.getLayoutParams();
        // Sizes the ad container to the full screen height.
        params.height = ScreenUtil.getScreenHeight(this);
        ScreenUtil.setFullscreen(this);
        ScreenUtil.setTransparentStatusBar(this);
        // The presenter gets its listener and view before any button can be tapped.
        presenter = new ActivityCallbacks(this);
        presenter.setLoadingListener(this);
        presenter.attachView(this);
        seekBar = findViewById(R.id.seek_bar);
        currentTimeView = findViewById(R.id.current_time);
        durationView = findViewById(R.id.total_time);
        downloadedContainer = findViewById(R.id.downloaded);
        // Setting a listener makes the view clickable, so taps on the downloaded notice land on it
        // and do nothing.
        downloadedContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        downloadedPathView = findViewById(R.id.downloaded_text);
        backButton = findViewById(R.id.id_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // result is null when the extra is absent; the text display, download and banner code
        // check for that.
        result = (AiVoiceItemResponse) getIntent().getSerializableExtra("result_data");
        resultType = getIntent().getIntExtra("type", 0);

        findViewById(R.id.back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        AppCompatTextView textView = findViewById(R.id.text);

        if (result != null) {
            // Long texts are cut to their first 1000 characters plus "..."; for 1500 characters
            // the view shows characters 0 to 999 and the ellipsis. If cutting throws, the full
            // text is shown instead.
            if (result.content.length() > 1000) {
                try {
                    textView.setText(result.content.substring(0, 1000) + "...");
                } catch (Exception e) {
                    textView.setText(result.content);
                    e.printStackTrace();
                }
            } else {
                textView.setText(result.content);
            }
        }

        findViewById(R.id.editor).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the store app is installed, the listing opens in it through its package;
                // otherwise the listing opens as a web page.
                boolean isAppInstalled = DensityUtil.isAppInstalled(DensityUtil.storePackageName);
                if (isAppInstalled) {
                    Uri uri = Uri.parse("market://details?id=com.galravia.videoediter");
                    Intent googleMarket = new Intent(Intent.ACTION_VIEW);
                    googleMarket.setData(uri);
                    googleMarket.setPackage(DensityUtil.storePackageName);
                    googleMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(googleMarket);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.galravia.videoediter"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.share).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing first copies the audio into Downloads and then shares that copy.
                shareAudioFile(result.preview_url);
            }
        });


        findViewById(R.id.download).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // On Android 13 and later all three media permissions must be granted; on older
                // versions only write access to external storage is checked. This click only
                // requests missing permissions and does not save in the same tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (PermissionChecker.checkSelfPermission(AIVoiceResultActivity.this, Manifest.permission.READ_MEDIA_AUDIO)
                            == PackageManager.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(AIVoiceResultActivity.this, Manifest
                            .permission.READ_MEDIA_VIDEO)
                            == PackageManager.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(AIVoiceResultActivity.this, Manifest
                            .permission.READ_MEDIA_IMAGES)
                            == PackageManager.PERMISSION_GRANTED) {
                        if (result != null) {
                            saveAudioToDownloads(result.preview_url);
                        }
                    } else {
                        ActivityCompat.requestPermissions(AIVoiceResultActivity.this, new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest
                                .permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES,}, 1);
                    }
                } else if (PermissionChecker.checkSelfPermission(AIVoiceResultActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AIVoiceResultActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                } else {
                    if (result != null) {
                        saveAudioToDownloads(result.preview_url);
                    }
                }
            }
        });
        findViewById(R.id.button_edit).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With type 1 this screen was opened from the editor, so finishing returns there;
                // otherwise the editor is opened with the same result.
                if (resultType == 1) {
                    finish();
                } else {
                    Intent intent = new Intent(AIVoiceResultActivity.this, AIVoiceEditActivity.class);
                    intent.putExtra("result_data", result);
                    startActivity(intent);
                }
            }
        });

        playButton = findViewById(R.id.play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing while the thumb is dragged keeps playback from moving the bar under the
                // user's finger; the icon switches to play.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_edit_activity_play);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The poll is scheduled before playback resumes. Progress runs 0 to 100, so
                // progress 50 with a 180000 ms duration seeks to 90000 ms. Playback resumes after
                // any drag, even if it was paused before.
                progressHandler.sendEmptyMessageDelayed(1, 1000);
                mediaPlayer.seekTo((int) (seekBar.getProgress() * 0.01 * durationMillis));
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.ic_edit_activity_play_s);
            }
        });

        // A single player serves this screen for its whole life and is released in onDestroy.
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end the full duration is shown as elapsed time: 183400 ms becomes 183
                // seconds for the formatter. isPlaying is now false, so the poll chain stops by
                // itself.
                currentTimeView.setText(TimeFormatter.format(mp.getDuration() / 1000));
                playButton.setImageResource(R.drawable.ic_edit_activity_play);
            }
        });
        try {
            // prepareAsync returns at once; if setting the source throws, the error is logged and
            // the player stays unprepared.
            mediaPlayer.setDataSource(result.preview_url);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The prepared callback is delivered through the main looper, which onCreate is running
        // on, so setting it after prepareAsync still catches it.
        mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Integer division drops the milliseconds from the displayed total; the full value
                // is kept for seeking.
                durationMillis = mp.getDuration();
                durationView.setText(TimeFormatter.format(durationMillis / 1000));
            }
        });

        progressHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each message reschedules the next only while playing, so after a pause or
                // completion the chain ends until play or seek posts a new one. Position 45000 of
                // 180000 ms sets the bar to 25.
                if (mediaPlayer.isPlaying()) {
                    currentTimeView.setText(TimeFormatter.format(mediaPlayer.getCurrentPosition() / 1000));
                    progressHandler.sendEmptyMessageDelayed(1, 1000);
                    seekBar.setProgress(mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());
                }
            }
        };
        // Defaults are ads on and an interval of 2; config adInOpen of 1 turns the interstitial
        // off, and an adInCount of 0 is treated as 2.
        ConfigResponse config = VoiceApplication.getInstance().config;
        boolean isAd = true;
        int adCount = 2;
        if (config != null) {
            isAd = VoiceApplication.getInstance().config.adInOpen != 1;
            adCount = VoiceApplication.getInstance().config.adInCount;
            if (adCount == 0) {
                adCount = 2;
            }
        }

        // While unusedCountN is at most 1000, the interval is one shorter, so the default 2
        // becomes 1.
        // An interval of 1 stays 1: the interstitial is then due on every visit.
        if (VoiceApplication.getInstance().unusedCountN <= 1000 && adCount > 1) {
            adCount = adCount - 1;
        }


        // The interstitial is only due on every adCount-th visit
        VoiceApplication.getInstance().resultVisitCount++;
        // resultVisitCount is incremented before the test, so the first visit already counts as 1.
        // With adCount 2 the interstitial is due on visits 2, 4, 6 and so on; with adCount 1 it is
        // due on every visit.
        boolean isShow = VoiceApplication.getInstance().resultVisitCount % adCount == 0
                && VoiceApplication.getInstance().resultVisitCount != 0;

        // The interstitial is shown only when one is cached, it is due and ads are on; otherwise a
        // load starts so one can be ready on a later visit.
        if (VoiceApplication.getInstance().interstitialAd != null && isShow && isAd) {

            // Dismissal and failure both clear the cached ad and load a fresh one, so each loaded
            // interstitial is shown at most once.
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
                    // Clearing the shared reference before reloading keeps a later visit from
                    // reusing an ad that has already been shown.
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

            InterstitialAd interstitialAd = VoiceApplication.getInstance().interstitialAd;
            interstitialAd.show(this);
        } else {
            VoiceApplication.getInstance().loadInterstitialAd();
        }

        boolean isBanner = false;
        // A banner is added only when the text is shorter than 400 characters; with no result
        // there is no banner.
        if (result != null && result.content.length() < 400) {
            isBanner = true;
        } else {
            isBanner = false;
        }

        if (isBanner) {
            FrameLayout adContainer = findViewById(R.id.id_main_bottom_ad);
            adContainer.setVisibility(View.VISIBLE);


            // The AdView is built in code as a medium rectangle with the unit id from AdConfig,
            // added to the now visible container and then loaded.
            AdView adView = new AdView(this);

            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(getAdUnitId());
            adContainer.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
        }
    }

    /**
     * Returns the banner unit id from AdConfig; it is the only id used for the banner above.
     */
    public String getAdUnitId() {
        return AdConfig.bannerAdUnitId;
    }

    private void shareAudioFile(String filePath) {
        // The copy is named from the current time in milliseconds plus ".mp3" and placed in the
        // public Downloads folder.
        String fileName = System.currentTimeMillis() + ".mp3";
        File myDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloadedPath = myDirectory.getAbsolutePath() + "/" + fileName;
        File source = new File(filePath);
        File destination = new File(downloadedPath);
        FileUtils.copyFile(source, destination);

        File file = new File(downloadedPath);
        // The share sheet opens only if the copy exists afterwards; otherwise the tap does
        // nothing.
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // From Android 7 a content URI from the FileProvider with authority
            // "com.galravia.voice.fileProvider" is shared with a read grant; older versions share
            // a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(AIVoiceResultActivity.this, "com.galravia.voice" + ".fileProvider", file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Uri uri = Uri.fromFile(file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            intent.setType("audio/x-mpeg");
            // setFlags replaces all flags added so far, which is why the read grant is added again
            // right after it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Share By " + getResources().getString(R.string.app_name)));
        }
    }

    private void saveAudioToDownloads(String filePath) {
        // Saving names the copy the same way as sharing; the copy's result is not checked before
        // the saved path is shown.
        String fileName = System.currentTimeMillis() + ".mp3";
        File myDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloadedPath = myDirectory.getAbsolutePath() + "/" + fileName;
        File sourceFile = new File(filePath);
        File destinationFile = new File(downloadedPath);

        FileUtils.copyFile(sourceFile, destinationFile);
        // The notice with the saved path is shown after the copy call returns.
        downloadedContainer.setVisibility(View.VISIBLE);
        downloadedPathView.setText(downloadedPath);
    }


    private void togglePlayback() {
        if (mediaPlayer != null) {
            // Playing audio is paused; otherwise the poll is scheduled before start so the time
            // and bar begin updating a second later.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.ic_edit_activity_play);
            } else {
                progressHandler.sendEmptyMessageDelayed(1, 1000);
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.ic_edit_activity_play_s);
            }
        } else {
            try {
                mediaPlayer.start();
                progressHandler.sendEmptyMessageDelayed(1, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingFinished() {

    }

    @Override
    public void onBackPressed() {
        // Back handling is left entirely to the superclass.
        super.onBackPressed();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping and releasing the player frees its resources once the screen is gone.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        presenter.release();
        // Pending poll messages are removed so none runs after the player has been released.
        progressHandler.removeMessages(1);
    }
}
