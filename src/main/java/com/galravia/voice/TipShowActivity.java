/*
 * Shows an entry passed as the serializable extra "result_data": its tip text, its style label,
 * and an image loaded from its resId with 8 dp rounded corners. The cancel control forwards the
 * same object to VoiceMainActivity under the same extra key and then closes this screen. The back
 * control only closes it. When the extra is missing, nothing is filled in.
 */
package com.galravia.voice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import unnamed.ScreenUtil;
import unnamed.DensityUtil;

public class TipShowActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created lazily by getRoundedOptions and reused afterwards.
     */
    public RequestOptions roundedOptions;
    public SuImageInfo info;

    public final RequestOptions getRoundedOptions() {
        if (roundedOptions == null) {
            roundedOptions = RequestOptions.bitmapTransform(new RoundedCorners(DensityUtil.dpToPx(8.0F)));
        }
        return roundedOptions;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tip_show);
        findViewById(R.id.status).getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);
        ScreenUtil.setTransparentStatusBar(this);
        ScreenUtil.setLightStatusBar(this);

        info = (SuImageInfo) getIntent().getSerializableExtra("result_data");

        findViewById(R.id.fl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TipShowActivity.this.finish();
            }
        });
        AppCompatTextView text = findViewById(R.id.text);
        AppCompatImageView imageView = findViewById(R.id.imageView);
        AppCompatTextView styleText = findViewById(R.id.style);
        if (info != null) {
            text.setText(info.tip);
            styleText.setText(info.style);
            Glide.with(this)
                    .load(info.resId)
                    .apply(getRoundedOptions())
                    .into(imageView);
        }

        // This replaces the listener set above. Both finish the activity, so the behaviour is the
        // same.
        findViewById(R.id.fl_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TipShowActivity.this.finish();
            }
        });

        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // info may be null here, and VoiceMainActivity then receives null under that key.
                Intent intent = new Intent(TipShowActivity.this, VoiceMainActivity.class);
                intent.putExtra("result_data", info);
                startActivity(intent);
                // Finishing right after startActivity takes this screen off the back stack, so
                // Back from the next screen does not return here.
                TipShowActivity.this.finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
