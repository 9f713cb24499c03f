package com.galravia.voice;

import android.os.Bundle;
import android.widget.TextView;

/**
 * The audio tools for one voice result ("result_data").
 */
public class AIVoiceEditActivity extends BaseActivity {

    private AiVoiceItemResponse result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_edit);
        result = (AiVoiceItemResponse) getIntent().getSerializableExtra("result_data");
        ((TextView) findViewById(R.id.edit_text)).setText(result.content);
        findViewById(R.id.edit_back).setOnClickListener(v -> finish());
    }
}
