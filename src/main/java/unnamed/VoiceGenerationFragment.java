/*
 * Lets the user type up to 5000 characters, pick a voice, set stability and similarity sliders,
 * and turn the text into speech audio. On first creation it downloads a people list file into the
 * cache. It then walks that list one entry at a time, fetching each entry's cloned and generated
 * voices on a background thread and appending them to the adapter. Generation also runs on a
 * worker thread and reports back through the main-thread handler: code 2 opens the result screen,
 * and codes 3 and 4 show an error dialog. The shared application object holds the remaining
 * character allowance, the people list and a block list that is checked before each request.
 */
package unnamed;


import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.galravia.voice.AiVoiceItemResponse;
import com.galravia.voice.AiVoicePeopleIDataResponse;
import com.galravia.voice.AiVoicePeopleItemResponse;
import com.galravia.voice.R;
import com.galravia.voice.VoiceApplication;
import com.galravia.voice.VoiceMainActivity;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

public class VoiceGenerationFragment extends Fragment {

    /**
     * Kept across view recreation so onCreateView can reattach the same tree instead of inflating
     * and wiring it again.
     */
    public View rootView;
    public AppCompatEditText textInput;
    public AppCompatTextView generateButton;
    public AppCompatTextView charCountText;
    public AppCompatTextView maxLengthText;
    public RecyclerView recyclerView;
    public VoicePeopleAdapter adapter;
    public AppCompatTextView remainingTimeText;
    /**
     * One entry per people-list account whose voices loaded. It grows with each message 6 and is
     * cleared only when the download first yields entries.
     */
    public List<AiVoicePeopleIDataResponse> peopleList = new ArrayList<>();
    public ProgressDialog progressDialog;
    /**
     * Read, write and connect timeouts in seconds, shared by both HTTP clients built below.
     */
    public static int readTimeoutSeconds = 120;
    public static int writeTimeoutSeconds = 120;
    public static int connectTimeoutSeconds = 120;
    public Gson gson = new Gson();
    public AppCompatSeekBar stabilitySeekBar;
    public AppCompatSeekBar similaritySeekBar;
    /**
     * Pixel width written by whichever slider's posted layout callback runs last; both sliders use
     * it to place their labels.
     */
    public int seekBarWidth;
    /**
     * Value from DensityUtil.dpToPx(20), subtracted from each slider label's left margin.
     */
    public int thumbOffset = DensityUtil.dpToPx(20.0F);
    /**
     * Set once the people list first produces entries, so onProgress and onCompleted do not both
     * start the fetch chain.
     */
    public boolean loaded = false;
    /**
     * Index into the application's people list of the entry fetched most recently; message 5
     * advances it.
     */
    public int peopleIndex = 0;
    /**
     * Main-looper handler that receives every result from worker threads; the message codes are
     * listed in handleMessage.
     */
    public Handler handler;

    /**
     * Reads the device's secure Android ID. Null and one fixed value both come back as the empty
     * string, so callers never get null.
     */
    public static String getAndroidId() {
        String id = Settings.Secure.getString(VoiceApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);

        if ("9774d56d682e549c".equals(id)) {
            return "";
        }
        if (id == null) {
            return "";
        }
        return id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a second call the cached view is detached from its old parent and returned as is.
        // None of the setup below runs again, so listeners are not re-added and the people list is
        // not downloaded twice.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_voice_generation, container, false);
        }

        View statusSpace = rootView.findViewById(R.id.status_space);
        android.view.ViewGroup.LayoutParams params = statusSpace.getLayoutParams();
        // Sizes the top spacer to the status bar height so content starts below it.
        params.height = ScreenUtil.getStatusBarHeight(requireContext());

        charCountText = rootView.findViewById(R.id.text_char_input);
        maxLengthText = rootView.findViewById(R.id.text_char_length);
        remainingTimeText = rootView.findViewById(R.id.tv_remaining_time);
        // Shows the remaining character allowance from the application object; onResume and
        // message 2 refresh it.
        String remainingText = String.format(getResources().getString(R.string.txt_time_s), VoiceApplication.getInstance().unusedCountN);
        remainingTimeText.setText(remainingText);

