package com.galravia.voice;

import android.os.Bundle;

/**
 * The settings screen opened from the image screen's settings button: the app's name and a way back.
 */
public class SettingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.setting_back).setOnClickListener(v -> finish());
    }
}
