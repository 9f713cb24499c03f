/*
 * The three audio tools get only the result's preview_url under "url", while the mix tool gets the
 * whole result object. The two video buttons start the system content picker with request codes 1
 * and 2. onActivityResult turns the chosen video into a file path and passes it on; code 2 also
 * sends this result's preview_url as "voiceUrl".
 */
package com.galravia.voice;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import unnamed.FileUtils;

/**
 * The audio tools for one voice result ("result_data"); the two video tools first ask for a video.
 */
public class AIVoiceEditActivity extends BaseActivity {

    /**
     * Set once in onCreate and read by the click handlers and onActivityResult; the extra must be
     * present, since onCreate reads result.content straight away.
     */
    private AiVoiceItemResponse result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_edit);
        result = (AiVoiceItemResponse) getIntent().getSerializableExtra("result_data");
        ((TextView) findViewById(R.id.edit_text)).setText(result.content);
        findViewById(R.id.edit_back).setOnClickListener(v -> finish());
        findViewById(R.id.edit_time).setOnClickListener(v -> open(VoiceActionTimeActivity.class, result.preview_url));
        findViewById(R.id.edit_speed).setOnClickListener(v -> open(VoiceActionSpeedActivity.class, result.preview_url));
        findViewById(R.id.edit_compress).setOnClickListener(v -> open(VoiceActionCompressActivity.class, result.preview_url));
        findViewById(R.id.edit_mix).setOnClickListener(v -> startActivity(new Intent(this, VoiceActionMixActivity.class).putExtra("result_data", result)));
        findViewById(R.id.edit_video_audio).setOnClickListener(v -> pickVideo(1));
        findViewById(R.id.edit_video_voice).setOnClickListener(v -> pickVideo(2));
    }

    /**
     * Each audio tool receives just a path or URL under the "url" extra.
     */
    private void open(Class<?> tool, String url) {
        startActivity(new Intent(this, tool).putExtra("url", url));
    }

    /**
     * The request code records which video button started the picker, so onActivityResult can
     * branch on it.
     */
    private void pickVideo(int requestCode) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leads to no navigation; data is only read on RESULT_OK.
        if (resultCode != RESULT_OK) {
            return;
        }
        String video = FileUtils.getPath(this, data.getData());
        // Code 1 opens TransActionMp3Activity with the video path only; any other code, which here
        // can only be 2, also sends the result's preview_url as "voiceUrl".
        if (requestCode == 1) {
            open(TransActionMp3Activity.class, video);
        } else {
            startActivity(new Intent(this, TransActionVideoMp3Activity.class).putExtra("url", video).putExtra("voiceUrl", result.preview_url));
        }
    }
}
