/*
 * Lets the user pick an audio or video file or record audio, and preview it in a MediaPlayer. It
 * then uploads the sample as a cloned voice, turns the typed text into speech with that voice, and
 * opens AIVoiceResultActivity. The clone button checks the inputs and credits, and cloneVoice
 * uploads through ApiClient. On success, generateSpeech runs requestSpeech on a worker thread,
 * which posts its outcome to progressHandler. progressHandler runs on the main looper and does
 * three jobs: it drives the playback clock, navigates to the result, or moves
 * VoiceApplication.currentKey to the next key and restarts the whole clone. Credits live in
 * VoiceApplication.unusedCountN; rewarded ads and purchases raise them, spoken characters lower
 * them, and they are persisted under "can_time".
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.gson.Gson;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSource;

import unnamed.ApiCall;
import unnamed.ApiCallback;
import unnamed.ApiClient;
import unnamed.ApiResponse;
import unnamed.DownloadListener;
import unnamed.DownloadManager;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import unnamed.FileChooserDialog;
import unnamed.GameBuyDialog;
import unnamed.JsonCacheStore;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import unnamed.PreferenceStore;
import unnamed.RecordDialog;
import unnamed.ScreenUtil;
import unnamed.AdConfig;
import unnamed.AppConstants;
import unnamed.TimeFormatter;
import unnamed.FileUtils;

/**
 * Voice cloning activity.
 * <p>
 * Users can clone a voice by uploading an audio file or recording one in-app,
 * then generate speech using the cloned voice.
 * </p>
 */
public class AIVoiceActivity extends BaseActivity implements GameBuyDialog.PurchaseListener {

    /**
     * Request code for the ACTION_GET_CONTENT picker; onActivityResult acts only on this code
     * together with RESULT_OK.
     */
    private static final int FILE_PICKER_REQUEST_CODE = 666;
    /**
     * Request code for the storage or media permission request; onRequestPermissionsResult reacts
     * only to this code, not to the 200 used for the microphone.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 2;
    /**
     * What codes for progressHandler. MSG_UPDATE_PROGRESS re-posts itself every second while
     * playing, and MSG_NAVIGATE_TO_RESULT carries the result in obj. MSG_ROTATE_API_KEY and
     * MSG_QUOTA_EXCEEDED are handled by the same branch.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;
    private static final int MSG_NAVIGATE_TO_RESULT = 2;
    private static final int MSG_ROTATE_API_KEY = 3;
    private static final int MSG_QUOTA_EXCEEDED = 4;
    /**
     * Character cap for the text field when isReady is false; the premium cap applies when it is
     * true. onCreate applies it once through a LengthFilter, so a later purchase does not raise
     * the cap until the activity is created again.
     */
    private static final int DEFAULT_MAX_TEXT_LENGTH = 100;
    private static final int PREMIUM_MAX_TEXT_LENGTH = 5000;
    /**
     * Delay in milliseconds between updates of the playback clock and seek bar.
     */
    private static final int PLAYBACK_UPDATE_INTERVAL_MS = 1000;
    private static final int HTTP_CONNECT_TIMEOUT_SECONDS = 120;

    /**
     * Timeouts in seconds, read each time requestSpeech builds its OkHttpClient. They are public
     * and mutable, so a change applies to the next request; each defaults to 120 seconds.
     */
    public static int readTimeoutSeconds = HTTP_CONNECT_TIMEOUT_SECONDS;
    public static int writeTimeoutSeconds = HTTP_CONNECT_TIMEOUT_SECONDS;
    public static int connectTimeoutSeconds = HTTP_CONNECT_TIMEOUT_SECONDS;

    /**
     * Shared by convertVideoToAudio, cloneVoice and generateSpeech. Each call replaces the
     * reference, so only the dialog shown last can still be dismissed through it.
     */
    public ProgressDialog progressDialog;
    /**
     * Non-cancelable dialog shown only while loadRewardedAd waits for an ad.
     */
    public ProgressDialog adLoadingDialog;
    public AppCompatEditText nameEditText;
    public AppCompatEditText contentEditText;
    public AppCompatTextView charCountText;
    public AppCompatTextView maxLengthText;
    public RecordDialog recordDialog;
    public AppCompatSeekBar progressSeekBar;
    public AppCompatTextView currentTimeText;
    public AppCompatTextView durationText;
    public AppCompatImageView playPauseButton;
    /**
     * Current preview player. Loading a new file stops and releases it before replacing it, and
     * onDestroy releases it.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Assigned on the main looper near the end of onCreate, so messages posted from the
     * requestSpeech worker thread are handled on the UI thread. Listeners registered earlier in
     * onCreate use it only after it is set, because they fire after onCreate returns.
     */
    public Handler progressHandler;
    /**
     * Length of the prepared clip in milliseconds, set in onPrepared; the seek bar maps its 0–100
     * progress onto this value.
     */
    public int duration;
    public View playerContainer;
    public FileChooserDialog fileChooserDialog;
    public AppCompatTextView creditsText;
    public GameBuyDialog upgradeDialog;
    public AppCompatTextView tipText;
    /**
     * Set by the file chooser: false for option 0 (video), true otherwise. onActivityResult uses
     * it to decide whether audio must be extracted first.
     */
    public boolean isAudioMode = true;
    public boolean hasRecording;
    /**
     * Path of the sample to upload; an empty value means none is chosen, and the clone button
     * rejects it. Recording, the picker and video conversion all write it, and it is copied into
     * each result's voiceUrl.
     */
    public String selectedFilePath = "";

