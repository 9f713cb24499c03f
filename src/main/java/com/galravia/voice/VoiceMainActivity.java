package com.galravia.voice;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.ads.FullScreenContentCallback;

import unnamed.GameBuyDialog;
import unnamed.PreferenceStore;
import unnamed.TextToSpeechFragment;
import unnamed.VoiceGenerationFragment;

/**
 * The launcher: the stock-voice and the own-voice text-to-speech tabs, the coin dialog, and the way to the clone screen.
 */
public class VoiceMainActivity extends BaseActivity implements GameBuyDialog.PurchaseListener {

    private final TextToSpeechFragment stockVoices = new TextToSpeechFragment();
    private final VoiceGenerationFragment ownVoices = new VoiceGenerationFragment();
    private final Fragment[] tabs = {stockVoices, ownVoices};
    private SViewPager viewPager;
    private GameBuyDialog buyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_main);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }
        });
        findViewById(R.id.tab_text_to_speech).setOnClickListener(v -> viewPager.setCurrentItem(0));
        findViewById(R.id.tab_my_voices).setOnClickListener(v -> viewPager.setCurrentItem(1));
        buyDialog = new GameBuyDialog(this);
        buyDialog.connectBilling(this);
        buyDialog.setDismissListener(this);
    }

    public void showUpgradeDialog() {
        buyDialog.show();
    }

    public void showRechargeDialog() {
        buyDialog.show();
    }

    public void openSupport() {
        startActivity(new Intent(this, AIVoiceActivity.class));
    }

    @Override
    public void onPurchased() {
        PreferenceStore.putInt(this, "can_time", VoiceApplication.getInstance().unusedCountN);
        runOnUiThread(() -> {
            if (stockVoices.isAdded()) stockVoices.updateQuotaText();
            if (ownVoices.isAdded()) ownVoices.updateRemainingTime();
        });
    }

    @Override
    public void onCancel() {
        VoiceApplication app = VoiceApplication.getInstance();
        if (app.rewardedAd == null) {
            app.loadRewardedAd();
            return;
        }
        app.rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                app.rewardedAd = null;
                app.loadRewardedAd();
            }
        });
        app.rewardedAd.show(this, reward -> {
            app.unusedCountN += app.config == null ? 30 : app.isReady ? app.config.adCount * 2 : app.config.adCount;
            onPurchased();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        buyDialog.release();
    }
}
