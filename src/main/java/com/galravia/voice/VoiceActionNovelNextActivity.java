/*
 * The network work runs on two plain threads using blocking OkHttp calls. loadVoices, started in
 * onCreate, settles on an API key and fills the list with premade voices. speakChapters, started
 * by the start button, walks the chapters with the chosen voice. Every request goes through send,
 * which attaches the current key and, when a JSON body is given, asks for audio. Each chapter's
 * audio goes to its own temp file in cacheDir and is recorded through JsonCacheStore, and all UI
 * updates go back through runOnUiThread.
 */
package com.galravia.voice;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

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
import unnamed.AppConstants;
import unnamed.JsonCacheStore;
import unnamed.PreferenceStore;
import unnamed.VoiceListAdapter2;

/**
 * Speaks the chapters ("chapterData") in a stock voice, one text-to-speech call per chapter, spends their characters
 * from the balance and returns RESULT_OK.
 */
public class VoiceActionNovelNextActivity extends BaseActivity {

    /**
     * A 120-second read timeout leaves room for a long chapter's audio to arrive in a single
     * response.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().readTimeout(120, TimeUnit.SECONDS).build();
    private final Gson gson = new Gson();
    /**
     * Filled only by loadVoices; the adapter's selected index is used directly as an index into
     * this list, so the adapter must show it in the same order.
     */
    private final List<AiVoiceItemResponse> voices = new ArrayList<>();
    private ArrayList<AiVoiceNovelItem> chapters;
    private VoiceListAdapter2 voiceAdapter;
    private ProgressDialog generatingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_novel_next);
        // Unchecked cast: the caller must put an ArrayList of AiVoiceNovelItem under
        // "chapterData".
        chapters = (ArrayList<AiVoiceNovelItem>) getIntent().getSerializableExtra("chapterData");
        RecyclerView voiceList = findViewById(R.id.voice_rv);
        voiceAdapter = new VoiceListAdapter2(this);
        voiceList.setLayoutManager(new LinearLayoutManager(this));
        voiceList.setAdapter(voiceAdapter);
        voiceAdapter.setOnItemClickListener((view, position) -> {
            voiceAdapter.setSelectedIndex(position);
            voiceAdapter.refresh();
        });
        findViewById(R.id.start_view).setOnClickListener(view -> {
            // -1 means no voice has been chosen yet.
            if (voiceAdapter.getSelectedIndex() == -1) {
                Toast.makeText(this, R.string.please_select_a_voice, Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog must exist before the thread starts, because speakChapters dismisses it
            // on its error and success paths.
            generatingDialog = ProgressDialog.show(this, "", getString(R.string.generating), true);
            AiVoiceItemResponse voice = voices.get(voiceAdapter.getSelectedIndex());
            // Runs off the UI thread because send blocks on network I/O.
            new Thread(() -> speakChapters(voice)).start();
        });
        // Loaded once per screen in the background; the list stays empty if any request throws.
        new Thread(this::loadVoices).start();
    }

    /**
     * Blocking; returns the raw body bytes. A null json makes it a GET, otherwise a POST that asks
     * for audio/mpeg. AppConstants.DEFAULT_KEY is used when no key has been chosen. The status
     * code is not checked, so error replies come back as bytes too, which is why speakChapters
     * searches the reply text.
     */
    private byte[] send(String url, String json) throws IOException {
        AiVoiceKeyResponse key = VoiceApplication.getInstance().currentKey;
        Request.Builder request = new Request.Builder().url(url).header("xi-api-key", key != null ? key.keyList : AppConstants.DEFAULT_KEY);
        if (json != null) request.header("accept", "audio/mpeg").post(RequestBody.create(MediaType.parse(""), json));
        // try-with-resources closes the response once the bytes are read.
        try (Response response = client.newCall(request.build()).execute()) {
            return response.body().bytes();
        }
    }

    private void loadVoices() {
        try {
            VoiceApplication app = VoiceApplication.getInstance();
            // As the text-to-speech tab: the first key of the list not within 1000 characters of its limit.
            for (int i = 0; app.currentKey == null && app.keys != null && i < app.keys.size(); i++) {
                // Keys are tried in list order: each becomes current, its quota is fetched with
                // that key, and it is cleared again if too close to its limit. Example: with a
                // limit of 10000, a count of 9200 gives 9200 > 9000 and the next key is tried,
                // while a count of 8900 keeps the key and ends the loop. If every key is near its
                // limit, currentKey stays null and send uses DEFAULT_KEY.
                app.currentKey = app.keys.get(i);
                AiVoiceIUserInfoResponse quota = gson.fromJson(new String(send("https://api.elevenlabs.io/v1/user", null)), AiVoiceIUserDataResponse.class).subscription;
                if (quota.character_count > quota.character_limit - 1000L) app.currentKey = null;
            }
            // Voices whose category is not "premade" are left out; calling equals on the literal
            // keeps a null category from throwing.
            for (AiVoiceItemResponse voice : gson.fromJson(new String(send("https://api.elevenlabs.io/v1/voices", null)), AiVoiceDataResponse.class).voices) {
                if ("premade".equals(voice.category)) voices.add(voice);
            }
            // The list reaches the adapter on the UI thread only after it is complete.
            runOnUiThread(() -> voiceAdapter.setItems(voices));
        } catch (IOException e) {
            // A network error leaves the voice list empty and shows no message.
            e.printStackTrace();
        }
    }

    private void speakChapters(AiVoiceItemResponse voice) {
        try {
            // Chapters are spoken one at a time in list order; a failure part-way leaves the
            // chapters already saved and charged in place.
            for (AiVoiceNovelItem chapter : chapters) {
                AIVoiceGet speech = new AIVoiceGet();
                speech.text = chapter.name;
                // The model is fixed, and voice_settings stays null, so Gson leaves it out of the
                // JSON.
                speech.model_id = "eleven_multilingual_v2";
                byte[] audio = send("https://api.elevenlabs.io/v1/text-to-speech/" + voice.voice_id, gson.toJson(speech));
                // Error replies arrive through the same bytes as audio, so the reply is checked as
                // text before it is saved.
                String text = new String(audio);
                // Any of these markers stops the whole run before this chapter is saved or
                // charged; the screen stays open and no result is set.
                if (text.contains("invalid_api_key") || text.contains("quota_exceeded") || text.contains("voice_not_found")) {
                    runOnUiThread(() -> {
                        generatingDialog.dismiss();
                        Toast.makeText(this, R.string.key_error, Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                // createTempFile picks a unique name starting with "novel" and ending in ".mp3",
                // so chapters do not overwrite each other.
                File file = File.createTempFile("novel", ".mp3", getCacheDir());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(audio);
                }
                // The record stores the local file path in preview_url and the chapter text in
                // content, the two fields AIVoiceEditActivity reads from a result.
                AiVoiceItemResponse result = new AiVoiceItemResponse();
                result.preview_url = file.getAbsolutePath();
                result.content = chapter.name;
                result.voice_id = voice.voice_id;
                result.name = voice.name;
                result.time = System.currentTimeMillis();
                JsonCacheStore.INSTANCE.saveToVoiceIdDir(result, this);
                // Each chapter costs its length in characters and is saved at once, so a later
                // failure does not undo it. Example: a 1,500-character chapter against a balance
                // of 5,000 leaves 3,500 stored under "can_time".
                VoiceApplication.getInstance().unusedCountN -= chapter.name.length();
                PreferenceStore.putInt(this, "can_time", VoiceApplication.getInstance().unusedCountN);
            }
            // Reached only when every chapter has succeeded.
            runOnUiThread(() -> {
                generatingDialog.dismiss();
                setResult(RESULT_OK);
                finish();
            });
        } catch (IOException e) {
            // An I/O error closes the dialog without a message and without setting a result.
            e.printStackTrace();
            runOnUiThread(generatingDialog::dismiss);
        }
    }
}
