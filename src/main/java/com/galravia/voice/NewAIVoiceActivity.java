/*
 * Lets the user supply a speech sample (a picked audio file, audio extracted from a picked video,
 * or a recording), clones a voice from it through ApiClient, then sends the typed text with the
 * new voice id to a remote text-to-speech endpoint and opens AIVoiceResultActivity with the saved
 * MP3. The generate button runs its checks and then calls cloneVoice. On success cloneVoice calls
 * startSpeechGeneration, which runs requestSpeech on a worker thread, and requestSpeech reports
 * back only through handler messages. The handler also drives the playback clock and, on API
 * errors, moves VoiceApplication.currentKey to the next key and repeats the clone. The character
 * balance unusedCountN lives in VoiceApplication; generation lowers it, rewarded ads raise it, and
 * it is written to preferences on resume, stop and reward.
 */
package com.galravia.voice;

import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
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

/**
 * Implements the reward-dialog callbacks showRewardedAdOrLoad and saveCanTime, so that dialog can
 * start an ad and have the balance label and stored balance refreshed here.
 */
public class NewAIVoiceActivity extends BaseActivity implements CharRewardDialog.CharRewardDialogCallback {


    /**
     * Bound to the view with id et_voice_name; its trimmed text is passed to cloneVoice as the
     * voice name and must not be empty before generating.
     */
    public AppCompatEditText textInput;


    public RecordDialog voiceRecorder;



    /**
     * Set to true only when a recording finishes and reset to false by playAudio, so it tells
     * whether audioPath came from the recorder or from a picked file.
     */
    public boolean hasRecording=false;

    /**
     * Bound to the view with id et_voice_text; its trimmed text is the text to be spoken, limited
     * to 5000 or 100 characters and checked against the character balance before generating.
     */
    public AppCompatEditText nameInput;
    public ProgressDialog progressDialog;


    public AppCompatImageView playButton;
    public AppCompatTextView currentTimeText;
    public AppCompatSeekBar seekBar;
    public AppCompatTextView durationText;
    /**
     * Main-looper handler created near the end of onCreate; what 1 is the playback tick, 2 carries
     * a finished AiVoiceItemResponse, and 3 or 4 signal an API error that triggers key rotation.
     */
    public Handler handler;
    /**
     * Duration of the loaded clip in milliseconds, filled in onPrepared; it stays 0 until the
     * player is prepared, and the seek bar scales its 0 to 100 progress by it.
     */
    public int audioDuration=0;
    public MediaPlayer mediaPlayer;

    /**
     * Chosen in the file chooser: false means a video was requested and onActivityResult must
     * extract its audio first, true means the picked file is played directly.
     */
    public boolean audioMode=true;

    public FileChooserDialog fileChooser;

    public AppCompatTextView charCountText;
    public AppCompatTextView maxLengthText;
    public View playerLayout;
    public AppCompatTextView coinText;

    /**
     * Path of the current speech sample; an empty string means no sample yet, which the generate
     * button refuses, and cloneVoice uploads whatever file this points to.
     */
    public String audioPath="";
    public GameBuyDialog coinDialog;
    public AppCompatTextView upgradeText;

    public int pendingCount=0;

    public boolean mediaReady=false;