    /**
     * Builds the screen: it shows credits, connects billing, and wires the text limit and the
     * clone, picker, record and playback controls. It then creates progressHandler, starts the
     * blocklist download and loads a banner ad.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_badao);

        creditsText = findViewById(R.id.credits_text);
        creditsText.setText(String.format(getResources().getString(R.string.credits_remaining),
                VoiceApplication.getInstance().unusedCountN));

        ScreenUtil.setFullscreen(this);
        ScreenUtil.setTransparentStatusBar(this);

        // The upgrade dialog connects to billing and reports back through PurchaseListener,
        // calling onPurchased or onCancel on this activity.
        upgradeDialog = new GameBuyDialog(this);
        upgradeDialog.connectBilling(this);
        upgradeDialog.setDismissListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        nameEditText = findViewById(R.id.et_aivoice_name);
        contentEditText = findViewById(R.id.et_badao_text);
        charCountText = findViewById(R.id.charCountText);
        maxLengthText = findViewById(R.id.maxLengthText);

        // Set max text length based on purchase status
        int maxTextLength = VoiceApplication.getInstance().isReady
                ? PREMIUM_MAX_TEXT_LENGTH : DEFAULT_MAX_TEXT_LENGTH;
        // With isReady false the field accepts at most 100 characters, and the label reads " /
        // 100"; with isReady true both become 5000.
        contentEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxTextLength)});
        maxLengthText.setText(" / " + maxTextLength);
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the trimmed text, so leading and trailing spaces are not counted,
                // matching the trimmed length used by the credit checks and the speech request.
                charCountText.setText(contentEditText.getText().toString().trim().length() + "");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        recordDialog = new RecordDialog(this);

        progressSeekBar = findViewById(R.id.progress_bar);
        currentTimeText = findViewById(R.id.text_view_current);
        durationText = findViewById(R.id.text_view_duration);

        View statusBarSpace = findViewById(R.id.status_bar_space);
        playerContainer = findViewById(R.id.layout_player);

        // The spacer takes the status bar height because the screen is fullscreen with a
        // transparent status bar.
        statusBarSpace.getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        // Clone button
        findViewById(R.id.clone_button).setOnClickListener(v -> {
            // Checks run in order: name, sample, text. The first failure shows a toast and aborts
            // before any network call.
            if (nameEditText.getText().toString().trim().isEmpty()) {
                Toast.makeText(AIVoiceActivity.this, R.string.enter_voice_name, Toast.LENGTH_SHORT).show();
                return;
            }
            if (selectedFilePath.isEmpty()) {
                Toast.makeText(AIVoiceActivity.this, R.string.select_audio_file, Toast.LENGTH_SHORT).show();
                return;
            }
            if (contentEditText.getText().toString().trim().isEmpty()) {
                Toast.makeText(AIVoiceActivity.this, R.string.enter_text, Toast.LENGTH_SHORT).show();
                return;
            }

            // Check blacklist
            if (VoiceApplication.getInstance().dnItems != null) {
                for (int i = 0; i < VoiceApplication.getInstance().dnItems.size(); i++) {
                    // Compares each entry's name with getAndroidId(). While the list is not yet
                    // downloaded, dnItems is null and the whole check is skipped.
                    if (VoiceApplication.getInstance().dnItems.get(i).name.equals(getAndroidId())) {
                        Toast.makeText(AIVoiceActivity.this, R.string.feature_temporarily_unavailable, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }

            // Check country restriction
            if (VoiceApplication.getInstance().config != null) {
                // A config close value of 1, combined with a default locale country of "IN",
                // blocks the feature.
                if (VoiceApplication.getInstance().config.close == 1 && Locale.getDefault().getCountry().equals("IN")) {
                    Toast.makeText(AIVoiceActivity.this, R.string.feature_temporarily_unavailable, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Insufficient credits check
            if (contentEditText.getText().toString().trim().length() > VoiceApplication.getInstance().unusedCountN && !VoiceApplication.getInstance().isReady) {
                upgradeDialog.show();
                return;
            }
            // When isReady is true, texts of up to 300 characters pass whatever the credits (250
            // characters with 0 credits proceeds), and longer ones must fit within unusedCountN.
            // requestSpeech deducts credits with the same rule.
            if (VoiceApplication.getInstance().isReady
                    && contentEditText.getText().toString().trim().length() > 300
                    && contentEditText.getText().toString().trim().length() > VoiceApplication.getInstance().unusedCountN) {
                upgradeDialog.show();
                return;
            }

            // cloneVoice uploads the sample again on every call; the key-rotation branch also
            // calls it, reading the name field afresh.
            cloneVoice(nameEditText.getText().toString().trim());
        });

        fileChooserDialog = new FileChooserDialog(this);
        fileChooserDialog.setOnOptionSelectedListener(new FileChooserDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // Option 0 picks video and any other option picks audio; the MIME filter and
                // isAudioMode follow the choice.
                if (position == 0) {
                    isAudioMode = false;
                    intent.setType("video/*");
                } else {
                    isAudioMode = true;
                    intent.setType("audio/*");
                }
                startActivityForResult(intent, FILE_PICKER_REQUEST_CODE);
            }
        });

        findViewById(R.id.btn_select_file).setOnClickListener(v -> {
            // On API 33 and above, all three granular media permissions must be granted; below
            // that, WRITE_EXTERNAL_STORAGE alone is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(AIVoiceActivity.this, android.Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(AIVoiceActivity.this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(AIVoiceActivity.this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {

                    fileChooserDialog.show();
                    return;
                }
                // After the user answers, onRequestPermissionsResult opens the chooser if the
                // first result is granted.
                ActivityCompat.requestPermissions(AIVoiceActivity.this, new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES}, PERMISSION_REQUEST_STORAGE);
            } else if (ContextCompat.checkSelfPermission(AIVoiceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(AIVoiceActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_STORAGE);
            } else fileChooserDialog.show();
        });

        findViewById(R.id.btn_record).setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(AIVoiceActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Request code 200 is not handled in onRequestPermissionsResult, so after
                // granting, the user taps record again.
                ActivityCompat.requestPermissions(AIVoiceActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 200);
            } else {
                try {
                    // Dismisses any showing instance before registering a fresh listener; errors
                    // are printed and ignored.
                    if (recordDialog.isShowing()) recordDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                recordDialog.setOnRecordListener(new RecordDialog.OnRecordListener() {
                    @Override
                    public void onRecorded(String path) {
                        // The path is stored before the empty check, so an empty recording clears
                        // selectedFilePath and the clone button then asks for a file.
                        selectedFilePath = path;
                        hasRecording = true;
                        Log.e("SUN", "__path" + path);
                        if (TextUtils.isEmpty(path)) return;
                        playerContainer.setVisibility(View.VISIBLE);
                        // Same player setup as playAudioFile: the old player is stopped and
                        // released, then a new one is built for the recording.
                        if (mediaPlayer != null) {
                            try {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // On completion, the clock shows the full duration in whole
                                // seconds and the button switches back to play.
                                currentTimeText.setText(TimeFormatter.format(mp.getDuration() / 1000));
                                playPauseButton.setImageResource(R.drawable.ic_play);
                            }
                        });
                        // If the source cannot be set, the method returns and leaves the new,
                        // unprepared player in mediaPlayer.
                        try {
                            mediaPlayer.setDataSource(path);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        // Preparation is asynchronous; duration and its label are filled in only
                        // when onPrepared fires.
                        mediaPlayer.prepareAsync();
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                duration = mp.getDuration();
                                durationText.setText(TimeFormatter.format(duration / 1000));
                            }
                        });
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            playPauseButton.setImageResource(R.drawable.ic_play);
                        }
                    }
                });
            }
        });

        playPauseButton = findViewById(R.id.btnPlayPause);
        playPauseButton.setOnClickListener(v -> togglePlayback());

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback pauses while the user drags, so the one-second loop stops moving the
                // thumb under their finger.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playPauseButton.setImageResource(R.drawable.ic_play);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek target is the progress percentage of duration; for example, progress 50
                // on a 200000 ms clip seeks to 100000 ms. Playback then resumes and the update
                // loop restarts.
                progressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PLAYBACK_UPDATE_INTERVAL_MS);
                mediaPlayer.seekTo((int) (seekBar.getProgress() * 0.01 * duration));
                mediaPlayer.start();
                playPauseButton.setImageResource(R.drawable.ic_pause);
            }
        });

        progressHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The loop updates and re-posts itself only while playing, so a pause or
                // completion ends it. The seek bar value is position*100/duration; for example,
                // 30000 ms of 120000 ms gives 25.
                if (msg.what == MSG_UPDATE_PROGRESS) {
                    if (mediaPlayer.isPlaying()) {
                        currentTimeText.setText(TimeFormatter.format(mediaPlayer.getCurrentPosition() / 1000));
                        progressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PLAYBACK_UPDATE_INTERVAL_MS);
                        progressSeekBar.setProgress(mediaPlayer.getCurrentPosition() * 100 / mediaPlayer.getDuration());
                    }
                } else if (msg.what == MSG_NAVIGATE_TO_RESULT) {
                    // Sent by requestSpeech on success. It dismisses the generating dialog, opens
                    // the result screen with the result under "result_data" and finishes this
                    // screen.
                    final AiVoiceItemResponse result = (AiVoiceItemResponse) msg.obj;
                    progressDialog.dismiss();

                    Intent resultIntent = new Intent(AIVoiceActivity.this, AIVoiceResultActivity.class);
                    resultIntent.putExtra("result_data", result);
                    startActivity(resultIntent);
                    finish();
                } else if (msg.what == MSG_QUOTA_EXCEEDED || msg.what == MSG_ROTATE_API_KEY) {
                    // Rotate to the next API key on quota failure or invalid key
                    // (also on a failed speech request: a network error or an error status)
                    boolean hasNextKey = false;
                    if (VoiceApplication.getInstance().keys != null) {
                        // The next key is the index of currentKey plus one. If currentKey is not
                        // in the list, indexOf returns -1, so the first key is chosen. With 3 keys
                        // and currentKey at index 2, the next index is 3, which is out of range,
                        // so no key remains.
                        int nextKeyIndex = VoiceApplication.getInstance().keys.indexOf(VoiceApplication.getInstance().currentKey) + 1;
                        if (VoiceApplication.getInstance().keys.size() > nextKeyIndex) {
                            VoiceApplication.getInstance().currentKey = VoiceApplication.getInstance().keys.get(nextKeyIndex);
                            hasNextKey = true;
                        }
                    }
                    progressDialog.dismiss();
                    // With a new key, the whole flow restarts from cloneVoice (upload, then
                    // speech); otherwise a notice dialog ends it.
                    if (hasNextKey) {
                        cloneVoice(nameEditText.getText().toString().trim());
                    } else {
                        showServiceUnavailableDialog();
                    }
                }
            }
        };
        // Starts the blocklist fetch early so dnItems is usually filled before the user taps
        // clone.
        downloadDnList();

        creditsText.setOnClickListener(v -> upgradeDialog.show());

        // The banner is created in code and added to its container, with the unit id from
        // getBannerAdUnitId.
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getBannerAdUnitId());
        FrameLayout bannerContainer = findViewById(R.id.banner_view_badao);
        bannerContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        tipText = findViewById(R.id.tv_subscribe_tip);
        // The subscribe tip shows only while isReady is false.
        updateTipVisibility();
    }

    /**
     * If VoiceApplication already holds a loaded rewarded ad, it is shown at once; otherwise
     * loadRewardedAd fetches one and shows it when it loads.
     */
    @Override
    public void onCancel() {
        if (VoiceApplication.getInstance().rewardedAd != null) {
            showRewardedAd();
        } else {
            loadRewardedAd();
        }
    }