        // 初始化按钮
        generateButton = rootView.findViewById(R.id.btn_generate_voice);
        // Checks run in order: empty text, then allowance, then voice selection, then the device
        // block list. Example: with isReady true, 250 characters and an allowance of 100, the
        // second test is skipped because isReady is set, and the third fails because 250 is not
        // over 300, so generation proceeds. With isReady false, the same input opens the recharge
        // dialog.
        generateButton.setOnClickListener(v -> {
            String inputText = textInput.getText().toString().trim();
            if (inputText.isEmpty()) {
                Toast.makeText(requireContext(), R.string.toast_input_text, Toast.LENGTH_SHORT).show();
            } else if (textInput.getText().toString().trim().length() > VoiceApplication.getInstance().unusedCountN && !VoiceApplication.getInstance().isReady) {
                ((VoiceMainActivity) getActivity()).showRechargeDialog();
            } else if (VoiceApplication.getInstance().isReady && textInput.getText().toString().trim().length() > 300 && textInput.getText().toString().trim().length() > VoiceApplication.getInstance().unusedCountN) {
                ((VoiceMainActivity) getActivity()).showRechargeDialog();
            } else if (adapter.getSelectedPosition() == -1) {
                Toast.makeText(requireContext(), R.string.toast_select_voice, Toast.LENGTH_SHORT).show();
            } else {

                // Refuses to generate when any block-list name equals this device's ID.
                if (VoiceApplication.getInstance().dnItems != null) {
                    for (int i = 0; i < VoiceApplication.getInstance().dnItems.size(); i++) {
                        if (VoiceApplication.getInstance().dnItems.get(i).name.equals(getAndroidId())) {
                            Toast.makeText(requireContext(), R.string.txt_cannot_use, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                AiVoiceItemResponse voice = adapter.getSelectedVoice();
                // Passes the trimmed text, so the characters charged later exclude leading and
                // trailing spaces.
                showProgressAndGenerate(adapter.getSelectedApiKey(), voice.voice_id, voice.name, textInput.getText().toString().trim());
            }
        });

        // 初始化输入框
        textInput = rootView.findViewById(R.id.edit_textInput);
        // Hard cap of 5000 characters, enforced by the input filter and echoed in the length
        // label.
        int max = 5000;
        textInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        maxLengthText.setText(" / " + max);
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the trimmed text, so "  hi  " shows 2, matching what the button checks
                // and charges.
                charCountText.setText("" + textInput.getText().toString().trim().length());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        recyclerView = rootView.findViewById(R.id.recyclerview_voices);
        adapter = new VoicePeopleAdapter(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        // Codes: 2 is success with the saved record, 3 is voice not found, 4 is any other failure,
        // 5 advances to the next people entry, and 6 appends one entry's voices. Messages that
        // arrive after the fragment detaches are dropped by the isAdded check, which keeps
        // requireContext from throwing.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (!isAdded()) {
                    return;
                }
                if (msg.what == 2) {
                    AiVoiceItemResponse result = (AiVoiceItemResponse) msg.obj;
                    // Dismissed before leaving so the spinner does not outlive the request.
                    progressDialog.dismiss();
                    updateRemainingTime();

                    Intent intent = new Intent(requireContext(), AIVoiceResultActivity.class);
                    // The saved record travels to the result screen as an extra, together with
                    // type 1.
                    intent.putExtra("result_data", result);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                } else if (msg.what == 3) {
                    progressDialog.dismiss();
                    showErrorDialog();
                } else if (msg.what == 4) {
                    progressDialog.dismiss();
                    showErrorDialog();
                } else if (msg.what == 5) {
                    // Each code 5 fetches the next entry and schedules another 5 after 300ms. With
                    // 4 entries, fetches start at about 0, 300, 600 and 900ms, and the chain stops
                    // once the index reaches the list size.
                    peopleIndex += 1;
                    if (peopleIndex < VoiceApplication.getInstance().people.size()) {
                        fetchVoiceInfo(VoiceApplication.getInstance().people.get(peopleIndex));
                        handler.sendEmptyMessageDelayed(5, 300);
                    }
                } else if (msg.what == 6) {
                    // Entries are appended in the order their fetches finish, which may differ
                    // from the file order. The whole list is handed to the adapter each time.
                    peopleList.add((AiVoicePeopleIDataResponse) msg.obj);
                    adapter.setPeopleList(peopleList);
                }
            }
        };

        // Starts the people list download; the voice lists follow through the handler chain.
        downloadPeopleList();

        // 初始化稳定性滑块
        initStabilitySeekBar(rootView);
        initSimilaritySeekBar(rootView);

        // Tapping the allowance opens the recharge dialog.
        remainingTimeText.setOnClickListener(v -> {
            ((VoiceMainActivity) getActivity()).showRechargeDialog();
        });

        // Banner ad built in code and placed in the bottom container.
        AdView mAdView = new AdView(requireActivity());
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(getAdUnitId());
        FrameLayout bottomLayout = rootView.findViewById(R.id.bottom_ad_container);
        bottomLayout.addView(mAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        return rootView;
    }

    public final void downloadPeopleList() {
        // A timestamped name makes each call download into a fresh cache file rather than reuse an
        // earlier one.
        String fileName = System.currentTimeMillis() + ".cg";
        File parentFile = requireContext().getCacheDir();

        DownloadManager downloadManager = new DownloadManager();
        final String localFilePath = parentFile.getAbsolutePath() + "/" + fileName;
        DownloadTask.Builder builder = new DownloadTask.Builder("https://storage.example/newPeopleKeyList2.cg", parentFile);
        builder.setFilename(fileName);
        // Uses one connection and reports progress at most once a second. A task that already
        // completed is downloaded again instead of skipped.
        builder.setConnectionCount(1);
        builder.setMinIntervalMillisCallbackProcess(1000);
        builder.setPassIfAlreadyCompleted(false);
        DownloadTask task = builder.build();

        downloadManager.enqueue(task, new DownloadListener() {
            @Override
            public void onBlockProgress(DownloadTask task, int blockIndex, long currentOffset, long totalOffset) {

            }

            @Override
            public void onProgress(DownloadTask task, long currentOffset, long totalLength) {

                // Once all bytes are counted, the file is parsed here, possibly before onCompleted
                // fires.
                if (currentOffset >= totalLength) {
                    try {
                        VoiceApplication.getInstance().people = JsonCacheStore.INSTANCE.readPeopleItemList(localFilePath);
                        // The file may not be written out yet; onCompleted reads it again
                        if (VoiceApplication.getInstance().people.isEmpty()) {
                            return;
                        }

                        // Only the first callback that finds entries clears the visible list and
                        // starts the chain at peopleIndex. Later calls just refresh the
                        // application's people list.
                        if (!loaded) {
                            peopleList.clear();
                            if (peopleIndex < VoiceApplication.getInstance().people.size()) {
                                fetchVoiceInfo(VoiceApplication.getInstance().people.get(peopleIndex));
                                handler.sendEmptyMessageDelayed(5, 300);
                            }
                            loaded = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onResumeFailed(DownloadTask task, ResumeFailedCause cause) {

            }

            @Override
            public void onTaskStart(DownloadTask task) {

            }

            @Override
            public void onCompleted(DownloadTask task) {
                try {
                    VoiceApplication.getInstance().people = JsonCacheStore.INSTANCE.readPeopleItemList(localFilePath);

                    // Same start as in onProgress. If onProgress already started the chain, loaded
                    // is set and only the people list is re-read.
                    if (!loaded) {
                        peopleList.clear();
                        if (peopleIndex < VoiceApplication.getInstance().people.size()) {
                            fetchVoiceInfo(VoiceApplication.getInstance().people.get(peopleIndex));
                            handler.sendEmptyMessageDelayed(5, 300);
                        }
                        loaded = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(DownloadTask task, Exception realCause) {

            }

            @Override
            public void onCanceled(DownloadTask task) {

            }
        });

        // The task is enqueued with its listener first, then started by its ID.
        downloadManager.start(task.getId());
    }

    /**
     * Runs the blocking HTTP fetch on a new thread; its result comes back only through handler
     * message 6.
     */
    public final void fetchVoiceInfo(AiVoicePeopleItemResponse response) {
        new Thread(()->{
            loadVoiceList(response);
        }).start();
    }

    public final void initStabilitySeekBar(View view) {
        stabilitySeekBar = view.findViewById(R.id.stability_seekbar);
        AppCompatTextView textProgress = view.findViewById(R.id.stability_text_progress);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) textProgress.getLayoutParams();

        // Posting waits for layout so getWidth is nonzero. It then sets the default of 75 and
        // places the label at 75% of the width; for example, a 600px bar and a 60px offset give a
        // 390px margin.
        stabilitySeekBar.post(new Runnable() {
            @Override
            public void run() {
                seekBarWidth = stabilitySeekBar.getWidth();
                stabilitySeekBar.setProgress(75);
                textProgress.setText("75");
                layoutParams.leftMargin = (int) (seekBarWidth * 0.75f - thumbOffset);
                textProgress.setLayoutParams(layoutParams);
            }
        });

        stabilitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textProgress.setText("" + progress);
                // The label follows the thumb: progress 40 on a 500px bar with a 60px offset gives
                // 0.4 × 500 − 60 = 140px.
                layoutParams.leftMargin = (int) (progress * 1.0f / 100 * seekBarWidth - thumbOffset);
                textProgress.setLayoutParams(layoutParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public final void initSimilaritySeekBar(View view) {
        similaritySeekBar = view.findViewById(R.id.similarity_seekbar);
        AppCompatTextView textProgress = view.findViewById(R.id.similarity_text_progress);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) textProgress.getLayoutParams();

        // Same post-layout setup with a default of 100, placing the label at the full width minus
        // the offset.
        similaritySeekBar.post(new Runnable() {
            @Override
            public void run() {
                seekBarWidth = similaritySeekBar.getWidth();
                similaritySeekBar.setProgress(100);
                textProgress.setText("100");
                layoutParams.leftMargin = (int) (seekBarWidth * 1.0f - thumbOffset);
                textProgress.setLayoutParams(layoutParams);
            }
        });

        similaritySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textProgress.setText("" + progress);
                // Same placement formula as the stability slider.
                layoutParams.leftMargin = (int) (progress * 1.0f / 100 * seekBarWidth - thumbOffset);
                textProgress.setLayoutParams(layoutParams);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * One-button dialog used for both codes 3 and 4; the button only closes it.
     */
    public final void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setMessage(getResources().getString(R.string.txt_api_finished));
        builder.setPositiveButton(getResources().getString(R.string.txt_get_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Re-reads the allowance from the application object, which generateSpeech lowers after each
     * success.
     */
    public void updateRemainingTime() {
        String remainingText = String.format(getResources().getString(R.string.txt_time_s), VoiceApplication.getInstance().unusedCountN);
        remainingTimeText.setText(remainingText);
    }

    /**
     * Fetches one account's voice catalogue using that entry's key, keeping only voices whose
     * category is cloned or generated. A failed request or an unparsable reply is only logged.
     * That entry then never appears, while the message 5 chain keeps going.
     */
    private void loadVoiceList(AiVoicePeopleItemResponse itemResponse) {
        AiVoicePeopleIDataResponse iDataResponse = new AiVoicePeopleIDataResponse();
        iDataResponse.name = itemResponse.name;
        iDataResponse.key = itemResponse.key;

        // The interceptor adds the accept header and this entry's API key to every request this
        // client sends.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request originalRequest = chain.request();
                    Request.Builder builder = originalRequest.newBuilder()
                            .addHeader("accept", "audio/mpeg")
                            .addHeader("xi-api-key", itemResponse.key);
                    Request newRequest = builder.build();
                    return chain.proceed(newRequest);
                })
                .build();

        Request request = new Request.Builder()
                .url("https://api.elevenlabs.io/v1/voices")
                .get()
                .build();

        try {
            Response response = client.newCall(request).execute();

            BufferedSource source = response.body().source();
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            Buffer buffer = source.buffer();

            byte[] resultBytes = buffer.readByteArray();
            response.close();
            String result = bytesToString(resultBytes);

            try {
                AiVoiceDataResponse dataResponse = gson.fromJson(result, AiVoiceDataResponse.class);
                List<AiVoiceItemResponse> list = new ArrayList<>();
                for (int i = 0; i < dataResponse.voices.size(); i++) {
                    AiVoiceItemResponse object = dataResponse.voices.get(i);
                    // Each voice is tested against both categories; a category equals at most one
                    // of them, so no voice is added twice.
                    if (object.category.equals("cloned")) {
                        list.add(object);
                    }

                    if (object.category.equals("generated")) {
                        list.add(object);
                    }
                }
                iDataResponse.list = list;
                // Handed to the main thread, which owns peopleList and the adapter.
                handler.sendMessage(handler.obtainMessage(6, iDataResponse));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable spinner, which handler codes 2, 3 and 4 dismiss, then synthesizes on
     * a new thread.
     */
    public final void showProgressAndGenerate(String apiKey, String voice_id, String name, String text) {
        progressDialog = ProgressDialog.show(requireContext(), "", getResources().getString(R.string.txt_generating), true);
        progressDialog.setCancelable(false);

        new Thread(() -> {
            generateSpeech(apiKey, text, voice_id, name);
        }).start();
    }

    /**
     * Posts the text with the chosen voice and slider settings. The raw reply bytes are either an
     * error body or the audio itself.
     */
    private void generateSpeech(String apiKey, String text, String voice_id, String name) {
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request originalRequest = chain.request();
                    Request.Builder builder = originalRequest.newBuilder()
                            .addHeader("accept", "audio/mpeg")
                            .addHeader("xi-api-key", apiKey);
                    Request newRequest = builder.build();
                    return chain.proceed(newRequest);
                })
                .build();


        AIVoiceGet aiVoiceGet = new AIVoiceGet();
        aiVoiceGet.text = text;
        // Fixed model id sent with every synthesis request.
        aiVoiceGet.model_id = "eleven_multilingual_v2";
        AIVoiceSetGet setGet = new AIVoiceSetGet();
        // Sliders run from 0 to 100 and are scaled to 0.0 to 1.0; progress 75 becomes 0.75.
        setGet.similarity_boost = 0.01 * similaritySeekBar.getProgress();
        setGet.stability = 0.01 * stabilitySeekBar.getProgress();
        aiVoiceGet.voice_settings = setGet;

        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, new Gson().toJson(aiVoiceGet));

        Request request = new Request.Builder()
                .url("https://api.elevenlabs.io/v1/text-to-speech/" + voice_id)
                .post(body)
                .build();

        try {
            Response response = client.newCall(request).execute();

            BufferedSource source = response.body().source();
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            Buffer buffer = source.buffer();

            byte[] resultBytes = buffer.readByteArray();
            response.close();
            String result = bytesToString(resultBytes);
            // Error bodies are matched by text before the HTTP status is checked. voice_not_found
            // maps to code 3, while a bad key or an exhausted quota maps to code 4.
            if (result.contains("voice_not_found")) {
                handler.sendEmptyMessage(3);
                return;
            }

            if (result.contains("invalid_api_key")) {
                handler.sendEmptyMessage(4);
                return;
            }

            if (result.contains("quota_exceeded")) {
                handler.sendEmptyMessage(4);
                return;
            }

            // Any other error status is no audio either: nothing is saved or charged
            if (!response.isSuccessful()) {
                handler.sendEmptyMessage(4);
                return;
            }

            // The audio bytes go to a temp file that the record points to through preview_url; the
            // file is marked for deletion at exit.
            File tempFile = File.createTempFile("badao", ".mp3");
            tempFile.deleteOnExit();

            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(resultBytes);
            fos.close();

            AiVoiceItemResponse object = new AiVoiceItemResponse();
            object.preview_url = tempFile.getAbsolutePath();
            object.content = text;
            object.voice_id = voice_id;
            object.name = name;
            object.time = System.currentTimeMillis();
            // Charges one unit per character of the trimmed text and persists the new total under
            // can_time. Example: an allowance of 1000 and a 120-character text leave 880.
            VoiceApplication.getInstance().unusedCountN = VoiceApplication.getInstance().unusedCountN - text.length();
            PreferenceStore.putInt(VoiceApplication.getInstance(), "can_time", VoiceApplication.getInstance().unusedCountN);

            // The record is saved before code 2 is posted to the handler.
            JsonCacheStore.INSTANCE.saveToVoiceIdDir(object, VoiceApplication.getInstance());

            Message msg = new Message();
            msg.what = 2;
            msg.obj = object;
            handler.sendMessage(msg);
        } catch (IOException e) {
            e.printStackTrace();
            // Network or file failures end in code 4, which also clears the spinner.
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * Copies the array, then decodes it with the platform default charset; the caller's bytes stay
     * untouched.
     */
    public final String bytesToString(byte[] data) {
        byte[] resultBytes = new byte[data.length];
        System.arraycopy(data, 0, resultBytes, 0, data.length);
        return new String(resultBytes);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the adapter release what it holds when the fragment is destroyed.
        adapter.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the allowance each time the fragment returns to the foreground.
        updateRemainingTime();
    }

    /**
     * Banner ad unit ID, read from AdConfig.
     */
    public String getAdUnitId() {
        return AdConfig.bannerAdUnitId;
    }
}