    /**
     * Fetches the account's voice list and deletes only the first entry whose category is
     * "cloned", then stops; it is called when a clone request is refused. A null body or voice
     * list throws inside the try and is only logged.
     */
    private void deleteFirstClonedVoice(boolean cleanup){
        ApiClient.getInstance().getVoices().enqueue(new ApiCallback<AiVoiceDataResponse>() {
            @Override
            public void onFailure(ApiCall<AiVoiceDataResponse> apiCall, Throwable t) {
            }

            @Override
            public void onResponse(ApiResponse<AiVoiceDataResponse> response) {
                try {
                    AiVoiceDataResponse body = response.body();
                    for (int i=0;i<body.voices.size();i++){
                        AiVoiceItemResponse aiVoiceItemResponse =body.voices.get(i);
                        if (aiVoiceItemResponse.category.equals("cloned")){
                            deleteVoice(aiVoiceItemResponse.voice_id);
                            return;
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            @Override
            public void onRefused() {

            }
        });
    }



    /**
     * Timeouts in seconds for the text-to-speech client built in requestSpeech; generating long
     * texts can take a while, so each is 120 seconds.
     */
    public static int readTimeoutSeconds = 120;
    public static int writeTimeoutSeconds = 120;
    public static int connectTimeoutSeconds = 120;

    /**
     * Interceptor body for each text-to-speech request: asks for an MPEG audio reply and attaches
     * the key from getApiKey, which is read again for every call, so a key switched by the handler
     * applies to the next attempt.
     */
    private Response addAuthHeaders(okhttp3.Interceptor.Chain chain)throws IOException {
        okhttp3.Request request = chain.request();
        okhttp3.Request.Builder newRequestBuilder = request.newBuilder().addHeader("Accept", "audio/mpeg");
        newRequestBuilder.addHeader("xi-api-key",  getApiKey());
        return chain.proceed(newRequestBuilder.build());
    }
    /**
     * Blocking call, so it must run off the main thread (startSpeechGeneration starts a new Thread
     * for it). It posts the text with fixed model and voice settings, reads the whole reply,
     * reports errors as handler messages 3 or 4, and on success writes the audio to a temp file,
     * lowers the balance, saves a record and sends message 2.
     */
    private void requestSpeech(String text,String voiceId,final String name){
        Interceptor interceptor = (Interceptor.Chain chain) -> addAuthHeaders(chain);
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS).addInterceptor(interceptor)
                .build();

        // Request body fields: the text, a fixed multilingual model id, and voice settings with
        // similarity_boost and stability both set to 1.
        AIVoiceGet aiVoiceGet=new AIVoiceGet();
        aiVoiceGet.text=text;
        aiVoiceGet.model_id="eleven_multilingual_v2";

        AIVoiceSetGet aiVoiceSetGet=new AIVoiceSetGet();
        aiVoiceSetGet.similarity_boost=1;
        aiVoiceSetGet.stability=1;

        aiVoiceGet.voice_settings=aiVoiceSetGet;

        RequestBody requestBody = RequestBody.create(MediaType.parse(""),new Gson().toJson(aiVoiceGet));
        okhttp3.Request request = new okhttp3.Request.Builder()            //声明请求
            .url("https://api.elevenlabs.io/v1/text-to-speech/"+voiceId)
            .post(requestBody)
            .build();

        try {
            Response response = client.newCall(request)
                //执行请求
                .execute();
            // Reads the full body into memory before anything else, because the same bytes are
            // scanned for error markers and then written out as the MP3.
            BufferedSource source = response.body().source();
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();
            byte[] bytes = buffer.readByteArray();
            // Turns the whole reply, audio included, into a String using the platform default
            // charset, only so the error markers below can be found with contains.
            String bt=bytesToString(bytes);
            // on these errors the handler switches to the next API key
            if (bt.contains("voice_not_found")){
                handler.sendEmptyMessage(3);
                return;
            }
            if (bt.contains("invalid_api_key")){
                handler.sendEmptyMessage(4);
                return;
            }
            if (bt.contains("quota_exceeded")){
                handler.sendEmptyMessage(4);
                return;
            }
            // The marker checks come first because they pick message 3 for an unknown voice; any
            // other non-2xx reply falls through to message 4, and the handler treats both the same
            // way.
            if (!response.isSuccessful()){
                handler.sendEmptyMessage(4);
                return;
            }
            //先把文件保存成临时文件
            File file=File.createTempFile("speech", ".mp3");
            // The generated file lives in the app's temp directory and is marked for removal when
            // the VM exits; its absolute path is what the result screen receives as preview_url.
            file.deleteOnExit();
            FileOutputStream fileOutputStream=new FileOutputStream(file);
            fileOutputStream.write(bytes);
            fileOutputStream.close();

            // voiceUrl keeps the source sample path and preview_url the generated audio, so the
            // saved record links input and output together with the text, voice id, name and
            // creation time.
            AiVoiceItemResponse aiVoiceItemResponse=new AiVoiceItemResponse();
            aiVoiceItemResponse.voiceUrl=this.audioPath;
            aiVoiceItemResponse.preview_url=file.getAbsolutePath();
            aiVoiceItemResponse.content=text;
            aiVoiceItemResponse.voice_id=voiceId;
            aiVoiceItemResponse.name=name;
            aiVoiceItemResponse.time=System.currentTimeMillis();
            // premium users are only charged for texts longer than 300 characters
            if (VoiceApplication.getInstance().isReady){
                if (text.length()>300){
                    // For example, with 1000 characters left, a 400 character text leaves 600 for
                    // a premium user, and a 250 character text leaves 1000. A non-premium user
                    // pays for every character, so 50 characters leave 950.
                    VoiceApplication.getInstance().unusedCountN=VoiceApplication.getInstance().unusedCountN-text.length();
                }
            }else{
                VoiceApplication.getInstance().unusedCountN=VoiceApplication.getInstance().unusedCountN-text.length();
            }

            // The item is saved before message 2 is sent, so the record exists even if the
            // activity finishes before the result screen reads it.
            JsonCacheStore.INSTANCE.saveToVoiceIdDir(aiVoiceItemResponse,this);

            // A new Message is used so obj can carry the item to the main thread, where the
            // handler dismisses the progress dialog and opens the result screen.
            Message message=new Message();
            message.what=2;
            message.obj=aiVoiceItemResponse;
            handler.sendMessage(message);

        } catch (IOException e) {
            // Network or file errors are sent as message 4, so they also advance to the next key
            // and retry the whole clone.
            e.printStackTrace();
            handler.sendEmptyMessage(4);
        }
    }
    /**
     * Makes url the current sample and loads it into a fresh MediaPlayer without starting it;
     * playback only begins through togglePlayback or the seek bar. An empty url changes audioPath
     * but leaves the player and layout untouched.
     */
    private void playAudio(String url){
        this.audioPath=url;
        hasRecording = false;
        if (!TextUtils.isEmpty(url)){
            playerLayout.setVisibility(View.VISIBLE);
            // The previous player is stopped and released before the field is replaced, so only
            // one native player is held at a time.
            if (mediaPlayer!=null){
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion the clock shows the full length and the button goes back to
                    // play; the tick in the handler stops on its own once isPlaying turns false.
                    currentTimeText.setText(TimeFormatter.format(mp.getDuration()/1000));
                    playButton.setImageResource(R.drawable.ic_play);
                }
            });
            try {
                //设置要播放的文件
                mediaPlayer.setDataSource(url);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            //准备播放
            mediaPlayer.prepareAsync();
            // Duration is only valid after asynchronous preparation, so audioDuration and the
            // duration label are filled here; before that the seek bar maps every position to 0.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    audioDuration=mp.getDuration();
                    durationText.setText(TimeFormatter.format(audioDuration/1000));
                }
            });
            if (mediaPlayer!=null&&mediaPlayer.isPlaying()){
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.ic_play);
            }
        }
    }
    /**
     * Converts a picked video to an MP3 in the cache directory with FFmpeg and then loads it
     * through playAudio; a blocking, non-cancelable dialog stays up until FFmpeg reports back.
     */
    private void extractAudio(String path){
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.extracting_audio), true);
        progressDialog.setCancelable(false);
        // File name uses epoch seconds, for example VID_1700000000.mp3, so two extractions within
        // the same second write to the same file.
        File output=new File(getCacheDir(),"VID_"+System.currentTimeMillis()/1000+".mp3");
        // The -vn flag drops the video stream and -f mp3 forces MP3 output; both paths are quoted
        // so spaces in them do not split the command line.
        FFmpeg.executeAsync(String.format("-i %s -f mp3 -vn %s", quoteArgument(path), quoteArgument(output.getAbsolutePath())), new ExecuteCallback() {
            @Override
            public void apply(long executionId, int returnCode) {
                // The dialog is dismissed for any return code, but only code 0 loads the output,
                // so a failed extraction leaves the previous sample in place.
                progressDialog.dismiss();
                if (returnCode == 0) {
                    playAudio(output.getAbsolutePath());
                    Log.i("TAG", "Async command execution completed successfully.");
                }
            }
        });
    }
    /**
     * Wraps a path for the FFmpeg command string: null becomes an empty pair of double quotes, a
     * value without a double quote is wrapped in double quotes (a b.mp4 becomes "a b.mp4"), and a
     * value containing one is wrapped in single quotes instead.
     */
    private static String quoteArgument(String value) {
        if (value == null) {
            return "\"\"";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        return "'" + value + "'";
    }
    /**
     * Play/pause switch for the loaded sample; starting playback also schedules the first
     * one-second tick that keeps the clock and seek bar moving.
     */
    private void togglePlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.ic_play);
            } else {
                handler.sendEmptyMessageDelayed(1,1000);
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.ic_pause);
            }
        }else{
            try {
                mediaPlayer.start();
                handler.sendEmptyMessageDelayed(1,1000);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the bytes and decodes them with the platform default charset; used only so
     * requestSpeech can search the reply for error markers.
     */
    private String bytesToString(byte[] bytes) {
        byte[] strBytes = new byte[bytes.length];
        System.arraycopy(bytes, 0, strBytes, 0, bytes.length);
        return new String(strBytes);
    }

    /**
     * Shown by the handler once every key has been tried without success.
     */
    private void showErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.error_message));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });


        builder.show();

    }

    /**
     * Applies the premium state to the upgrade link and the text length limit. It runs on the UI
     * thread so it can be called from the purchase callback as well as from onCreate.
     */
    private void updateLimitUi() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VoiceApplication.getInstance().isReady){
                    upgradeText.setVisibility(View.GONE);
                }else{
                    upgradeText.setVisibility(View.VISIBLE);
                }
                // Premium allows 5000 characters and non-premium 100; the same rule is repeated in
                // onCreate.
                int maxCount = VoiceApplication.getInstance().isReady ? 5000:100;
                nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCount)});
                maxLengthText.setText(" / "+maxCount);
            }
        });
    }
    /**
     * First network step of generation: uploads the sample at audioPath under the given name and,
     * on success, chains straight into speech generation with the returned voice id. The same
     * method is called again by the handler each time it switches to the next key.
     */
    private void cloneVoice(final String name){
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.cloning_voice), true);
        progressDialog.setCancelable(false);
        // The clone callbacks split outcomes: onFailure only closes the dialog, onRefused frees
        // space by deleting one cloned voice, and onError code 1 goes through key rotation while
        // code 2 reports the clone limit.
        ApiClient.getInstance().uploadVoice(new File(audioPath),name).enqueue(new ApiCallback<AiVoiceItemResponse>() {
            @Override
            public void onFailure(ApiCall<AiVoiceItemResponse> call, Throwable t) {
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(ApiResponse<AiVoiceItemResponse> response) {
                try{
                    progressDialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
                try {
                    AiVoiceItemResponse aiVoiceItemResponse = response.body();
                    aiVoiceItemResponse.name = name;
                    aiVoiceItemResponse.voiceUrl = audioPath;
                    aiVoiceItemResponse.time = System.currentTimeMillis();
                    progressDialog.dismiss();
                    // Each successful clone lowers VoiceApplication.voiceCount by one; onStop
                    // later stores that value under "voice_count_new".
                    VoiceApplication.getInstance().voiceCount--;
                    JsonCacheStore.INSTANCE.saveToSunvoiceDir(aiVoiceItemResponse, NewAIVoiceActivity.this);
                    // The spoken text is read from nameInput again here rather than passed in, so
                    // an edit made during the upload is what gets sent.
                    String text = nameInput.getText().toString().trim();
                    startSpeechGeneration(aiVoiceItemResponse.voice_id,name,text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRefused() {
                progressDialog.dismiss();
                deleteFirstClonedVoice(true);
                Toast.makeText(NewAIVoiceActivity.this, R.string.clone_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int errorCode) {
                progressDialog.dismiss();
                // Error code 1 is treated like a failed speech request, moving to the next key and
                // retrying; any code other than 1 or 2 only closes the dialog.
                if (errorCode == 1) {
                    handler.sendEmptyMessage(4);

                } else if(errorCode == 2){
                    Toast.makeText(NewAIVoiceActivity.this, R.string.clone_limit, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Shows a blocking dialog and hands the network call to a new thread, because requestSpeech
     * uses a blocking execute; the dialog is closed by the handler on message 2, 3 or 4.
     */
    private void startSpeechGeneration(String id, String name, String text){
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.cloning_voice), true);
        progressDialog.setCancelable(false);
        new Thread(()->{
            requestSpeech(text,id,name);
        }).start();
    }
    /**
     * Fire-and-forget removal of one voice; every outcome is ignored.
     */
    private void deleteVoice(String id){
        ApiClient.getInstance().deleteVoice(id).enqueue(new ApiCallback<Object>() {
            @Override
            public void onFailure(ApiCall<Object> apiCall, Throwable t) {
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
     * Returns the key string of VoiceApplication.currentKey, falling back to
     * AppConstants.DEFAULT_KEY when there is no current key or its keyList is empty.
     */
    private String getApiKey(){
        if (VoiceApplication.getInstance().currentKey!=null){
            if (!TextUtils.isEmpty(VoiceApplication.getInstance().currentKey.keyList)){
                return VoiceApplication.getInstance().currentKey.keyList;
            }
        }
        return AppConstants.DEFAULT_KEY;
    }

    /**
     * Downloads the device list into the cache under a timestamped .cg name and parses it into
     * VoiceApplication.dnItems, which the generate button compares with getAndroidId. Callbacks
     * are not moved to the UI thread, and parse errors are only logged.
     */
    private void downloadDnList(){
        String fileName=System.currentTimeMillis()+".cg";
        File targetPath=getCacheDir();
        DownloadManager queue = new DownloadManager();
        // A single connection with progress callbacks at most once a second; the parsed list stays
        // null until the file arrives, and until then the generate button skips the device check.
        DownloadTask task = new DownloadTask.Builder("https://downloads.example/dnList.cg", targetPath)
                .setFilename(fileName)
                .setConnectionCount(1)
                .setMinIntervalMillisCallbackProcess(1000)
                .setAutoCallbackToUIThread(false)
                .build();
        // The local path is built ahead of time because the listener callbacks only get the task
        // and must know where the file lands.
        String localPath=targetPath.getAbsolutePath()+"/"+fileName;
        queue.enqueue(task, new DownloadListener() {
            @Override
            public void onResumeFailed(DownloadTask task, ResumeFailedCause cause) {

            }

            @Override
            public void onConnected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {

            }

            @Override
            public void onProgress(DownloadTask task, long currentOffset, long totalLength) {
                // Progress reaching the total length parses the file early; onCompleted parses it
                // again, so dnItems may be assigned twice with the same content.
                if (currentOffset >= totalLength) {
                    try {
                        VoiceApplication.getInstance().dnItems = JsonCacheStore.INSTANCE.readDnItemList(localPath);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onTaskStart(DownloadTask task) {

            }

            @Override
            public void onCompleted(DownloadTask task) {
                try {
                    VoiceApplication.getInstance().dnItems = JsonCacheStore.INSTANCE.readDnItemList(localPath);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(DownloadTask task, Exception e) {

            }

            @Override
            public void onCanceled(DownloadTask task) {

            }

            public void onWarn(DownloadTask task) {

            }
        });
        queue.start(task.getId());
    }
    /**
     * Reads the Secure ANDROID_ID through the application context, returning an empty string when
     * it is null or equals one fixed value compared below.
     */
    public static String getAndroidId() {
        String deviceId = Settings.Secure.getString(VoiceApplication.getInstance().getContentResolver(), "android_id");
        if ("9774d56d682e549c".equals(deviceId)) {
            return "";
        }
        return deviceId==null?"":deviceId;
    }
    /**
     * Binds the views, sets the length limit and character counter, wires the pick, record,
     * playback and generate controls, creates the handler, starts the device-list download, loads
     * a banner and connects billing. The handler is assigned here before any click callback can
     * run, since those fire only after onCreate returns.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_ai_voice);
        coinText = findViewById(R.id.tv_coin_count);
        coinText.setText(String.format(getResources().getString(R.string.coins_format), VoiceApplication.getInstance().unusedCountN));
        ScreenUtil.setTransparentStatusBar(this);
        ScreenUtil.setLightStatusBar(this);
        textInput = findViewById(R.id.et_voice_name);

        nameInput = findViewById(R.id.et_voice_text);
        charCountText = findViewById(R.id.tv_char_count);
        maxLengthText = findViewById(R.id.tv_max_length);
        // Same limit rule as updateLimitUi; that method runs again further down once upgradeText
        // is bound.
        int maxCount = VoiceApplication.getInstance().isReady ? 5000:100;
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxCount)});
        maxLengthText.setText(" / "+maxCount);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the trimmed length, so leading and trailing spaces are not counted even
                // though the length filter counts them.
                charCountText.setText(""+nameInput.getText().toString().trim().length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        voiceRecorder = new RecordDialog(this);








        seekBar = findViewById(R.id.seek_bar);
        currentTimeText = findViewById(R.id.tv_current_time);
        durationText = findViewById(R.id.tv_duration);
        View statusBarView = findViewById(R.id.status_bar_view);
        playerLayout=findViewById(R.id.layout_player);
        // Sizes the placeholder view to the status bar height so content starts below the
        // transparent status bar.
        statusBarView.getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Checks run in order and stop at the first failure: name present, sample chosen, text
        // present, device not listed, service not closed for the current country, then enough
        // balance; only then does cloneVoice start.
        findViewById(R.id.btn_generate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textInput.getText().toString().trim().isEmpty()) {
                    Toast.makeText(NewAIVoiceActivity.this, R.string.enter_text, Toast.LENGTH_SHORT).show();
                    return;
                }


                if (audioPath.isEmpty()){
                    Toast.makeText(NewAIVoiceActivity.this, R.string.select_audio, Toast.LENGTH_SHORT).show();
                    return;
                }


                if (nameInput.getText().toString().trim().isEmpty()) {
                    Toast.makeText(NewAIVoiceActivity.this, R.string.enter_name, Toast.LENGTH_SHORT).show();
                    return;
                }

                // devices listed in the downloaded list are refused
                if (VoiceApplication.getInstance().dnItems!=null){
                    for (int i=0;i<VoiceApplication.getInstance().dnItems.size();i++){
                        // getAndroidId is called for each entry; an entry whose name is an empty
                        // string would match every device where that method returns empty.
                        if (VoiceApplication.getInstance().dnItems.get(i).name.equals(getAndroidId())){
                            Toast.makeText(NewAIVoiceActivity.this, R.string.voice_unavailable, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
                if (VoiceApplication.getInstance().config!=null){
                    // When the remote config has close set to 1, generation is refused for devices
                    // whose default locale country is this one code.
                    if (VoiceApplication.getInstance().config.close==1&& Locale.getDefault().getCountry().equals("IN")){
                        Toast.makeText(NewAIVoiceActivity.this, R.string.voice_unavailable, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // For example, a non-premium user with 80 characters left who enters 120 is sent
                // to SubCharActivity instead of generating.
                if (nameInput.getText().toString().trim().length()>VoiceApplication.getInstance().unusedCountN&&!VoiceApplication.getInstance().isReady){
                    Intent intent=new Intent(NewAIVoiceActivity.this,SubCharActivity.class);
                    startActivity(intent);
                    return;
                }
                // Premium users are only blocked when the text is over 300 characters and also
                // exceeds the balance, which matches the charging rule in requestSpeech.
                if (VoiceApplication.getInstance().isReady&&nameInput.getText().toString().trim().length()>300&&nameInput.getText().toString().trim().length()>VoiceApplication.getInstance().unusedCountN){
                    Intent intent =new Intent(NewAIVoiceActivity.this,SubCharActivity.class);
                    startActivity(intent);
                    return;
                }

                cloneVoice(textInput.getText().toString().trim());

            }
        });
        fileChooser=new FileChooserDialog(this);
        // Index 0 asks for a video and every other index asks for audio; audioMode records the
        // choice so onActivityResult knows whether extraction is needed.
        fileChooser.setOnOptionSelectedListener(new FileChooserDialog.OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int index) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                if (index==0){
                    audioMode=false;
                    intent.setType("video/*");
                }else{
                    audioMode=true;
                    intent.setType("audio/*");
                }
                // Request code 666 is the one onActivityResult matches for picked files.
                startActivityForResult(intent, 666);
            }
        });

        findViewById(R.id.btn_select_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Android 13 and later all three media read permissions must be granted before
                // the chooser opens; older versions check write storage instead. Both paths
                // request with code 2, which onRequestPermissionsResult answers by opening the
                // chooser.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if ((ContextCompat.checkSelfPermission(NewAIVoiceActivity.this, READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED)
                            &&(ContextCompat.checkSelfPermission(NewAIVoiceActivity.this, READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED)
                            &&(ContextCompat.checkSelfPermission(NewAIVoiceActivity.this, READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED)) {
                        fileChooser.show();
                    } else {
                        ActivityCompat.requestPermissions(NewAIVoiceActivity.this, new String[]{READ_MEDIA_VIDEO,READ_MEDIA_AUDIO,READ_MEDIA_IMAGES}, 2);
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(NewAIVoiceActivity.this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(NewAIVoiceActivity.this, new String[]{WRITE_EXTERNAL_STORAGE}, 2);
                    } else {
                        fileChooser.show();
                    }
                }
            }
        });
        findViewById(R.id.btn_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without RECORD_AUDIO the permission is requested with code 200; with it, any
                // open recorder dialog is closed and a new completion listener is installed.
                if (ContextCompat.checkSelfPermission(NewAIVoiceActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    try{
                        if (voiceRecorder.isShowing()){
                            voiceRecorder.dismiss();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    voiceRecorder.setOnRecordListener(new RecordDialog.OnRecordListener() {
                        @Override
                        public void onRecorded(String path) {
                            // Same loading steps as playAudio, but hasRecording ends up true, and
                            // stop or release failures on the old player are caught here.
                            audioPath = path;
                            hasRecording = true;
                            Log.e("REC","__path"+path);
                            if (!TextUtils.isEmpty(path)){
                                playerLayout.setVisibility(View.VISIBLE);
                                if (mediaPlayer!=null){
                                    try {
                                        mediaPlayer.stop();
                                        mediaPlayer.release();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                mediaPlayer = new MediaPlayer();
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        currentTimeText.setText(TimeFormatter.format(mp.getDuration()/1000));
                                        playButton.setImageResource(R.drawable.ic_play);
                                    }
                                });
                                try {
                                    mediaPlayer.setDataSource(path);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                                //准备播放
                                mediaPlayer.prepareAsync();
                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        audioDuration=mp.getDuration();
                                        durationText.setText(TimeFormatter.format(audioDuration/1000));
                                    }
                                });
                                if (mediaPlayer!=null&&mediaPlayer.isPlaying()){
                                    mediaPlayer.pause();
                                    playButton.setImageResource(R.drawable.ic_play);
                                }
                            }

                        }
                    });
                }else{
                    ActivityCompat.requestPermissions(NewAIVoiceActivity.this,new String[]{Manifest.permission.RECORD_AUDIO}, 200);
                }

            }
        });

        playButton = findViewById(R.id.iv_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        // Dragging pauses playback, and releasing seeks to progress percent of audioDuration: 25
        // on a 120000 ms clip seeks to 30000 ms, then playback resumes with the tick restarted.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer!=null&&mediaPlayer.isPlaying()){
                    mediaPlayer.pause();
                    playButton.setImageResource(R.drawable.ic_play);
                }
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                handler.sendEmptyMessageDelayed(1,1000);

                mediaPlayer.seekTo((int) (seekBar.getProgress()*0.01*audioDuration));
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.ic_pause);
            }
        });
        // Runs on the main thread, so UI work for requestSpeech, which posts from a worker thread,
        // happens here.
        handler= new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (msg.what==1){
                    if (mediaPlayer.isPlaying()){
                        currentTimeText.setText(TimeFormatter.format(mediaPlayer.getCurrentPosition()/1000));
                        handler.sendEmptyMessageDelayed(1,1000);
                        // Progress is a percentage of the duration, for example 30000 ms of 120000
                        // ms gives 25; the tick reschedules itself only while the player is
                        // playing.
                        seekBar.setProgress(100*mediaPlayer.getCurrentPosition()/mediaPlayer.getDuration());
                    }

                }else if (msg.what==2){
                    AiVoiceItemResponse aiVoiceItemResponse=(AiVoiceItemResponse)msg.obj;
                    progressDialog.dismiss();
                    Intent intent=new Intent(NewAIVoiceActivity.this,AIVoiceResultActivity.class);
                    // The item is passed as the extra "result_data", and this screen finishes so
                    // going back does not return to the finished form.
                    intent.putExtra("result_data",aiVoiceItemResponse);
                    startActivity(intent);
                    finish();
                }else if (msg.what==4||msg.what==3){
                    // move on to the next key config and retry, or give up when none is left
                    boolean toGo=false;
                    if (VoiceApplication.getInstance().keys!=null){
                        // Moves to the key after the current one. If currentKey is not in the
                        // list, indexOf gives -1 and the first key is used; with three keys and
                        // the current one at index 2 the next index is 3, so nothing is left and
                        // the error dialog appears.
                        int index=VoiceApplication.getInstance().keys.indexOf(VoiceApplication.getInstance().currentKey);
                        index=index+1;
                        if (VoiceApplication.getInstance().keys.size()>index) {
                            toGo=true;
                            VoiceApplication.getInstance().currentKey=VoiceApplication.getInstance().keys.get(index);
                        }
                    }
                    // The dialog is closed before the retry because cloneVoice opens a new one.
                    progressDialog.dismiss();
                    if (toGo){
                        cloneVoice(textInput.getText().toString().trim());
                    }else{
                        showErrorDialog();
                    }
                }
            }
        };
        // Started on each creation, so the device list is fetched again every time this screen
        // opens.
        downloadDnList();
        coinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(NewAIVoiceActivity.this,SubCharActivity.class);
                startActivity(intent);
            }
        });
        // Banner ad built in code and added to the ad container with the unit id from AdConfig.
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(getBannerAdUnitId());
        FrameLayout frameLayout = findViewById(R.id.ad_container);
        frameLayout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        upgradeText = findViewById(R.id.tv_upgrade);
        updateLimitUi();
        // The purchase dialog reapplies the premium limits after a purchase; its billing
        // connection is released in onDestroy.
        coinDialog = new GameBuyDialog(this);
        coinDialog.setDismissListener(new GameBuyDialog.PurchaseListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onPurchased() {
                updateLimitUi();
            }
        });
        coinDialog.connectBilling(this);
        upgradeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coinDialog.show();
            }
        });
    }
    /**
     * Releases the player and billing connection and drops pending ticks, so no queued message 1
     * runs after the screen is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        coinDialog.release();
        handler.removeMessages(1);
    }
    /**
     * Only request code 2, the file permission request, is handled, and the chooser opens only
     * when the first listed permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fileChooser.show();
            }
        }
    }
    public String getBannerAdUnitId() {
        return AdConfig.bannerAdUnitId;
    }

    public String getRewardAdUnitId() {
        return AdConfig.rewardedAdUnitId;
    }
    /**
     * Shows a blocking dialog while a rewarded ad loads; on success the ad is stored in
     * VoiceApplication and shown at once, on failure the stored ad is cleared and a toast is
     * shown.
     */
    public void loadRewardedAd() {
        waitDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading_ad), true);
        waitDialog.setCancelable(false);
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(
            this,
            getRewardAdUnitId(),
            adRequest,
            new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                    VoiceApplication.getInstance().rewardedAd = rewardedAd;
                    waitDialog.dismiss();
                    showRewardedAd();
                    Log.d("TAG", "Ad was loaded.");
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    Log.d("TAG", loadAdError.toString());
                    VoiceApplication.getInstance().rewardedAd = null;
                    waitDialog.dismiss();
                    Toast.makeText(NewAIVoiceActivity.this,R.string.ad_load_failed,Toast.LENGTH_SHORT).show();
                }
            });
    }
    /**
     * Expects VoiceApplication.rewardedAd to be set, as showRewardedAdOrLoad and loadRewardedAd
     * ensure; once the ad is dismissed or fails to show, the stored ad is cleared and the
     * application preloads another.
     */
    public void showRewardedAd() {
        VoiceApplication.getInstance().rewardedAd.setFullScreenContentCallback(
            new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    // Called when a click is recorded for an ad.
                    Log.d("TAG", "Ad was clicked.");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    Log.d("TAG", "Ad dismissed fullscreen content.");
                    VoiceApplication.getInstance().rewardedAd = null;
                    VoiceApplication.getInstance().loadRewardedAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    Log.e("TAG", "Ad failed to show fullscreen content.");
                    VoiceApplication.getInstance().rewardedAd = null;
                    VoiceApplication.getInstance().loadRewardedAd();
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
        Activity activityContext = this;
        VoiceApplication.getInstance().rewardedAd.show(
            activityContext,
            new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // Handle the reward.
                    Log.d("TAG", "The user earned the reward.");
                    // Reward size: with config present, premium users get adCount times two and
                    // others adCount, for example 40 or 20 when adCount is 20; without config the
                    // reward is 30 characters.
                    if (VoiceApplication.getInstance().config!=null){
                        if(VoiceApplication.getInstance().isReady){
                            VoiceApplication.getInstance().unusedCountN=VoiceApplication.getInstance().unusedCountN+VoiceApplication.getInstance().config.adCount*2;
                        }else{
                            VoiceApplication.getInstance().unusedCountN=VoiceApplication.getInstance().unusedCountN+VoiceApplication.getInstance().config.adCount;
                        }
                    }else{
                        VoiceApplication.getInstance().unusedCountN=VoiceApplication.getInstance().unusedCountN+30;
                    }
                    // Saving right after crediting updates the coin label and stores the new
                    // balance, so the reward survives if the app is killed before onStop.
                    saveCanTime();
                    int rewardAmount = rewardItem.getAmount();
                    String rewardType = rewardItem.getType();
                    VoiceApplication.getInstance().loadRewardedAd();
                }
            });
    }
    public ProgressDialog waitDialog;

    /**
     * Called by the reward dialog: uses a preloaded ad when there is one, otherwise loads one and
     * shows it once it arrives.
     */
    @Override
    public void showRewardedAdOrLoad() {
        if (VoiceApplication.getInstance().rewardedAd != null) {
            showRewardedAd();
        } else {
            loadRewardedAd();
        }
    }

    /**
     * Refreshes the coin label on the UI thread, since ad callbacks may call this, and stores
     * unusedCountN under "can_time"; a failure to store is only logged.
     */
    @Override
    public void saveCanTime() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                coinText.setText(String.format(getResources().getString(R.string.coins_format), VoiceApplication.getInstance().unusedCountN));
            }
        });
        try {
            PreferenceStore.putInt(NewAIVoiceActivity.this, "can_time",VoiceApplication.getInstance().unusedCountN);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * The balance may change on other screens, such as SubCharActivity, so it is shown and stored
     * again each time this screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        saveCanTime();
    }

    /**
     * Only successful results for request code 666 are handled; the content URI is turned into a
     * file path, then either extracted from a video or loaded directly as audio.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 666) {
                final String path = FileUtils.getPath(this,data.getData());
                if (!audioMode) {
                    extractAudio(path);
                } else {
                    playAudio(path);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes the character balance and the voice count to preferences each time the screen stops,
     * so both are kept across restarts.
     */
    @Override
    public void onStop() {
        super.onStop();
        PreferenceStore.putInt(NewAIVoiceActivity.this, "can_time",VoiceApplication.getInstance().unusedCountN);
        PreferenceStore.putInt(NewAIVoiceActivity.this, "voice_count_new",VoiceApplication.getInstance().voiceCount);
    }
}
