/*
 * Turns a voice sample and typed text into generated speech. The user records audio through
 * RecordDialog or picks an audio or video file, and video is first converted to MP3 with FFmpeg.
 * The sample then plays in a panel driven by mediaPlayer and playbackHandler. The submit button
 * checks the inputs, the downloaded device blocklist, a country switch and the character balance,
 * then uploads the sample as a cloned voice. The returned voice id feeds a worker thread that
 * streams the speech MP3 and reports back through playbackHandler's message codes. Character
 * credits live in VoiceApplication.unusedCountN, grow from rewarded ads and are saved under
 * "can_time".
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
import android.view.ViewGroup;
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
import com.google.android.gms.ads.BaseAdView;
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

import okio.BufferedSource;

import unnamed.AdConfig;
import unnamed.AppConstants;
import unnamed.ApiCall;
import unnamed.ApiCallback;
import unnamed.ApiClient;
import unnamed.ApiResponse;
import unnamed.DownloadListener;
import unnamed.DownloadManager;
import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import unnamed.FileChooserDialog;
import unnamed.FileUtils;
import unnamed.GameBuyDialog;
import unnamed.JsonCacheStore;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import unnamed.PreferenceStore;
import unnamed.RecordDialog;
import unnamed.ScreenUtil;
import unnamed.TimeFormatter;
import unnamed.VoiceCloneClient;

public class AIVoiceSpeechActivity extends BaseActivity implements CharRewardDialog.CharRewardDialogCallback {
    /**
     * Length of the loaded sample in milliseconds, set once the player is prepared. The seek bar
     * maps its 0–100 progress onto this value.
     */
    public int durationMillis;
    /**
     * Read, write and connect timeouts in seconds for the client built in generateSpeechFile. They
     * are static, so a change applies to every later request from any instance.
     */
    public static int readTimeoutSeconds = 120;

    public static int writeTimeoutSeconds = 120;
    public static int connectTimeoutSeconds = 120;

    /**
     * The icon shows R.drawable.y while playing and R.drawable.A while paused or finished.
     */
    public AppCompatImageView playButton;
    public AppCompatSeekBar progressSeekBar;

    public AppCompatTextView currentTimeText;
    public AppCompatTextView durationText;

    /**
     * Shows the unusedCountN balance through the R.string.y format string. Tapping it opens
     * SubCharActivity.
     */
    public AppCompatTextView creditsText;
    /**
     * Visible only to users whose isReady flag is false; updateCharLimitUi toggles it.
     */
    public AppCompatTextView watchAdText;

    /**
     * Stays hidden until a non-empty sample path is loaded; playRecording and the record listener
     * then make it visible.
     */
    public View playerPanel;

    /**
     * Shared by the conversion, upload and speech steps. Each show replaces the reference, and
     * playbackHandler dismisses whichever dialog is current on codes 2, 3 and 4.
     */
    public ProgressDialog progressDialog;
    /**
     * Shown only while a rewarded ad loads. Both load callbacks dismiss it.
     */
    public ProgressDialog adProgressDialog;

    /**
     * Purchase dialog. Its purchase callback reapplies the character limit, and it is released in
     * onDestroy.
     */
    public GameBuyDialog rewardDialog;

    public AppCompatEditText nameEditText;
    public AppCompatEditText charLimitEditText;
    public AppCompatTextView maxCharsText;
    public AppCompatTextView charCountText;

    public FileChooserDialog mediaPicker;
    public RecordDialog recordDialog;

    /**
     * Set true when RecordDialog delivers a recording, and false when playRecording loads a picked
     * or converted file.
     */
    public boolean recordingReady = false;
    /**
     * Chosen in the picker listener. onActivityResult reads it to decide whether the picked file
     * plays directly or is converted from video first.
     */
    public boolean isAudioSource = true;

    /**
     * Path of the current sample. Empty means no sample, and the submit button refuses to proceed.
     * It is also the file uploaded for cloning and the voiceUrl stored with results.
     */
    public String recordedPath = "";
    public MediaPlayer mediaPlayer;

    public int retryCount = 0;

    /**
     * Main-thread handler with four message codes: 1 is a once-per-second playback tick, 2 carries
     * a finished AiVoiceItemResponse, and 3 and 4 are failures that trigger the key fallback.
     */
    public Handler playbackHandler;
    public boolean pendingFlag = false;

    /**
     * A null id is returned as an empty string, so the blocklist comparison at submit can call
     * equals without a null check.
     */
    public static String getAndroidId() {
        String androidId = Settings.Secure.getString(
            VoiceApplication.getInstance().getContentResolver(),
            Settings.Secure.ANDROID_ID
        );

        // Known shared id reported by some emulators and devices
        return "9774d56d682e549c".equals(androidId) ? "" : (androidId == null ? "" : androidId);
    }

    /**
     * Used as the bearer token. It is the current key when one is set; otherwise it is
     * AppConstants.DEFAULT_STREAM_KEY.
     */
    private String getAuthToken() {
        // currentKey can be swapped by playbackHandler's fallback, so the token is read again for
        // each request instead of being cached.
        if (VoiceApplication.getInstance().currentKey != null && !TextUtils.isEmpty(VoiceApplication.getInstance().currentKey.keyList)) {
            return VoiceApplication.getInstance().currentKey.keyList;
        }
        return AppConstants.DEFAULT_STREAM_KEY;
    }

    /**
     * Fetches the account's voice list and deletes the first entry whose category is "cloned". The
     * server's list order decides which voice that is. Failure and refusal are ignored, and the
     * cleanup flag is not read here.
     */
    private void deleteFirstClonedVoice(boolean cleanup) {
        ApiClient.getInstance().getVoices().enqueue(new ApiCallback<AiVoiceDataResponse>() {
            @Override
            public void onResponse(ApiResponse<AiVoiceDataResponse> response) {
                try {
                    AiVoiceDataResponse data = response.body();
                    // The break stops after one delete request, so at most one voice is removed
                    // per call. A null body or category throws into the catch below, and then
                    // nothing is deleted.
                    for (int index = 0; index < data.voices.size(); index++) {
                        AiVoiceItemResponse item = data.voices.get(index);

                        if (item.category.equals("cloned")) {
                            removeClonedVoice(AIVoiceSpeechActivity.this, item.voice_id);
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(ApiCall<AiVoiceDataResponse> call, Throwable t) {}

            @Override
            public void onRefused() {}
        });
    }

    /**
     * Interceptor step run for every call through the speech client. It asks for MP3 audio and
     * attaches the bearer token as it stands at send time.
     */
    private okhttp3.Response addAuthHeaders(Interceptor.Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .addHeader("Accept", "audio/mpeg")
                .addHeader("Authorization", "Bearer " + getAuthToken())
                .build();
        return chain.proceed(request);
    }

    /**
     * Blocks on a network call, so it runs only on the worker thread that startSpeechThread
     * creates. A new client is built for each call. The outcome always reaches playbackHandler:
     * code 2 with the saved result, or 3 or 4 on failure.
     */
    private void generateSpeechFile(String text, String voiceId, String voiceName) {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .addInterceptor(chain -> addAuthHeaders(chain))
                .build();

        // The Gson body carries the text as input, a fixed model name and the cloned voice id.
        AISpeechGet requestBody = new AISpeechGet();
        requestBody.input = text;
        requestBody.model = "simba-multilingual";
        requestBody.voice_id = voiceId;

        AIVoiceSetGet voiceSetting = new AIVoiceSetGet();

        voiceSetting.similarity_boost = 1;
        voiceSetting.stability = 1;

        RequestBody body = RequestBody.create(MediaType.parse(""), new Gson().toJson(requestBody));

        Request request = new Request.Builder()
                .url("https://api.sws.speechify.com/v1/audio/stream")
                .post(body)
                .build();

        try {
            // execute() blocks this thread until the response arrives or one of the three timeouts
            // expires. Either failure lands in the IOException catch.
            okhttp3.Response response = client.newCall(request).execute();
            BufferedSource source = response.body().source();
            // Requesting Long.MAX_VALUE bytes makes the source read to the end of the stream. The
            // buffer then holds the whole body, and readByteArray takes all of it.
            source.request(Long.MAX_VALUE);
            byte[] audioBytes = source.buffer().readByteArray();

            // The body is scanned as text for error markers. "voice_not_found" sends 3 and the
            // other markers send 4; the handler treats both the same way.
            // Any other error status also sends 4, so no error body is saved as audio or charged.
            String responseText = bytesToString(audioBytes);
            if(responseText.contains("Internal Server Error")){
                playbackHandler.sendEmptyMessage(4);
                return;
            } else if(responseText.contains("Unauthorized")){
                playbackHandler.sendEmptyMessage(4);
                return;
            } else if(responseText.contains("voice_not_found")){
                playbackHandler.sendEmptyMessage(3);
                return;
            } else if(responseText.contains("invalid_api_key")){
                playbackHandler.sendEmptyMessage(4);
                return;
            } else if(responseText.contains("quota_exceeded")){
                playbackHandler.sendEmptyMessage(4);
                return;
            } else if(!response.isSuccessful()){
                playbackHandler.sendEmptyMessage(4);
                return;
            }

            // The temp file goes in the default temp directory. deleteOnExit only asks the VM to
            // remove it when it exits, so the path stays valid for the result screen.
            File audioFile = File.createTempFile("badao", ".mp3");
            audioFile.deleteOnExit();

            FileOutputStream outputStream = new FileOutputStream(audioFile);
            outputStream.write(audioBytes);
            outputStream.close();

            AiVoiceItemResponse resultItem = new AiVoiceItemResponse();

            // voiceUrl keeps the uploaded sample and preview_url points at the generated MP3.
            resultItem.voiceUrl = recordedPath;
            resultItem.preview_url = audioFile.getAbsolutePath();
            resultItem.content = text;
            resultItem.language = VoiceApplication.getInstance().language;
            resultItem.voice_id = voiceId;
            resultItem.name = voiceName;

            resultItem.time = System.currentTimeMillis();
            // Pro users, where isReady is true, pay only for texts over 300 characters, and then
            // they pay the full length. Free users pay for every character. Examples: pro with 250
            // characters costs 0, pro with 400 costs 400, free with 80 costs 80.
            if (VoiceApplication.getInstance().isReady) {
                if (text.length() > 300) {
                    VoiceApplication.getInstance().unusedCountN -= text.length();
                }
            } else {
                VoiceApplication.getInstance().unusedCountN -= text.length();
            }

            // The result is stored locally before the handler opens the result screen, so it
            // persists even if that screen fails.
            JsonCacheStore.INSTANCE.saveToVoiceIdDir(resultItem, this);

            Message message = new Message();
            // Code 2 makes the handler dismiss the dialog, open AIVoiceResultActivity with this
            // item and finish this screen.
            message.what = 2;
            message.obj = resultItem;

            playbackHandler.sendMessage(message);
        } catch (IOException e) {
            // Network, timeout and temp-file write errors all become code 4, the same as an error
            // body.
            e.printStackTrace();
            playbackHandler.sendEmptyMessage(4);
        }
    }

    /**
     * Loads a sample for playback without starting it. Preparation is asynchronous, and the
     * duration label fills in when it completes. An empty path still replaces recordedPath, but
     * the panel and the player are left alone.
     */
    private void playRecording(String path) {
        recordedPath = path;
        recordingReady = false;

        if (!TextUtils.isEmpty(path)) {
            playerPanel.setVisibility(View.VISIBLE);

            // The previous player is stopped and released before it is replaced, so only one
            // native player is held at a time.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(mp -> {
                currentTimeText.setText(TimeFormatter.format(mp.getDuration() / 1000));
                playButton.setImageResource(R.drawable.A);
            });

            try {
                mediaPlayer.setDataSource(path);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(mp -> {
                durationMillis = mp.getDuration();
                durationText.setText(TimeFormatter.format(durationMillis / 1000));
            });

            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.A);
            }
        }
    }

    /**
     * Extracts the audio track of a picked video into an MP3 in the cache directory, then loads
     * that MP3 like a picked audio file. FFmpeg runs asynchronously. A non-zero return code only
     * dismisses the dialog, and no message is shown.
     */
    private void convertVideoToMp3(String path) {
        progressDialog = ProgressDialog.show(
            AIVoiceSpeechActivity.this,
            "",
            getResources().getString(R.string.B),
            true
        );
        progressDialog.setCancelable(false);

        // The file name holds the current time in whole seconds, so two conversions started within
        // the same second write to the same path.
        File outputFile = new File(getCacheDir(), "VID_" + System.currentTimeMillis() / 1000 + ".mp3");
        // String.valueOf turns a null path into the text "null", so quoteArgument never receives
        // null.
        String inputArgument = quoteArgument(String.valueOf(path));
        String outputArgument = quoteArgument(outputFile.getAbsolutePath());
        // A null argument means the path held both quote kinds and can't be quoted. The conversion
        // is then dropped without a message.
        if (inputArgument == null || outputArgument == null) {
            progressDialog.dismiss();
            return;
        }
        // -vn drops the video stream and -f mp3 forces the output format, whatever the input
        // container is.
        FFmpeg.executeAsync(String.format("-i %s -f mp3 -vn %s", inputArgument, outputArgument), new ExecuteCallback() {
            @Override
            public void apply(long executionId, int returnCode) {
                progressDialog.dismiss();
                if (returnCode == 0) {
                    playRecording(outputFile.getAbsolutePath());
                    Log.i("TAG", "Async command execution completed successfully.");
                }
            }
        });
    }

    /**
     * Wraps a path so FFmpeg reads it as one argument even with spaces. Double quotes are used if
     * the value has none. Otherwise single quotes are used if it has none of those. If both kinds
     * appear, it returns null. Example: a"b becomes 'a"b'.
     */
    private String quoteArgument(String value) {
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        if (value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        return null;
    }

    /**
     * Toggles the prepared player and keeps the icon in step with it. Starting playback schedules
     * the first progress tick.
     */
    private void togglePlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.A);
            } else {
                // The first tick fires a second later. handleMessage then reschedules code 1 for
                // as long as the player keeps playing.
                playbackHandler.sendEmptyMessageDelayed(1, 1000);
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.y);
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

    /**
     * Decodes the response bytes with the platform default charset, only so that
     * generateSpeechFile can search them for error markers.
     */
    private String bytesToString(byte[] bytes) {
        byte[] copy = new byte[bytes.length];
        System.arraycopy(bytes, 0, copy, 0, bytes.length);
        return new String(copy);
    }

    /**
     * Shown by playbackHandler when a speech or upload failure leaves no further key to try. It
     * has only a dismiss button.
     */
    private void showMessageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.U));
        builder.setPositiveButton(getResources().getString(R.string.Q), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Posts to the UI thread, so it can be called from billing callbacks. Pro users get a
     * 5000-character limit and no watch-ad link. Free users get 100 characters and the link.
     */
    private void updateCharLimitUi() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                int limit;

                if (VoiceApplication.getInstance().isReady) {
                    watchAdText.setVisibility(View.GONE);
                    limit = 5000;
                } else {
                    watchAdText.setVisibility(View.VISIBLE);
                    limit = 100;
                }

                // Setting a new filter array replaces any earlier filters. LengthFilter only
                // limits new input, so text already longer than the limit is not cut.
                charLimitEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
                maxCharsText.setText(" / " + limit);
            }
        });
    }

    /**
     * Uploads the current sample as a new cloned voice. On success it saves it, takes one from
     * voiceCount and starts speech generation. Here voiceName is the text of nameEditText, and the
     * prompt comes from charLimitEditText.
     */
    private void uploadVoiceSample(String voiceName) {
        progressDialog = ProgressDialog.show(
            AIVoiceSpeechActivity.this,
            "",
            getResources().getString(R.string.V),
            true
        );
        progressDialog.setCancelable(false);

        // Uploads the file at recordedPath under the trimmed name. The four callbacks below handle
        // success, transport failure, refusal and numbered errors separately.
        VoiceCloneClient.getInstance().upload(
            new File(recordedPath),
            voiceName
        ).enqueue(new ApiCallback<AIVoiceGetSpeechResult>() {
            @Override
            public void onResponse(ApiResponse<AIVoiceGetSpeechResult> response) {
                try {
                    // Dismissal sits in its own try so that a throw, for example when the dialog's
                    // window is gone, does not skip saving the voice.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    AiVoiceItemResponse item = new AiVoiceItemResponse();
                    // A null body throws into the catch below. In that case no voice is saved and
                    // no speech is generated.
                    item.voice_id = response.body().id;

                    item.name = voiceName;
                    item.voiceUrl = recordedPath;
                    item.time = System.currentTimeMillis();
                    item.language = VoiceApplication.getInstance().language;

                    item.name = voiceName;
                    item.voiceUrl = recordedPath;
                    item.time = System.currentTimeMillis();

                    progressDialog.dismiss();

                    // One voice is taken from the counter per successful upload. onStop persists
                    // the new value under "voice_count_new".
                    VoiceApplication.getInstance().voiceCount -= 1;
                    JsonCacheStore.INSTANCE.saveToSunvoiceDir(item, AIVoiceSpeechActivity.this);

                    // The prompt is read when the response arrives, so edits made during the
                    // upload are included. This call shows a fresh progress dialog for the speech
                    // step.
                    AIVoiceSpeechActivity.launchSpeechGeneration(
                        AIVoiceSpeechActivity.this,
                        item.voice_id,
                        voiceName,
                        charLimitEditText.getText().toString().trim()
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A transport failure only closes the dialog. Unlike onError code 1, it does not start
            // the key fallback.
            @Override
            public void onFailure(ApiCall<AIVoiceGetSpeechResult> call, Throwable t) {
                progressDialog.dismiss();
            }

            @Override
            public void onRefused() {
                progressDialog.dismiss();

                // Runs when the upload is refused. It removes the first "cloned"
                // voice on the server (see deleteFirstClonedVoice).
                deleteFirstClonedVoice(AIVoiceSpeechActivity.this, true);
                Toast.makeText(AIVoiceSpeechActivity.this, R.string.Y, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int code) {
                progressDialog.dismiss();

                // Code 1 is sent to the handler as a failure (4), so it goes through the key
                // fallback. Code 2 only shows a toast.
                if (code == 1) {
                    playbackHandler.sendEmptyMessage(4);
                } else if (code == 2) {
                    Toast.makeText(AIVoiceSpeechActivity.this, R.string.Z, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows a non-cancelable dialog, then generates on a worker thread. The dialog is dismissed
     * only by playbackHandler when a code 2, 3 or 4 arrives.
     */
    private void startSpeechThread(String voiceId, String voiceName, String prompt) {
        progressDialog = ProgressDialog.show(
            AIVoiceSpeechActivity.this,
            "",
            getResources().getString(R.string.V),
            true
        );
        progressDialog.setCancelable(false);

        // The thread is not tied to the activity's lifecycle. Its result is posted to
        // playbackHandler, which runs on the main looper.
        new Thread(() -> generateSpeechFile(prompt, voiceId, voiceName)).start();
    }

    /**
     * Fire-and-forget delete of one server voice. Every callback is empty, so the outcome is not
     * reported.
     */
    private void deleteVoiceRemote(String serverVoiceId) {
        ApiClient.getInstance().deleteVoice(serverVoiceId).enqueue(new ApiCallback<Object>() {
            @Override
            public void onResponse(ApiResponse<Object> response) {}

            @Override
            public void onFailure(ApiCall<Object> call, Throwable t) {}

            @Override
            public void onRefused() {}
        });
    }

    /**
     * Downloads the device blocklist into the cache under a time-based name with one connection,
     * then parses it into VoiceApplication.dnItems. The submit button compares dnItems with the
     * Android id. This runs on each onCreate.
     */
    private void downloadDnList() {
        String fileName = System.currentTimeMillis() + ".cg";

        File cacheDir = this.getCacheDir();
        DownloadManager queue = new DownloadManager();

        // This path must match where the task writes, which is cacheDir plus the name given to
        // setFilename.
        String blocklistPath = cacheDir.getAbsolutePath() + "/" + fileName;

        DownloadTask task = new DownloadTask.Builder(
            "https://downloads.example/dnList.cg",
            cacheDir
        ).setFilename(fileName).setConnectionCount(1)
            .setMinIntervalMillisCallbackProcess(1000)
            .setAutoCallbackToUIThread(false)
            .build();

        queue.enqueue(
            task,
            new DownloadListener() {
                @Override
                public void onBlockProgress(DownloadTask task, int blockIndex, long contentLength, long increaseSize) {}

                @Override
                public void onProgress(
                    DownloadTask task,
                    long currentOffset,
                    long totalLength
                ) {
                    // Parses the list once the offset reaches the total length. onCompleted parses
                    // it again, so the list may be read twice. A parse failure leaves dnItems
                    // as it was.
                    if (currentOffset >= totalLength) {
                        try {
                            VoiceApplication.getInstance().dnItems = JsonCacheStore.INSTANCE.readDnItemList(blocklistPath);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }

                @Override
                public void onTaskStart(DownloadTask task) {}

                @Override
                public void onCompleted(DownloadTask task) {
                    try {
                        VoiceApplication.getInstance().dnItems = JsonCacheStore.INSTANCE.readDnItemList(blocklistPath);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }

                @Override
                public void onError(DownloadTask task, Exception exception) {}

                public void onWarn(DownloadTask task) {}

                @Override
                public void onCanceled(DownloadTask task) {}

                @Override
                public void onResumeFailed(
                    DownloadTask task,
                    ResumeFailedCause cause
                ) {}
            });

        // The task was built here and is started through the queue by its id. This returns at
        // once, and parsing happens in the listener.
        queue.start(task.getId());
    }

    /**
     * Ad unit ids come from AdConfig, so this screen holds no ids of its own.
     */
    public String getBannerAdUnitId() {
        return AdConfig.bannerAdUnitId;
    }

    public String getRewardedAdUnitId() {
        return AdConfig.rewardedAdUnitId;
    }

    /**
     * Loads a rewarded ad behind a blocking dialog and shows it as soon as it loads. On failure
     * the shared slot is cleared and a toast appears, with no retry.
     */
    public void loadRewardedAd() {
        adProgressDialog = ProgressDialog.show(AIVoiceSpeechActivity.this, "",
                getResources().getString(R.string.k), true);
        adProgressDialog.setCancelable(false);

        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(
            this,
            getRewardedAdUnitId(),
            adRequest,
            new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    // Stored in the application singleton, where showRewardedAd reads it.
                    VoiceApplication.getInstance().rewardedAd = ad;

                    adProgressDialog.dismiss();
                    showRewardedAd();
                    Log.d("TAG", "Ad was loaded.");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    Log.d("TAG", adError.toString());
                    VoiceApplication.getInstance().rewardedAd = null;

                    adProgressDialog.dismiss();
                    Toast.makeText(AIVoiceSpeechActivity.this, R.string.a, Toast.LENGTH_SHORT).show();
                }
            }
        );
    }

    /**
     * Requires VoiceApplication.rewardedAd to be non-null; showRewardedAdOrLoad makes sure of this.
     * The ad is cleared after it is dismissed or fails, so the next request loads a fresh one.
     */
    public void showRewardedAd() {
        VoiceApplication.getInstance().rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                Log.d("TAG", "Ad was clicked.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d("TAG", "Ad dismissed fullscreen content.");
                // The app-level loader preloads the next ad, so a later showRewardedAdOrLoad can
                // show it without waiting.
                VoiceApplication.getInstance().rewardedAd = null;
                VoiceApplication.getInstance().loadRewardedAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.e("TAG", "Ad failed to show fullscreen content.");
                VoiceApplication.getInstance().rewardedAd = null;
                VoiceApplication.getInstance().loadRewardedAd();
            }

            @Override
            public void onAdImpression() {
                Log.d("TAG", "Ad recorded an impression.");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Log.d("TAG", "Ad showed fullscreen content.");
            }
        });

        VoiceApplication.getInstance().rewardedAd.show(this, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                Log.d("TAG", "The user earned the reward.");

                // The reward is config.adCount characters, doubled for pro users; with no config
                // it is 30. Example: adCount 20 gives +40 to a pro user and +20 to a free user.
                if (VoiceApplication.getInstance().config != null) {
                    if (VoiceApplication.getInstance().isReady) {
                        VoiceApplication.getInstance().unusedCountN += 2 * VoiceApplication.getInstance().config.adCount;
                    } else {
                        VoiceApplication.getInstance().unusedCountN += VoiceApplication.getInstance().config.adCount;
                    }
                } else {
                    VoiceApplication.getInstance().unusedCountN += 30;
                }

                // Shows the new balance and persists it right away, so an early exit does not lose
                // the reward.
                saveCanTime();

                // A used ad can't be shown again, so a fresh one is preloaded after each reward.
                VoiceApplication.getInstance().loadRewardedAd();
            }
        });
    }

    @Override
    public void showRewardedAdOrLoad() {
        if (VoiceApplication.getInstance().rewardedAd != null) {
            showRewardedAd();
        } else {
            loadRewardedAd();
        }
    }

    @Override
    public void saveCanTime() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                creditsText.setText(String.format(getResources().getString(R.string.y), VoiceApplication.getInstance().unusedCountN));
            }
        });

        try {
            PreferenceStore.putInt(this, "can_time", VoiceApplication.getInstance().unusedCountN);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 666 is the request code used by the media picker. isAudioSource was set
        // when the user chose the source type.
        if ((resultCode == RESULT_OK) && (requestCode == 666)) {
            // Converts the returned content Uri to a file path. The data intent is assumed present
            // whenever the result is RESULT_OK.
            String path = FileUtils.getPath(this, data.getData());
            if (!isAudioSource) {
                convertVideoToMp3(path);
            } else {
                playRecording(path);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are bound and listeners installed here. playbackHandler is created before onCreate
        // returns, so it exists before any click, seek or worker callback can use it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.Z);
        creditsText = findViewById(R.id.e1);

        creditsText.setText(String.format(getResources().getString(R.string.y), VoiceApplication.getInstance().unusedCountN));

        ScreenUtil.setFullscreen(this);
        ScreenUtil.setTransparentStatusBar(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        nameEditText = findViewById(R.id.w);
        charLimitEditText = findViewById(R.id.x);
        charCountText = findViewById(R.id.m1);
        maxCharsText = findViewById(R.id.l1);

        int limit;
        // Uses the same 5000 and 100 limits as updateCharLimitUi, which runs again near the end of
        // onCreate once watchAdText is bound.
        if (VoiceApplication.getInstance().isReady) {
            limit = 5000;
        } else {
            limit = 100;
        }

        charLimitEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        maxCharsText.setText(" / " + limit);

        charLimitEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the trimmed length, the same length that is charged in generateSpeechFile
                // and compared with the balance at submit.
                charCountText.setText("" + charLimitEditText.getText().toString().trim().length());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        recordDialog = new RecordDialog(this);
        progressSeekBar = findViewById(R.id.p0);
        currentTimeText = findViewById(R.id.Y0);
        durationText = findViewById(R.id.z);

        View statusBarHolder = findViewById(R.id.U0);
        playerPanel = findViewById(R.id.D1);
        ViewGroup.LayoutParams statusBarParams = statusBarHolder.getLayoutParams();

        // Sizes the placeholder to the status bar height, so content starts below the transparent
        // status bar set above.
        statusBarParams.height = ScreenUtil.getStatusBarHeight(this);

        findViewById(R.id.d).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AIVoiceSpeechActivity.this.finish();
            }
        });

        // Submit button. It checks, in order, the name, the sample, the text, the blocklist, the
        // country switch and the balance. Each check can stop the flow with a toast or the
        // purchase screen before any upload.
        findViewById(R.id.G).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (nameEditText.getText().toString().trim().isEmpty()) {
                    Toast.makeText(AIVoiceSpeechActivity.this, R.string.d, Toast.LENGTH_SHORT).show();
                } else if (recordedPath.isEmpty()) {
                    Toast.makeText(AIVoiceSpeechActivity.this, R.string.e, Toast.LENGTH_SHORT).show();
                } else if (charLimitEditText.getText().toString().trim().isEmpty()) {
                    Toast.makeText(AIVoiceSpeechActivity.this, R.string.f, Toast.LENGTH_SHORT).show();
                } else {
                    // Refuses when the downloaded blocklist holds an entry named after this device's
                    // Android id.
                    if (VoiceApplication.getInstance().dnItems != null) {
                        for (int index = 0; index < VoiceApplication.getInstance().dnItems.size(); index++) {
                            if (VoiceApplication.getInstance().dnItems.get(index).name.equals(getAndroidId())) {
                                Toast.makeText(AIVoiceSpeechActivity.this, R.string.X, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    // A config close value of 1 together with a default-locale country of "IN"
                    // refuses with the same toast as the blocklist.
                    if (VoiceApplication.getInstance().config != null && VoiceApplication.getInstance().config.close == 1 && Locale.getDefault().getCountry().equals("IN")) {
                        Toast.makeText(AIVoiceSpeechActivity.this, R.string.X, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Free users go to the purchase screen whenever the text is longer than the
                    // balance. Pro users go there only if it is also over 300 characters. Example:
                    // a pro user with 40 credits and 200 characters proceeds, because texts of 300
                    // or fewer are free for them.
                    if (charLimitEditText.getText().toString().trim().length() > VoiceApplication.getInstance().unusedCountN && !VoiceApplication.getInstance().isReady) {
                        startActivity(new Intent(AIVoiceSpeechActivity.this, SubCharActivity.class));
                    } else if (VoiceApplication.getInstance().isReady && charLimitEditText.getText().toString().trim().length() > 300 && charLimitEditText.getText().toString().trim().length() > VoiceApplication.getInstance().unusedCountN) {
                        startActivity(new Intent(AIVoiceSpeechActivity.this, SubCharActivity.class));
                    } else {
                        AIVoiceSpeechActivity.uploadVoiceSampleFromActivity(AIVoiceSpeechActivity.this, nameEditText.getText().toString().trim());
                    }
                }
            }
        });

        mediaPicker = new FileChooserDialog(this);
        mediaPicker.setOnOptionSelectedListener(new FileChooserDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int source) {
                // Option 0 picks a video and marks the source as non-audio. Any other option picks
                // audio. The result comes back in onActivityResult under request code 666.
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                if (source == 0) {
                    setAudioSource(AIVoiceSpeechActivity.this, false);
                    pickIntent.setType("video/*");
                } else {
                    setAudioSource(AIVoiceSpeechActivity.this, true);
                    pickIntent.setType("audio/*");
                }

                startActivityForResult(pickIntent, 666);
            }
        });

        findViewById(R.id.C).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From API 33 on, media reads need the three READ_MEDIA permissions. Older
                // versions check WRITE_EXTERNAL_STORAGE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // All three media permissions must be granted before the picker opens. A
                    // request uses code 2, which onRequestPermissionsResult answers by opening the
                    // picker.
                    if (ContextCompat.checkSelfPermission(AIVoiceSpeechActivity.this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(AIVoiceSpeechActivity.this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(AIVoiceSpeechActivity.this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                        AIVoiceSpeechActivity.getMediaPicker(AIVoiceSpeechActivity.this).show();
                    } else {
                        ActivityCompat.requestPermissions(
                            AIVoiceSpeechActivity.this,
                            new String[]{
                                Manifest.permission.READ_MEDIA_VIDEO,
                                Manifest.permission.READ_MEDIA_AUDIO,
                                Manifest.permission.READ_MEDIA_IMAGES
                            },
                            2
                        );
                    }
                } else if (ContextCompat.checkSelfPermission(AIVoiceSpeechActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                        AIVoiceSpeechActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2
                    );
                } else {
                    AIVoiceSpeechActivity.getMediaPicker(AIVoiceSpeechActivity.this).show();
                }
            }
        });

        findViewById(R.id.B).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With RECORD_AUDIO granted, any open record dialog is closed and a fresh
                    // listener is installed. Without it, permission is requested under code 200,
                    // which onRequestPermissionsResult does not handle, so the user presses again
                    // after granting.
                    if (ContextCompat.checkSelfPermission(AIVoiceSpeechActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            if (getRecordDialog(AIVoiceSpeechActivity.this).isShowing()) {
                                getRecordDialog(AIVoiceSpeechActivity.this).dismiss();
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                        getRecordDialog(AIVoiceSpeechActivity.this).setOnRecordListener(
                            new RecordDialog.OnRecordListener() {
                                @Override
                                public void onRecorded(String path) {
                                    // Repeats playRecording's loading steps inline, but marks the
                                    // recording as ready instead of clearing the flag.
                                    setRecordedPath(AIVoiceSpeechActivity.this, path);
                                    setRecordingReady(AIVoiceSpeechActivity.this, true);
                                    Log.e("RECORD", "__path" + path);

                                    if (!TextUtils.isEmpty(path)) {
                                        getPlayerPanel(AIVoiceSpeechActivity.this).setVisibility(View.VISIBLE);

                                        if (getMediaPlayer(AIVoiceSpeechActivity.this) != null) {
                                            try {
                                                getMediaPlayer(AIVoiceSpeechActivity.this).stop();
                                                getMediaPlayer(AIVoiceSpeechActivity.this).release();
                                            } catch (Exception e2) {
                                                e2.printStackTrace();
                                            }
                                        }

                                        setMediaPlayer(AIVoiceSpeechActivity.this, new MediaPlayer());

                                        getMediaPlayer(AIVoiceSpeechActivity.this).setOnCompletionListener(mp -> {
                                            getCurrentTimeText(AIVoiceSpeechActivity.this).setText(TimeFormatter.format(mp.getDuration() / 1000));
                                            getPlayButton(AIVoiceSpeechActivity.this).setImageResource(R.drawable.A);
                                        });

                                        try {
                                            getMediaPlayer(AIVoiceSpeechActivity.this).setDataSource(path);
                                        } catch (Exception exception) {
                                            exception.printStackTrace();
                                            return;
                                        }

                                        getMediaPlayer(AIVoiceSpeechActivity.this).prepareAsync();
                                        getMediaPlayer(AIVoiceSpeechActivity.this).setOnPreparedListener(
                                            mp -> {
                                                setDurationMillis(AIVoiceSpeechActivity.this, mp.getDuration());
                                                getDurationText(AIVoiceSpeechActivity.this).setText(TimeFormatter.format(getDurationMillis(AIVoiceSpeechActivity.this) / 1000));
                                            }
                                        );
                                        if (getMediaPlayer(AIVoiceSpeechActivity.this) != null && getMediaPlayer(AIVoiceSpeechActivity.this).isPlaying()) {
                                            getMediaPlayer(AIVoiceSpeechActivity.this).pause();
                                            getPlayButton(AIVoiceSpeechActivity.this).setImageResource(R.drawable.A);
                                        }
                                    }
                                }
                            }
                        );
                    } else {
                        ActivityCompat.requestPermissions(
                            AIVoiceSpeechActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            200
                        );
                    }
                }
            }
        );

        playButton = findViewById(R.id.k0);
        playButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AIVoiceSpeechActivity.togglePlaybackFromActivity(AIVoiceSpeechActivity.this);
                }
            }
        );

        progressSeekBar.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Pausing while the thumb is dragged keeps the tick from moving the bar under
                    // the user's finger.
                    if (getMediaPlayer(AIVoiceSpeechActivity.this) != null && getMediaPlayer(AIVoiceSpeechActivity.this).isPlaying()) {
                        getMediaPlayer(AIVoiceSpeechActivity.this).pause();
                        getPlayButton(AIVoiceSpeechActivity.this).setImageResource(R.drawable.A);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    getPlaybackHandler(AIVoiceSpeechActivity.this).sendEmptyMessageDelayed(1, 1000);
                    // Maps the 0–100 bar onto milliseconds. Example: progress 25 on an 80000 ms
                    // sample seeks to 20000 ms. Playback then resumes and the tick restarts.
                    getMediaPlayer(AIVoiceSpeechActivity.this).seekTo((int) (seekBar.getProgress() * 0.01d * getDurationMillis(AIVoiceSpeechActivity.this)));
                    getMediaPlayer(AIVoiceSpeechActivity.this).start();
                    getPlayButton(AIVoiceSpeechActivity.this).setImageResource(R.drawable.y);
                }
            }
        );

        // Bound to the main looper, so messages from the speech thread, FFmpeg and network
        // callbacks run on the UI thread and can touch views.
        playbackHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == 1) {
                    if (getMediaPlayer(AIVoiceSpeechActivity.this).isPlaying()) {
                        getCurrentTimeText(AIVoiceSpeechActivity.this).setText(TimeFormatter.format(getMediaPlayer(AIVoiceSpeechActivity.this).getCurrentPosition() / 1000));
                        getPlaybackHandler(AIVoiceSpeechActivity.this).sendEmptyMessageDelayed(1, 1000);
                        // Integer percent of position over duration, multiplied before dividing so
                        // it does not round to zero. Example: 30000 * 100 / 120000 gives 25.
                        getProgressSeekBar(AIVoiceSpeechActivity.this).setProgress((getMediaPlayer(AIVoiceSpeechActivity.this).getCurrentPosition() * 100) / getMediaPlayer(AIVoiceSpeechActivity.this).getDuration());
                    }
                } else if (message.what == 2) {
                    AiVoiceItemResponse item = (AiVoiceItemResponse) message.obj;

                    // Closes the generation dialog before handing the result to
                    // AIVoiceResultActivity. This screen then finishes, so back does not return to
                    // it.
                    getProgressDialog(AIVoiceSpeechActivity.this).dismiss();

                    Intent resultIntent = new Intent(AIVoiceSpeechActivity.this, AIVoiceResultActivity.class);
                    resultIntent.putExtra("result_data", item);

                    startActivity(resultIntent);
                    AIVoiceSpeechActivity.this.finish();
                } else if (message.what == 4 || message.what == 3) {
                    boolean hasFallback = false;

                    // Switch to the next configured key, if any, and retry
                    if (VoiceApplication.getInstance().keys != null) {
                        // If the selected key is not in the list, indexOf gives -1 and the
                        // fallback starts at index 0. When the last key fails, there is no next
                        // index, and the message dialog is shown instead of a retry.
                        int currentIndex = VoiceApplication.getInstance().keys.indexOf(VoiceApplication.getInstance().currentKey);
                        int nextIndex = currentIndex + 1;

                        if (VoiceApplication.getInstance().keys.size() > nextIndex) {
                            VoiceApplication.getInstance().currentKey = VoiceApplication.getInstance().keys.get(nextIndex);
                            hasFallback = true;
                        }
                    }

                    // The current dialog closes before the retry, and the retry opens its own
                    // dialog.
                    getProgressDialog(AIVoiceSpeechActivity.this).dismiss();

                    if (hasFallback) {
                        // The retry repeats the whole upload and generation with the next key.
                        AIVoiceSpeechActivity.uploadVoiceSampleFromActivity(
                            AIVoiceSpeechActivity.this,
                            nameEditText.getText().toString().trim()
                        );
                    } else {
                        AIVoiceSpeechActivity.showMessageDialogFromActivity(AIVoiceSpeechActivity.this);
                    }
                }
            }
        };

        // A fresh blocklist is fetched on each creation of this screen, so the submit check uses
        // the newest list once parsing ends.
        downloadDnList();

        creditsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               startActivity(new Intent(AIVoiceSpeechActivity.this, SubCharActivity.class));
            }
        });

        // An adaptive banner is not used; a fixed-size banner is built in code and added to the
        // R.id.b container before it loads.
        BaseAdView bannerAd = new AdView(this);
        bannerAd.setAdSize(AdSize.BANNER);
        bannerAd.setAdUnitId(getBannerAdUnitId());

        FrameLayout bannerContainer = findViewById(R.id.b);
        bannerContainer.addView(bannerAd);

        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);

        // watchAdText must be bound before updateCharLimitUi, because the posted runnable sets its
        // visibility.
        watchAdText = findViewById(R.id.f1);
        updateCharLimitUi();

        // The purchase dialog's success callback reapplies the limits, so a new pro user gets 5000
        // characters without reopening the screen.
        rewardDialog = new GameBuyDialog(this);
        rewardDialog.setDismissListener(
            new GameBuyDialog.PurchaseListener() {
                @Override
                public void onCancel() {}

                @Override
                public void onPurchased() {
                    AIVoiceSpeechActivity.updateCharLimitUiFromActivity(AIVoiceSpeechActivity.this);
                }
            }
        );

        rewardDialog.connectBilling(this);
        watchAdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AIVoiceSpeechActivity.getRewardDialog(AIVoiceSpeechActivity.this).show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }

        rewardDialog.release();
        playbackHandler.removeMessages(1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, although code 2 can cover three permissions.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mediaPicker.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        saveCanTime();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Uses the same "can_time" key as saveCanTime, so both saves write one value.
        PreferenceStore.putInt(this, "can_time", VoiceApplication.getInstance().unusedCountN);
        PreferenceStore.putInt(this,"voice_count_new",VoiceApplication.getInstance().voiceCount);
    }
    /**
     * The static accessors and wrappers from here on let the anonymous listeners above reach
     * fields and private methods through the activity passed in. Each one only reads, writes or
     * forwards.
     */
    public static int getDurationMillis(AIVoiceSpeechActivity activity) {
        return activity.durationMillis;
    }

    public static Handler getPlaybackHandler(AIVoiceSpeechActivity activity) {
        return activity.playbackHandler;
    }

    public static AppCompatTextView getCurrentTimeText(AIVoiceSpeechActivity activity) {
        return activity.currentTimeText;
    }

    public static AppCompatImageView getPlayButton(AIVoiceSpeechActivity activity) {
        return activity.playButton;
    }

    public static MediaPlayer getMediaPlayer(AIVoiceSpeechActivity activity) {
        return activity.mediaPlayer;
    }

    public static AppCompatTextView getDurationText(AIVoiceSpeechActivity activity) {
        return activity.durationText;
    }

    public static AppCompatSeekBar getProgressSeekBar(AIVoiceSpeechActivity activity) {
        return activity.progressSeekBar;
    }

    public static ProgressDialog getProgressDialog(AIVoiceSpeechActivity activity) {
        return activity.progressDialog;
    }

    public static ProgressDialog getAdProgressDialog(AIVoiceSpeechActivity activity) {
        return activity.adProgressDialog;
    }

    public static AppCompatTextView getCreditsText(AIVoiceSpeechActivity activity) {
        return activity.creditsText;
    }

    public static AppCompatTextView getWatchAdText(AIVoiceSpeechActivity activity) {
        return activity.watchAdText;
    }

    public static AppCompatEditText getCharLimitEditText(AIVoiceSpeechActivity activity) {
        return activity.charLimitEditText;
    }

    public static AppCompatEditText getNameEditText(AIVoiceSpeechActivity activity) {
        return activity.nameEditText;
    }

    public static FileChooserDialog getMediaPicker(AIVoiceSpeechActivity activity) {
        return activity.mediaPicker;
    }

    public static GameBuyDialog getRewardDialog(AIVoiceSpeechActivity activity) {
        return activity.rewardDialog;
    }

    public static AppCompatTextView getMaxCharsText(AIVoiceSpeechActivity activity) {
        return activity.maxCharsText;
    }

    public static AppCompatTextView getCharCountText(AIVoiceSpeechActivity activity) {
        return activity.charCountText;
    }

    public static RecordDialog getRecordDialog(AIVoiceSpeechActivity activity) {
        return activity.recordDialog;
    }

    public static View getPlayerPanel(AIVoiceSpeechActivity activity) {
        return activity.playerPanel;
    }

    public static String getRecordedPath(AIVoiceSpeechActivity activity) {
        return activity.recordedPath;
    }

    public static void setDurationMillis(AIVoiceSpeechActivity activity, int durationMillis) {
        activity.durationMillis = durationMillis;
    }

    public static void setRecordedPath(AIVoiceSpeechActivity activity, String recordedPath) {
        activity.recordedPath = recordedPath;
    }

    public static void setRecordingReady(AIVoiceSpeechActivity activity, boolean recordingReady) {
        activity.recordingReady = recordingReady;
    }

    public static void setAudioSource(AIVoiceSpeechActivity activity, boolean isAudioSource) {
        activity.isAudioSource = isAudioSource;
    }

    public static void setMediaPlayer(AIVoiceSpeechActivity activity, MediaPlayer mediaPlayer) {
        activity.mediaPlayer = mediaPlayer;
    }

    /**
     * Used by both the submit button and the handler's key fallback, so a retry repeats the full
     * upload with the trimmed name.
     */
    public static void uploadVoiceSampleFromActivity(AIVoiceSpeechActivity activity, String voiceName) {
        activity.uploadVoiceSample(voiceName);
    }

    public static void removeClonedVoice(AIVoiceSpeechActivity activity, String serverVoiceId) {
        activity.deleteVoiceRemote(serverVoiceId);
    }

    public static void playRecordingFromPath(AIVoiceSpeechActivity activity, String path) {
        activity.playRecording(path);
    }

    /**
     * Forwards the cleanup flag unchanged to the instance method of the same name.
     */
    public static void deleteFirstClonedVoice(AIVoiceSpeechActivity activity, boolean cleanup) {
        activity.deleteFirstClonedVoice(cleanup);
    }

    public static void togglePlaybackFromActivity(AIVoiceSpeechActivity activity) {
        activity.togglePlayback();
    }

    /**
     * Starts the speech step with the voice id returned by the upload and the prompt captured in
     * the upload callback.
     */
    public static void launchSpeechGeneration(AIVoiceSpeechActivity activity, String voiceId, String voiceName, String prompt) {
        activity.startSpeechThread(voiceId, voiceName, prompt);
    }

    public static void showMessageDialogFromActivity(AIVoiceSpeechActivity activity) {
        activity.showMessageDialog();
    }

    /**
     * Called from the purchase callback to reapply the limits and the visibility of the watch-ad
     * link.
     */
    public static void updateCharLimitUiFromActivity(AIVoiceSpeechActivity activity) {
        activity.updateCharLimitUi();
    }
}
