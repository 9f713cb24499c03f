/*
 * A screen that turns typed text into speech through a remote text-to-speech service and plays
 * short voice previews. On first view creation it downloads a list of API keys into the cache and
 * checks them one at a time on worker threads until one has enough characters left. An accepted
 * key is used to fetch the voice list, which fills the adapter. The send button checks the text,
 * the user's remaining character count and the chosen voice, then generates audio on a worker
 * thread, saves it to a temp file and charges the count. Worker threads never touch views: each
 * result or failure is posted as a numbered message to the main-thread handler, so that handler
 * must exist before any background work starts.
 */
package unnamed;


import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.galravia.voice.AIVoiceGet;
import com.galravia.voice.AIVoiceResultActivity;
import com.galravia.voice.AIVoiceSetGet;
import com.galravia.voice.AiVoiceDataResponse;
import com.galravia.voice.AiVoiceIUserDataResponse;
import com.galravia.voice.AiVoiceIUserInfoResponse;
import com.galravia.voice.AiVoiceItemResponse;
import com.galravia.voice.R;
import com.galravia.voice.VoiceApplication;
import com.galravia.voice.VoiceMainActivity;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSource;

/**
 * Worker threads write voices, apiKey and keyIndex and then report only through handler, whose
 * messages are handled on the main thread.
 */
public class TextToSpeechFragment extends Fragment {

    /**
     * Filled by fetchVoices with only the "premade" voices, sorted by name; adapter positions
     * index straight into this list on send and on play.
     */
    public List<AiVoiceItemResponse> voices = new ArrayList<>();
    /**
     * Position of the row whose preview was last started, -1 before any; lets a click on another
     * row reset the old row's icon.
     */
    public int playingIndex = -1;
    public Gson gson = new Gson();
    public RecyclerView voiceList;
    public VoiceListAdapter2 voiceAdapter;
    public MediaPlayer player;
    public Handler handler;
    public AppCompatTextView sendButton;
    public AppCompatEditText inputEdit;
    public AppCompatTextView countText;
    public AppCompatTextView maxCountText;
    /**
     * Pixels taken off a value label's left margin so the label sits over the thumb rather than to
     * the right of it.
     */
    public int thumbMarginOffset;
    /**
     * Measured after layout by each seek bar's post, so both labels use whichever bar was measured
     * last.
     */
    public int seekBarWidth;
    public ProgressDialog loadingDialog;
    public ProgressDialog generatingDialog;
    /**
     * Both onProgress and onTaskEnd may start the key check; this flag keeps it to one start.
     */
    public boolean keyCheckStarted;
    public AppCompatSeekBar stabilitySeekBar;
    public AppCompatSeekBar similaritySeekBar;
    /**
     * Used by generateSpeech and fetchVoices; checkApiKey uses its own literal 120-second
     * timeouts.
     */
    public static int readTimeoutSeconds = 120;
    public static int writeTimeoutSeconds = 120;
    public static int connectTimeoutSeconds = 120;
    public AppCompatTextView quotaText;
    /**
     * Position in the application's key list of the key being checked; raised past each key that
     * is close to its limit.
     */
    public int keyIndex;
    /**
     * Empty until checkApiKey accepts a key; generation and the voice fetch send whatever value it
     * holds.
     */
    public String apiKey;
    /**
     * Kept across onCreateView calls so the view, its listeners and the key loading are built only
     * once.
     */
    public View rootView;

    public TextToSpeechFragment() {
        keyIndex = 0;
        apiKey = "";
        keyCheckStarted = false;
        thumbMarginOffset = DensityUtil.dpToPx(20.0f);
    }

