/*
 * Shows the expire time of the application's purchase object after a localized prefix, formatted
 * with TimeFormatter's default pattern. With no purchase, the time view keeps its layout text. The
 * status bar is made transparent with a spacer sized to it, and the back control finishes the
 * activity.
 */
package com.galravia.voice;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import unnamed.ScreenUtil;
import unnamed.TimeFormatter;

public class SubActivity extends BaseActivity {
    public AppCompatTextView textView;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub);

        ScreenUtil.setTransparentStatusBar(this);
        ScreenUtil.setLightStatusBar(this);

        findViewById(R.id.status).getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);


        findViewById(R.id.fl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SubActivity.this.finish();
            }
        });

        textView = findViewById(R.id.tv_time);

        if (VoiceApplication.getInstance().purchase != null) {
            // The time is read only when a purchase object exists, so a missing purchase never
            // reaches the formatter.
            long time = VoiceApplication.getInstance().purchase.getExpireTime();
            textView.setText(getResources().getString(R.string.validuntil) + TimeFormatter.format(time, TimeFormatter.DEFAULT_PATTERN));
        }


    }



}