    /**
     * Refreshes the credits label through runOnUiThread, because the reward callback may call this
     * method, and persists unusedCountN under "can_time", the same key onStop uses.
     */
    @Override
    public void onPurchased() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                creditsText.setText(String.format(getResources().getString(R.string.credits_remaining), VoiceApplication.getInstance().unusedCountN));
            }
        });
        try {
            PreferenceStore.putInt(this, "can_time", VoiceApplication.getInstance().unusedCountN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only an OK result from the picker is handled. FileUtils.getPath resolves the Uri to a file
     * path; video goes through FFmpeg extraction, and audio is loaded directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == FILE_PICKER_REQUEST_CODE) {
            String path = FileUtils.getPath(this, data.getData());
            if (!isAudioMode) {
                convertVideoToAudio(path);
            } else {
                playAudioFile(path);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Releases the player, drops pending playback updates and releases the upgrade dialog.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        progressHandler.removeMessages(MSG_UPDATE_PROGRESS);
        upgradeDialog.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_STORAGE) return;
        // Only the first grant result is checked, even when three permissions were requested
        // together.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fileChooserDialog.show();
        }
    }

    /**
     * Persists credits every time the screen stops, so deductions and rewards survive the process
     * being killed.
     */
    @Override
    public void onStop() {
        super.onStop();
        PreferenceStore.putInt(this, "can_time", VoiceApplication.getInstance().unusedCountN);
    }

    /**
     * Load a rewarded ad and show it once it has loaded.
     */
    public void loadRewardedAd() {
        // Both load callbacks dismiss this non-cancelable dialog. On success the ad is cached in
        // VoiceApplication and shown at once; on failure the cache is cleared and a toast is
        // shown.
        adLoadingDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_ad), true);
        adLoadingDialog.setCancelable(false);
        AdRequest adRequest = new AdRequest.Builder().build();
        String adUnitId = getRewardedAdUnitId();
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {

            @Override
            public void onAdLoaded(RewardedAd ad) {
                VoiceApplication.getInstance().rewardedAd = ad;
                adLoadingDialog.dismiss();
                // Immediately show the loaded ad
                showRewardedAd();
                Log.d("TAG", "Ad was loaded.");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("TAG", loadAdError.toString());
                VoiceApplication.getInstance().rewardedAd = null;
                adLoadingDialog.dismiss();
                Toast.makeText(AIVoiceActivity.this, R.string.ad_load_failed, Toast.LENGTH_SHORT).show();
            }
        };
        RewardedAd.load(this, adUnitId, adRequest, adLoadCallback);
    }

    /**
     * Load the selected audio file into the player.
     */
    public final void playAudioFile(String path) {
        // Stored before the empty check, so an empty path also clears the current selection.
        selectedFilePath = path;
        if (TextUtils.isEmpty(path)) return;

        playerContainer.setVisibility(View.VISIBLE);

        // The previous player is stopped and released before replacement, so its native resources
        // are freed.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                currentTimeText.setText(TimeFormatter.format(mp.getDuration() / 1000));
                playPauseButton.setImageResource(R.drawable.ic_play);
            }
        });
        try {
            mediaPlayer.setDataSource(path);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        mediaPlayer.prepareAsync();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                duration = mp.getDuration();
                durationText.setText(TimeFormatter.format(duration / 1000));
            }
        });

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Extract audio from a video file using FFmpeg and then load it for playback.
     */
    public final void convertVideoToAudio(final String inputPath) {
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.converting), true);
        progressDialog.setCancelable(false);
        // The output goes to the cache directory, named from the current time in seconds with an
        // .mp3 extension.
        final File outputFile = new File(getCacheDir(), "VID_" + System.currentTimeMillis() / 1000 + ".mp3");
        // The arguments read the input, force mp3 output and, with -vn, drop the video stream. The
        // paths are quoted so spaces in them survive.
        String command = String.format("-i \"%s\" -f mp3 -vn \"%s\"", inputPath, outputFile.getAbsolutePath());
        FFmpeg.executeAsync(command, new ExecuteCallback() {
            @Override
            public void apply(long executionId, int returnCode) {
                progressDialog.dismiss();
                // Only return code 0 loads the extracted file; any other code just dismisses the
                // dialog and leaves the previous selection unchanged.
                if (returnCode == 0) {
                    playAudioFile(outputFile.getAbsolutePath());
                    Log.i("TAG", "Async command execution completed successfully.");
                }
            }
        });
    }

    /**
     * Toggle audio playback.
     */
    public final void togglePlayback() {
        // Starting playback schedules the first clock update one second later; pausing lets the
        // update loop stop by itself.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playPauseButton.setImageResource(R.drawable.ic_play);
            } else {
                progressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PLAYBACK_UPDATE_INTERVAL_MS);
                mediaPlayer.start();
                playPauseButton.setImageResource(R.drawable.ic_pause);
            }
        } else {
            try {
                mediaPlayer.start();
                progressHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, PLAYBACK_UPDATE_INTERVAL_MS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set up the callbacks of the loaded rewarded ad, granting credits when the reward is earned.
     */
    public void showRewardedAd() {
        // VoiceApplication.rewardedAd must be non-null here; onCancel checks it and onAdLoaded
        // sets it just before calling.
        VoiceApplication.getInstance().rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Ad clicked
                Log.d("TAG", "Ad was clicked.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Ad dismissed - clean up and load next ad
                Log.d("TAG", "Ad dismissed fullscreen content.");
                // After dismissal or a failed show, the cached ad is cleared and
                // VoiceApplication's own loadRewardedAd is called, not this activity's
                // dialog-showing version.
                VoiceApplication.getInstance().rewardedAd = null;
                VoiceApplication.getInstance().loadRewardedAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Ad failed to show
                Log.e("TAG", "Ad failed to show fullscreen content.");
                VoiceApplication.getInstance().rewardedAd = null;
                VoiceApplication.getInstance().loadRewardedAd();
            }

            @Override
            public void onAdImpression() {
                // Impression recorded
                Log.d("TAG", "Ad recorded an impression.");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Ad shown
                Log.d("TAG", "Ad showed fullscreen content.");
            }
        });

        RewardedAd rewardedAd = VoiceApplication.getInstance().rewardedAd;
        OnUserEarnedRewardListener onUserEarnedRewardListener = new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                Log.d("TAG", "The user earned the reward.");
                // Reward size: with a config it is adCount, doubled when isReady (an adCount of 20
                // gives 40); without a config it is a flat 30. onPurchased then refreshes the
                // label and persists the total.
                if (VoiceApplication.getInstance().config != null) {
                    if (VoiceApplication.getInstance().isReady) {
                        VoiceApplication.getInstance().unusedCountN += VoiceApplication.getInstance().config.adCount * 2;
                    } else {
                        VoiceApplication.getInstance().unusedCountN += VoiceApplication.getInstance().config.adCount;
                    }

                } else {
                    VoiceApplication.getInstance().unusedCountN = VoiceApplication.getInstance().unusedCountN + 30;
                }
                onPurchased();

                VoiceApplication.getInstance().loadRewardedAd();
            }
        };
        // Shows the ad; the reward listener runs only when the user earns the reward.
        rewardedAd.show(this, onUserEarnedRewardListener);
    }

    /**
     * Show a notice dialog when no further API key is available.
     */
    public final void showServiceUnavailableDialog() {
        // Shown when key rotation has no key left; its single button only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.insufficient_chars_tip));
        builder.setPositiveButton(getResources().getString(R.string.buy_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Posted with runOnUiThread so it can be called from any thread.
     */
    public final void updateTipVisibility() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VoiceApplication.getInstance().isReady) {
                    tipText.setVisibility(View.GONE);
                } else
                    tipText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Upload an audio sample to clone a voice.
     */
    public final void cloneVoice(final String voiceName) {
        // Replaces the shared dialog reference; each upload callback dismisses it.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.generating), true);
        progressDialog.setCancelable(false);
        File audioFile = new File(selectedFilePath);
        ApiClient.getInstance().uploadVoice(audioFile, voiceName).enqueue(new ApiCallback<AiVoiceItemResponse>() {

            @Override
            public void onFailure(ApiCall<AiVoiceItemResponse> call, Throwable t) {
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(ApiResponse<AiVoiceItemResponse> response) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // A null body throws here and is caught, which ends the flow with no speech
                    // request.
                    AiVoiceItemResponse result = response.body();
                    result.name = voiceName;
                    result.voiceUrl = selectedFilePath;
                    result.time = System.currentTimeMillis();
                    progressDialog.dismiss();

                    // voiceCount drops by one per successful clone. The saved record keeps the
                    // local sample path, the name and the creation time.
                    VoiceApplication.getInstance().voiceCount--;

                    JsonCacheStore.INSTANCE.saveToSunvoiceDir(result, AIVoiceActivity.this);
                    // Clone succeeded, now generate speech
                    generateSpeech(result.voice_id, voiceName, contentEditText.getText().toString().trim());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode) {
                progressDialog.dismiss();
                // Error code 1 goes to key rotation, which retries with the next key; code 2 shows
                // the weekly clone-limit toast; other codes only dismiss the dialog.
                if (errorCode == 1) {
                    progressHandler.sendEmptyMessage(MSG_QUOTA_EXCEEDED);
                } else if (errorCode == 2) {
                    Toast.makeText(AIVoiceActivity.this, R.string.clone_limit_per_week, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRefused() {
                progressDialog.dismiss();
                // On refusal, the first voice of category "cloned" on the account is deleted, and
                // the user is told to try a recording instead.
                deleteFirstClonedVoice(true);
                Toast.makeText(AIVoiceActivity.this, R.string.upload_failed_try_recording, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Generate speech from text using a voice ID.
     *
     * @param voiceId   the voice ID (cloned or preset)
     * @param voiceName the display name (used for result navigation)
     * @param text      the text to speak
     */
    public final void generateSpeech(final String voiceId, final String voiceName, final String text) {

        // The blocking HTTP call runs on a new thread because Android forbids network I/O on the
        // main thread. progressHandler dismisses the dialog when requestSpeech posts its outcome.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.generating), true);
        progressDialog.setCancelable(false);

        new Thread(() -> requestSpeech(text, voiceId, voiceName)).start();
    }

    /**
     * Delete a voice by its ID.
     */
    public final void deleteVoice(String voiceId) {
        // Fire-and-forget: every callback is empty, so the outcome is never reported.
        ApiClient.getInstance().deleteVoice(voiceId).enqueue(new ApiCallback<Object>() {
            @Override
            public void onFailure(ApiCall<Object> call, Throwable t) {
            }

            @Override
            public void onResponse(ApiResponse<Object> response) {
            }

            @Override
            public void onRefused() {
            }
        });
    }

    /**
     * Download the device blocklist from the server.
     */
    public final void downloadDnList() {
        // The download is saved in the cache directory under a millisecond-timestamp name;
        // filePath points at that same file, which is parsed when the download is done.
        String fileName = System.currentTimeMillis() + ".cg";
        File destDir = getCacheDir();
        DownloadManager downloadQueue = new DownloadManager();
        final String filePath = destDir.getAbsolutePath() + "/" + fileName;
        DownloadTask.Builder builder = new DownloadTask.Builder(
                "https://files.example/dnList.cg",
                destDir);
        builder.setFilename(fileName);
        // Uses one connection and reports progress at most once per second. Callbacks are not
        // posted to the UI thread, so parsing runs off the main thread.
        builder.setConnectionCount(1);
        builder.setMinIntervalMillisCallbackProcess(1000);
        builder.setAutoCallbackToUIThread(false);
        DownloadTask downloadJob = builder.build();
        downloadQueue.enqueue(downloadJob, new DownloadListener() {
            @Override
            public void onError(DownloadTask task, Exception e) {
            }

            @Override
            public void onProgress(DownloadTask task, long currentOffset, long totalLength) {
                // Reaching the total length parses the list early, and onCompleted parses it
                // again, so dnItems may be assigned twice.
                if (currentOffset >= totalLength) {
                    try {
                        VoiceApplication.getInstance().dnItems = JsonCacheStore.INSTANCE.readDnItemList(filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCanceled(DownloadTask task) {
            }

            @Override
            public void onTaskStart(DownloadTask task) {
            }

            @Override
            public void onCompleted(DownloadTask task) {
                try {
                    VoiceApplication.getInstance().dnItems = JsonCacheStore.INSTANCE.readDnItemList(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onConnected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {
            }

            @Override
            public void onResumeFailed(DownloadTask task, ResumeFailedCause cause) {
            }

            public void onRetry(DownloadTask task) {
            }
        });
        downloadQueue.start(downloadJob.getId());
    }

    public String getBannerAdUnitId() {
        return unnamed.AdConfig.bannerAdUnitId;
    }

    /**
     * Get the device's Android ID.
     */
    public static String getAndroidId() {
        // Reads ANDROID_ID from secure settings. A null value and one fixed value both become "",
        // and that is what the blocklist entries are compared with.
        String ANDROID_ID = Settings.Secure.getString(
                VoiceApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        if ("9774d56d682e549c".equals(ANDROID_ID)) return "";
        return ANDROID_ID == null ? "" : ANDROID_ID;
    }

    public final String getApiKey() {
        // Returns the keyList of currentKey when it is non-empty, otherwise the built-in default.
        // addAuthHeaders reads it on each request, so a rotation takes effect on the next call.
        if (VoiceApplication.getInstance().currentKey != null
                && !TextUtils.isEmpty(VoiceApplication.getInstance().currentKey.keyList)) {
            return VoiceApplication.getInstance().currentKey.keyList;
        }
        return AppConstants.DEFAULT_KEY;
    }

    public String getRewardedAdUnitId() {
        return AdConfig.rewardedAdUnitId;
    }

    /**
     * Execute a TTS request over HTTP.
     */
    private void requestSpeech(String text, String voiceId, final String voiceName) {
        // A new client is built per request with the static timeouts, and the interceptor adds the
        // auth headers to every request.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .addInterceptor(chain -> addAuthHeaders(chain))
                .build();

        // The JSON body carries the text, a fixed model id, and voice settings with
        // similarity_boost and stability both at 1.0.
        AIVoiceGet aiVoiceGet = new AIVoiceGet();
        aiVoiceGet.text = text;
        aiVoiceGet.model_id = "eleven_multilingual_v2";
        AIVoiceSetGet aiVoiceSetGet = new AIVoiceSetGet();
        aiVoiceSetGet.similarity_boost = 1.0;
        aiVoiceSetGet.stability = 1.0;
        aiVoiceGet.voice_settings = aiVoiceSetGet;
        String jsonData = new Gson().toJson(aiVoiceGet);
        //发送JSON格式参数
        RequestBody requestBody = RequestBody.create(MediaType.parse(""), jsonData);
        Request request = new Request.Builder()
                .url("https://api.elevenlabs.io/v1/text-to-speech/" + voiceId)
                .post(requestBody)
                .build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            // The whole body is buffered in memory, then decoded as text and scanned for error
            // markers before the bytes are used as audio.
            BufferedSource source = response.body().source();
            source.request(Long.MAX_VALUE);
            byte[] byteArray = source.buffer().readByteArray();
            String str = bytesToString(byteArray);
            // Checks run in order: voice_not_found sends MSG_ROTATE_API_KEY; invalid_api_key,
            // quota_exceeded and any unsuccessful status send MSG_QUOTA_EXCEEDED. Both lead to the
            // same rotate-and-retry branch.
            if (str.contains("voice_not_found")) {
                progressHandler.sendEmptyMessage(MSG_ROTATE_API_KEY);
                return;
            }
            if (str.contains("invalid_api_key")) {
                progressHandler.sendEmptyMessage(MSG_QUOTA_EXCEEDED);
                return;
            }
            if (str.contains("quota_exceeded")) {
                progressHandler.sendEmptyMessage(MSG_QUOTA_EXCEEDED);
                return;
            }
            if (!response.isSuccessful()) {
                progressHandler.sendEmptyMessage(MSG_QUOTA_EXCEEDED);
                return;
            }
            // The audio goes to a temp file marked for deletion when the JVM exits. Its path
            // becomes preview_url, and the sample path becomes voiceUrl.
            File audioFile = File.createTempFile("badao", ".mp3");
            audioFile.deleteOnExit();
            FileOutputStream outputStream = new FileOutputStream(audioFile);
            outputStream.write(byteArray);
            outputStream.close();
            final AiVoiceItemResponse result = new AiVoiceItemResponse();
            result.voiceUrl = selectedFilePath;
            result.preview_url = audioFile.getAbsolutePath();
            result.content = text;
            result.voice_id = voiceId;
            result.name = voiceName;
            result.time = System.currentTimeMillis();

            // Mirrors the clone-button check. With isReady, only texts over 300 characters cost
            // their full length (400 characters costs 400, 250 costs nothing); otherwise every
            // character costs one credit.
            if (VoiceApplication.getInstance().isReady) {
                if (text.length() > 300) {
                    VoiceApplication.getInstance().unusedCountN = VoiceApplication.getInstance().unusedCountN - text.length();
                }
            } else {
                VoiceApplication.getInstance().unusedCountN = VoiceApplication.getInstance().unusedCountN - text.length();
            }
            // The result is saved before navigating, then handed to the UI thread as
            // MSG_NAVIGATE_TO_RESULT.
            JsonCacheStore.INSTANCE.saveToVoiceIdDir(result, this);

            final Message message = new Message();
            message.what = MSG_NAVIGATE_TO_RESULT;
            message.obj = result;
            progressHandler.sendMessage(message);
        } catch (IOException e) {
            e.printStackTrace();
            progressHandler.sendEmptyMessage(MSG_QUOTA_EXCEEDED);
        }
    }

    /**
     * Adds an Accept header for audio/mpeg and the xi-api-key header, fetched from getApiKey for
     * each request.
     */
    private Response addAuthHeaders(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .addHeader("Accept", "audio/mpeg")
                .addHeader("xi-api-key", getApiKey()).build());
    }

    /**
     * Copies the array, then decodes the copy with the platform default charset.
     */
    public final String bytesToString(byte[] bytes) {
        byte[] tempBytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, tempBytes, 0, bytes.length);
        return new String(tempBytes);
    }

    /**
     * Fetch the voice list and delete the first cloned voice found.
     */
    public final void deleteFirstClonedVoice(final boolean cleanup) {
        ApiClient.getInstance().getVoices().enqueue(new ApiCallback<AiVoiceDataResponse>() {
            @Override
            public void onFailure(ApiCall<AiVoiceDataResponse> call, Throwable t) {

            }

            @Override
            public void onResponse(ApiResponse<AiVoiceDataResponse> response) {

                try {
                    AiVoiceDataResponse data = response.body();

                    // Stops at the first voice whose category is "cloned", so at most one voice is
                    // deleted per call. A null body, list or category throws and is caught.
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
            public void onRefused() {

            }
        });
    }
}