    /**
     * Runs on a worker thread started by startSpeechGeneration and ends by posting one message: 2
     * with the saved item, 3 when the voice is unknown, 4 for a rejected key, exhausted quota, any
     * other error status or an IOException.
     */
    private void generateSpeech(final String apiKey, final String text, final String voiceId, final String voiceName) {
        // The interceptor adds the key header to every request, so the key is bound per call
        // rather than stored in the client.
        final OkHttpClient client = new OkHttpClient.Builder().readTimeout(TextToSpeechFragment.readTimeoutSeconds, TimeUnit.SECONDS).writeTimeout(TextToSpeechFragment.writeTimeoutSeconds, TimeUnit.SECONDS).connectTimeout(TextToSpeechFragment.connectTimeoutSeconds, TimeUnit.SECONDS).addInterceptor(chain -> {
            return chain.proceed(chain.request().newBuilder().addHeader("accept", "audio/mpeg").addHeader("xi-api-key", apiKey).build());
        }).build();
        final AIVoiceGet aiVoiceGet = new AIVoiceGet();
        aiVoiceGet.text = text;
        aiVoiceGet.model_id = "eleven_multilingual_v2";
        final AIVoiceSetGet voice_settings = new AIVoiceSetGet();
        // Seek bar progress is scaled to a fraction, e.g. progress 75 becomes 0.75.
        voice_settings.similarity_boost = this.similaritySeekBar.getProgress() * 0.01;
        voice_settings.stability = this.stabilitySeekBar.getProgress() * 0.01;
        aiVoiceGet.voice_settings = voice_settings;
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(aiVoiceGet));
        Request request = new Request.Builder().url("https://api.elevenlabs.io/v1/text-to-speech/" + voiceId).post(requestBody).build();
        try {
            final Response response = client.newCall(request).execute();
            final BufferedSource source = response.body().source();
            // Buffers the whole body first, so readByteArray returns every byte rather than only
            // what has arrived.
            source.request(Long.MAX_VALUE);
            final byte[] byteArray = source.buffer().readByteArray();
            // Closing after the bytes are copied still leaves the status code readable for the
            // isSuccessful check below.
            response.close();
            // Errors come back as JSON text instead of audio data
            final String responseText = this.bytesToString(byteArray);
            // The voice check comes first so a missing voice gets its own message even if other
            // error words appear.
            if (responseText.contains("voice_not_found")) {
                this.handler.sendEmptyMessage(3);
                return;
            }
            if (responseText.contains("invalid_api_key")) {
                this.handler.sendEmptyMessage(4);
                return;
            }
            if (responseText.contains("quota_exceeded")) {
                this.handler.sendEmptyMessage(4);
                return;
            }
            // Any other error status is no audio either: nothing is saved or charged
            if (!response.isSuccessful()) {
                this.handler.sendEmptyMessage(4);
                return;
            }
            // The audio goes to a temp file and its path becomes preview_url, so the result screen
            // plays it from disk.
            final File tempFile = File.createTempFile("badao", ".mp3");
            tempFile.deleteOnExit();
            final FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            fileOutputStream.write(byteArray);
            fileOutputStream.close();
            final AiVoiceItemResponse aiVoiceItemResponse = new AiVoiceItemResponse();
            aiVoiceItemResponse.preview_url = tempFile.getAbsolutePath();
            aiVoiceItemResponse.content = text;
            aiVoiceItemResponse.voice_id = voiceId;
            aiVoiceItemResponse.name = voiceName;
            aiVoiceItemResponse.time = System.currentTimeMillis();
            // b is true when there is no config or its synClose equals 1.
            boolean b;
            if (VoiceApplication.getInstance().config != null && VoiceApplication.getInstance().config.synClose != 1) {
                b = false;
            }
            else {
                b = true;
            }
            // Ready users with b false pay half: 101 characters from 1000 gives (int)(1000 - 50.5)
            // = 949; otherwise the full length is taken, giving 899.
            if (VoiceApplication.getInstance().isReady && !b) {
                VoiceApplication.getInstance().unusedCountN = (int) (VoiceApplication.getInstance().unusedCountN - text.length() * 0.5);
            }
            else {
                VoiceApplication.getInstance().unusedCountN -= text.length();
            }
            // The reduced count is written to the preference store under "can_time" before the
            // result is posted.
            PreferenceStore.putInt(VoiceApplication.getInstance(), "can_time", VoiceApplication.getInstance().unusedCountN);
            JsonCacheStore.INSTANCE.saveToVoiceIdDir(aiVoiceItemResponse, VoiceApplication.getInstance());
            final Message message = new Message();
            // Message 2 carries the saved item; the handler closes the dialog and opens the result
            // screen with it.
            message.what = 2;
            message.obj = aiVoiceItemResponse;
            this.handler.sendMessage(message);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // Network or file failures end the same way as a rejected key: the dialog closes and
            // the error dialog shows.
            this.handler.sendEmptyMessage(4);
        }
    }

    /**
     * Runs on a worker thread; either moves on to the next key, accepts this one and posts 5, or
     * posts 6, which closes the loading dialog with the voice list still as it was.
     */
    private void checkApiKey(final String key) {
        final OkHttpClient client = new OkHttpClient.Builder().readTimeout(120L, TimeUnit.SECONDS).writeTimeout(120L, TimeUnit.SECONDS).connectTimeout(120L, TimeUnit.SECONDS).addInterceptor(chain -> {
            return chain.proceed(chain.request().newBuilder().addHeader("xi-api-key", key).build());
        }).build();
        final Request request = new Request.Builder().url("https://api.elevenlabs.io/v1/user").get().build();
        String responseText = null;
        try {
            final BufferedSource source = client.newCall(request).execute().body().source();
            source.request(Long.MAX_VALUE);
            responseText = this.bytesToString(source.buffer().readByteArray());
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.handler.sendEmptyMessage(6);
            return;
        }
        try {
            // A body that isn't valid JSON, or that lacks a subscription, throws here and is
            // caught below as message 6.
            final AiVoiceIUserInfoResponse subscription = this.gson.fromJson(responseText, AiVoiceIUserDataResponse.class).subscription;
            // Move on to the next key when this one is close to its character limit
            if (subscription.character_count > subscription.character_limit - 1000L) {
                try {
                    // The index is raised before checkNextKey reads it, and checkNextKey starts a
                    // fresh thread, so this one simply ends.
                    ++this.keyIndex;
                    this.checkNextKey();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                this.apiKey = key;
                // Message 5 makes the handler fetch voices with the key just stored.
                this.handler.sendEmptyMessage(5);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.handler.sendEmptyMessage(6);
        }
    }

    /**
     * Runs on a worker thread after message 5; success and failure both post 6 so the loading
     * dialog always closes.
     */
    private void fetchVoices(final String key) {
        final OkHttpClient client = new OkHttpClient.Builder().readTimeout(TextToSpeechFragment.readTimeoutSeconds, TimeUnit.SECONDS).writeTimeout(TextToSpeechFragment.writeTimeoutSeconds, TimeUnit.SECONDS).connectTimeout(TextToSpeechFragment.connectTimeoutSeconds, TimeUnit.SECONDS).addInterceptor(chain -> {
            return chain.proceed(chain.request().newBuilder().addHeader("accept", "audio/mpeg").addHeader("xi-api-key", key).build());
        }).build();
        final Request request = new Request.Builder().url("https://api.elevenlabs.io/v1/voices").get().build();
        String responseText = null;
        try {
            final BufferedSource source = client.newCall(request).execute().body().source();
            source.request(Long.MAX_VALUE);
            responseText = this.bytesToString(source.buffer().readByteArray());
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.handler.sendEmptyMessage(6);
            return;
        }
        try {
            final AiVoiceDataResponse aiVoiceDataResponse = this.gson.fromJson(responseText, AiVoiceDataResponse.class);
            // The list is replaced rather than appended to, so a second fetch leaves no
            // duplicates.
            this.voices.clear();
            for (int i = 0; i < aiVoiceDataResponse.voices.size(); ++i) {
                final AiVoiceItemResponse aiVoiceItemResponse = aiVoiceDataResponse.voices.get(i);
                // A voice with no category throws here, which ends the loop and still posts 6 with
                // the voices added so far.
                if (aiVoiceItemResponse.category.equals("premade")) {
                    this.voices.add(aiVoiceItemResponse);
                }
            }
            Collections.sort(this.voices, new Comparator<AiVoiceItemResponse>() {
                @Override
                public int compare(final AiVoiceItemResponse aiVoiceItemResponse, final AiVoiceItemResponse aiVoiceItemResponse2) {
                    // String.compareTo is case-sensitive, so names starting with capitals sort
                    // before lowercase ones.
                    return aiVoiceItemResponse.name.compareTo(aiVoiceItemResponse2.name);
                }
            });
            this.handler.sendEmptyMessage(6);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.handler.sendEmptyMessage(6);
        }
    }

    /**
     * Called by the download callbacks and by checkApiKey; once the index passes the end, as with
     * an empty list, it posts 6 and apiKey keeps its old value.
     */
    public final void checkNextKey() {
        if (VoiceApplication.getInstance().keys.size() > this.keyIndex) {
            this.checkApiKeyInBackground(VoiceApplication.getInstance().keys.get(this.keyIndex).keyList);
        }
        else {
            this.handler.sendEmptyMessage(6);
        }
    }

    /**
     * Network calls block, so each check gets its own thread; Android rejects network I/O on the
     * main thread.
     */
    public final void checkApiKeyInBackground(final String key) {
        new Thread(() -> {
            this.checkApiKey(key);
        }).start();
    }

    public final void fetchVoicesInBackground(final String key) {
        new Thread(() -> {
            this.fetchVoices(key);
        }).start();
    }

    /**
     * Stops only if playing, then releases and clears the field so later null checks see no
     * player.
     */
    public final void releasePlayer() {
        if (this.player != null) {
            if (this.player.isPlaying()) {
                this.player.stop();
            }
            this.player.release();
            this.player = null;
        }
    }

    /**
     * Each call discards the old player and builds a new one, so a preview always starts from the
     * beginning; playback begins in onPrepared once async preparation ends.
     */
    public final void playPreview(final String dataSource) {
        if (this.player != null && this.player.isPlaying()) {
            this.player.pause();
        }
        this.releasePlayer();
        this.player = new MediaPlayer();
        try {
            this.player.setDataSource(dataSource);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // On a bad source the fresh, unprepared player stays in the field and nothing plays.
            return;
        }
        this.player.prepareAsync();
        this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                player.start();
            }
        });
    }

    /**
     * Decodes with the platform default charset, which is UTF-8 on Android; used only to read text
     * out of response bodies.
     */
    public final String bytesToString(final byte[] array) {
        final byte[] array2 = new byte[array.length];
        System.arraycopy(array, 0, array2, 0, array.length);
        return new String(array2);
    }

    /**
     * Wires the similarity bar so the value label follows the thumb.
     */
    public final void setupSimilarityBar(final View view) {
        this.similaritySeekBar = view.findViewById(R.id.similarity_seek_bar);
        final AppCompatTextView appCompatTextView = view.findViewById(R.id.similarity_offset);
        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)appCompatTextView.getLayoutParams();
        // Posting delays the read until after layout, when getWidth is no longer zero.
        this.similaritySeekBar.post(new Runnable() {
            @Override
            public void run() {
                TextToSpeechFragment.this.seekBarWidth = TextToSpeechFragment.this.similaritySeekBar.getWidth();
                TextToSpeechFragment.this.similaritySeekBar.setProgress(100);
                appCompatTextView.setText("100");
                // At progress 100 the label sits at the bar's end, e.g. width 800 with offset 60
                // gives a margin of 740.
                layoutParams.leftMargin = (int)(1.0f * TextToSpeechFragment.this.seekBarWidth - TextToSpeechFragment.this.thumbMarginOffset);
                appCompatTextView.setLayoutParams(layoutParams);
            }
        });
        this.similaritySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                appCompatTextView.setText("" + progress);
                // The margin scales with progress, e.g. 50 on a bar 800 wide with offset 60 gives
                // 0.5 * 800 - 60 = 340.
                layoutParams.leftMargin = (int)(progress * 1.0f / 100.0f * TextToSpeechFragment.this.seekBarWidth - TextToSpeechFragment.this.thumbMarginOffset);
                appCompatTextView.setLayoutParams(layoutParams);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
    }

    /**
     * Same wiring as the similarity bar, but the stability bar starts at 75.
     */
    public final void setupStabilityBar(final View view) {
        this.stabilitySeekBar = view.findViewById(R.id.stability_seek_bar);
        final AppCompatTextView appCompatTextView = view.findViewById(R.id.offset);
        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)appCompatTextView.getLayoutParams();
        this.stabilitySeekBar.post(new Runnable() {
            @Override
            public void run() {
                TextToSpeechFragment.this.seekBarWidth = TextToSpeechFragment.this.stabilitySeekBar.getWidth();
                TextToSpeechFragment.this.stabilitySeekBar.setProgress(75);
                appCompatTextView.setText("75");
                // For width 800 and offset 60 the starting margin is 0.75 * 800 - 60 = 540.
                layoutParams.leftMargin = (int)(0.75f * TextToSpeechFragment.this.seekBarWidth - TextToSpeechFragment.this.thumbMarginOffset);
                appCompatTextView.setLayoutParams(layoutParams);
            }
        });
        this.stabilitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                appCompatTextView.setText("" + progress);
                layoutParams.leftMargin = (int)(progress * 1.0f / 100.0f * TextToSpeechFragment.this.seekBarWidth - TextToSpeechFragment.this.thumbMarginOffset);
                appCompatTextView.setLayoutParams(layoutParams);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
    }

    /**
     * The same key error message is shown for an unknown voice and for every other generation
     * failure.
     */
    public final void showErrorDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.requireContext());
        alertDialog.setMessage(this.getResources().getString(R.string.key_error));
        alertDialog.setPositiveButton(this.getResources().getString(R.string.activity_detail_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Reads the count from the application object, so it reflects charges made anywhere in the
     * app.
     */
    public void updateQuotaText() {
        this.quotaText.setText(String.format(this.getResources().getString(R.string.the_quantum_available), new Object[] { VoiceApplication.getInstance().unusedCountN }));
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        View rootView;
        if (this.rootView != null) {
            final ViewGroup parent = (ViewGroup)this.rootView.getParent();
            if (parent != null) {
                parent.removeView(this.rootView);
            }
            rootView = this.rootView;
        } else {
            if (this.rootView == null) {
                this.rootView = layoutInflater.inflate(R.layout.text_to_speech_view_pager, viewGroup, false);
            }
            // The container is stretched to the full screen height.
            this.rootView.findViewById(R.id.text_to_speech_container).getLayoutParams().height = ScreenUtil.getScreenHeight(this.requireContext());
            this.countText = this.rootView.findViewById(R.id.key_length);
            this.maxCountText = this.rootView.findViewById(R.id.max_count_txt);
            this.quotaText = this.rootView.findViewById(R.id.text_quota_prompt);
            this.quotaText.setText(String.format(this.getResources().getString(R.string.the_quantum_available), new Object[] { VoiceApplication.getInstance().unusedCountN }));
            this.rootView.findViewById(R.id.failed_list_txt).setVisibility(View.GONE);
            // A player made here lets the first preview click pass the null check in the item
            // listener.
            this.player = new MediaPlayer();
            (this.sendButton = this.rootView.findViewById(R.id.send)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Checks run in order: empty text, then not-ready users with more characters
                    // than remain (120 with 100 left), then ready users only when over 300 and
                    // over what remains, then a chosen voice, then this device in dnItems.
                    if (inputEdit.getText().toString().trim().isEmpty()) {
                        Toast.makeText(TextToSpeechFragment.this.requireContext(), R.string.please_enter_text, Toast.LENGTH_SHORT).show();
                    }
                    else if (inputEdit.getText().toString().trim().length() > VoiceApplication.getInstance().unusedCountN && !VoiceApplication.getInstance().isReady) {
                        ((VoiceMainActivity)TextToSpeechFragment.this.getActivity()).showUpgradeDialog();
                    }
                    else if (VoiceApplication.getInstance().isReady && inputEdit.getText().toString().trim().length() > 300 && inputEdit.getText().toString().trim().length() > VoiceApplication.getInstance().unusedCountN) {
                        ((VoiceMainActivity)TextToSpeechFragment.this.getActivity()).showUpgradeDialog();
                    }
                    else if (voiceAdapter.getSelectedIndex() == -1) {
                        Toast.makeText(TextToSpeechFragment.this.requireContext(), R.string.please_select_a_voice, Toast.LENGTH_SHORT).show();
                    }
                    else if (VoiceApplication.getInstance().dnItems != null) {
                        // A device whose id matches any dnItems name is refused; otherwise it
                        // falls through to generation like the branch with no list.
                        for (int i = 0; i < VoiceApplication.getInstance().dnItems.size(); ++i) {
                            if (VoiceApplication.getInstance().dnItems.get(i).name.equals(TextToSpeechFragment.getAndroidId())) {
                                Toast.makeText(TextToSpeechFragment.this.requireContext(), R.string.more_than_three_devices, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        final AiVoiceItemResponse aiVoiceItemResponse = voices.get(voiceAdapter.getCurrentIndex());
                        // The trimmed text is what is sent and what is charged against the count.
                        startSpeechGeneration(apiKey, aiVoiceItemResponse.voice_id, aiVoiceItemResponse.name, inputEdit.getText().toString().trim());
                    }
                    else {
                        final AiVoiceItemResponse aiVoiceItemResponse2 = voices.get(voiceAdapter.getCurrentIndex());
                        startSpeechGeneration(apiKey, aiVoiceItemResponse2.voice_id, aiVoiceItemResponse2.name, inputEdit.getText().toString().trim());
                    }
                }
            });
            // The send listener reads inputEdit only when clicked, so assigning it after the
            // listener is attached is fine.
            this.inputEdit = this.rootView.findViewById(R.id.text_to_speech_edit);
            this.rootView.findViewById(R.id.voice_clone_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ((VoiceMainActivity)TextToSpeechFragment.this.getActivity()).openVoiceClone();
                }
            });
            // Same test as in generateSpeech: the clone button is hidden when config is missing or
            // synClose is 1.
            boolean b;
            if (VoiceApplication.getInstance().config != null && VoiceApplication.getInstance().config.synClose != 1) {
                b = false;
            }
            else {
                b = true;
            }
            if (b) {
                this.rootView.findViewById(R.id.voice_clone_btn).setVisibility(View.INVISIBLE);
            }
            // Input stops at 5000 characters; the counter shows the trimmed length, so leading and
            // trailing spaces don't count.
            this.inputEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5000) });
            this.maxCountText.setText(" / " + 5000);
            this.inputEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                    countText.setText("" + inputEdit.getText().toString().trim().length());
                }

                @Override
                public void afterTextChanged(final Editable editable) {
                }
            });
            this.voiceList = this.rootView.findViewById(R.id.text_rv);
            this.voiceAdapter = new VoiceListAdapter2(this.requireContext());
            this.voiceList.setLayoutManager(new LinearLayoutManager(this.requireContext()));
            this.voiceList.setAdapter(this.voiceAdapter);
            // The selector click marks the row as chosen; the play click toggles that row's
            // preview.
            this.voiceAdapter.setOnItemClickListener(new VoiceListAdapter2.VoiceItemClickListener() {
                @Override
                public void onItemClick(final View view, final int position) {
                    switch (view.getId()) {
                        case R.id.voice_selector: {
                            voiceAdapter.setSelectedIndex(position);
                            voiceAdapter.refresh();
                            break;
                        }
                        case R.id.voice_play: {
                            // The player is null only after releasePlayer, as in onDestroy.
                            if (TextToSpeechFragment.this.player == null) {
                                return;
                            }
                            // Looks up the row's view through the layout manager, which only finds
                            // rows currently laid out.
                            final AppCompatImageView appCompatImageView = TextToSpeechFragment.this.voiceList.getLayoutManager().findViewByPosition(position).findViewById(R.id.voice_play);
                            // A second click on the playing row pauses it; on a paused row it
                            // restarts the preview from the beginning through playPreview.
                            if (TextToSpeechFragment.this.playingIndex == position) {
                                if (TextToSpeechFragment.this.player.isPlaying()) {
                                    TextToSpeechFragment.this.player.pause();
                                    appCompatImageView.setImageResource(R.mipmap.img_play);
                                }
                                else {
                                    TextToSpeechFragment.this.playPreview(TextToSpeechFragment.this.voices.get(position).preview_url);
                                    TextToSpeechFragment.this.playingIndex = position;
                                    appCompatImageView.setImageResource(R.mipmap.img_stop);
                                }
                                break;
                            }
                            // Switching rows first puts the play icon back on the row that was
                            // playing.
                            if (TextToSpeechFragment.this.playingIndex != -1) {
                                ((AppCompatImageView)TextToSpeechFragment.this.voiceList.getLayoutManager().findViewByPosition(TextToSpeechFragment.this.playingIndex).findViewById(R.id.voice_play)).setImageResource(R.mipmap.img_play);
                            }
                            TextToSpeechFragment.this.playPreview(TextToSpeechFragment.this.voices.get(position).preview_url);
                            TextToSpeechFragment.this.playingIndex = position;
                            appCompatImageView.setImageResource(R.mipmap.img_stop);
                            break;
                        }
                    }
                }
            });
            // Background threads post here, and this runs on the main thread: 2 opens the result,
            // 3 and 4 show the error dialog, 5 fetches voices, and 6 closes the loading dialog and
            // hands voices to the adapter.
            this.handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(final Message message) {
                    super.handleMessage(message);
                    // Messages that arrive after the fragment is detached are dropped, since
                    // requireContext would throw.
                    if (!isAdded()) {
                        return;
                    }
                    if (message.what == 2) {
                        final AiVoiceItemResponse result = (AiVoiceItemResponse)message.obj;
                        generatingDialog.dismiss();
                        updateQuotaText();
                        final Intent intent = new Intent(requireContext(), AIVoiceResultActivity.class);
                        intent.putExtra("result_data", result);
                        intent.putExtra("type", 1);
                        startActivity(intent);
                    }
                    else if (message.what == 3) {
                        generatingDialog.dismiss();
                        showErrorDialog();
                    }
                    else if (message.what == 4) {
                        generatingDialog.dismiss();
                        showErrorDialog();
                    }
                    else if (message.what == 5) {
                        fetchVoicesInBackground(apiKey);
                    }
                    else if (message.what == 6) {
                        try {
                            // Wrapped so a failed dismiss still lets the list reach the adapter.
                            loadingDialog.dismiss();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        voiceAdapter.setItems(voices);
                    }
                }
            };
            // Runs after the handler exists, because its callbacks and the key checks it starts
            // post messages to it.
            this.loadKeyList();
            this.setupStabilityBar(this.rootView);
            this.setupSimilarityBar(this.rootView);
            this.quotaText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ((VoiceMainActivity)TextToSpeechFragment.this.getActivity()).showUpgradeDialog();
                }
            });
            // A banner ad is added to the ad container and loaded once, when the view is first
            // built.
            final AdView adView = new AdView(this.requireActivity());
            adView.setAdSize(AdSize.BANNER);

            adView.setAdUnitId(getAdUnitId());
            final FrameLayout frameLayout = this.rootView.findViewById(R.id.adContainer);
            frameLayout.addView(adView);
            final AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            rootView = this.rootView;
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the media player once the fragment itself is destroyed, not when its view goes
        // away.
        this.releasePlayer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The count can drop while another screen is open, so it is reread on every return.
        this.updateQuotaText();
    }

    /**
     * The dialog can't be cancelled; only the handler's messages 2, 3 or 4 close it.
     */
    public final void startSpeechGeneration(final String key, final String voiceId, final String voiceName, final String text) {
        (this.generatingDialog = ProgressDialog.show(this.requireContext(), "", this.getResources().getString(R.string.generating), true)).setCancelable(false);
        new Thread(() -> {
            this.generateSpeech(key, text, voiceId, voiceName);
        }).start();
    }

    /**
     * Downloads the key list into the cache and then starts the key check; the loading dialog
     * stays up until message 6.
     */
    public final void loadKeyList() {
        (this.loadingDialog = ProgressDialog.show(this.requireContext(), "", this.getResources().getString(R.string.checking), true)).setCancelable(false);
        // A timestamp file name gives each load a fresh file instead of resuming an old one.
        final String fileName = System.currentTimeMillis() + ".cg";
        final File cacheDir = this.requireContext().getCacheDir();
        final DownloadManager downloadManager = new DownloadManager();
        final String keyListPath = cacheDir.getAbsolutePath() + "/" + fileName;
        // Callbacks are not moved to the UI thread, so they run on the download's own thread.
        final DownloadTask task = new DownloadTask.Builder("https://keystore.example/preKeyList.cg", cacheDir).setFilename(fileName).setConnectionCount(1).setMinIntervalMillisCallbackProcess(1000).setAutoCallbackToUIThread(false).build();
        downloadManager.enqueue(task, new DownloadListener() {
            @Override
            public void onTaskStart(final DownloadTask downloadTask) {
            }

            @Override
            public void onProgress(final DownloadTask downloadTask, final long currentOffset, final long totalLength) {
                // A finished transfer is read here so the check can start before the task formally
                // ends.
                if (currentOffset >= totalLength) {
                    try {
                        VoiceApplication.getInstance().keys = JsonCacheStore.INSTANCE.readKeyList(keyListPath);
                        // The file may not be written out yet; onTaskEnd reads it again
                        if (VoiceApplication.getInstance().keys.isEmpty()) {
                            return;
                        }
                        if (!keyCheckStarted) {
                            checkNextKey();
                            // The flag is set after checkNextKey so a later callback skips a
                            // second start.
                            keyCheckStarted = true;
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onCompleted(final DownloadTask downloadTask) {
            }

            @Override
            public void onError(final DownloadTask downloadTask, final Exception ex) {
            }

            @Override
            public void onTaskEnd(final DownloadTask downloadTask) {
                try {
                    // If the list is empty here, checkNextKey finds no entry and posts 6, closing
                    // the loading dialog.
                    VoiceApplication.getInstance().keys = JsonCacheStore.INSTANCE.readKeyList(keyListPath);
                    if (!keyCheckStarted) {
                        checkNextKey();
                        keyCheckStarted = true;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    // A failed read still closes the loading dialog through message 6.
                    handler.sendEmptyMessage(6);
                }
            }

            @Override
            public void onConnected(final DownloadTask downloadTask, final int blockCount, final long currentOffset, final long totalLength) {
            }

            @Override
            public void onCanceled(final DownloadTask downloadTask) {
            }

            @Override
            public void onResumeFailed(final DownloadTask downloadTask, final ResumeFailedCause resumeFailedCause) {
            }
        });
        // The task is started by id after it is queued with its listener.
        downloadManager.start(task.getId());
    }

    public String getAdUnitId() {
        return AdConfig.bannerAdUnitId;
    }

    public static String getAndroidId() {
        // The result is compared with dnItems names on send; null and the value below both become
        // empty.
        final String androidId = Settings.Secure.getString(VoiceApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Id shared by many devices, treated as missing
        if ("9774d56d682e549c".equals(androidId)) {
            return "";
        }
        return (androidId == null) ? "" : androidId;
    }
}
