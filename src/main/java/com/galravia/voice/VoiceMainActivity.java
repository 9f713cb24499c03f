/*
 * No tabs are attached until the server config download ends: loadConfig saves it to a cache file,
 * stores the parsed result in VoiceApplication.config, and only then gives the view pager its
 * adapter. One GameBuyDialog serves both the upgrade and the recharge requests from the tabs, and
 * its purchase and cancel reports come back here as onPurchased and onCancel. onCancel falls back
 * to a rewarded ad, reusing a preloaded one or loading one behind a blocking progress dialog; a
 * watched ad credits the balance and then takes the same path as a purchase.
 */
package com.galravia.voice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.liulishuo.okdownload.DownloadTask;

import unnamed.AdConfig;
import unnamed.DownloadListener;
import unnamed.DownloadManager;
import unnamed.GameBuyDialog;
import unnamed.JsonCacheStore;
import unnamed.PreferenceStore;
import unnamed.TextToSpeechFragment;
import unnamed.VoiceGenerationFragment;

/**
 * The launcher: the stock-voice and the own-voice text-to-speech tabs, the coin dialog, and the way to the clone screen.
 */
public class VoiceMainActivity extends BaseActivity implements GameBuyDialog.PurchaseListener {

    /**
     * Both fragments are created once with the activity and handed out by index: tab 0 is the
     * stock-voice tab and tab 1 the own-voice tab, matching the two tab buttons.
     */
    private final TextToSpeechFragment stockVoices = new TextToSpeechFragment();
    private final VoiceGenerationFragment ownVoices = new VoiceGenerationFragment();
    private final Fragment[] tabs = {stockVoices, ownVoices};
    private SViewPager viewPager;
    /**
     * Shared by showUpgradeDialog and showRechargeDialog and released in onDestroy.
     */
    private GameBuyDialog buyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_main);
        viewPager = findViewById(R.id.view_pager);
        // The tab buttons only move the pager; until showTabs sets the adapter there are no pages
        // to move to.
        findViewById(R.id.tab_text_to_speech).setOnClickListener(v -> viewPager.setCurrentItem(0));
        findViewById(R.id.tab_my_voices).setOnClickListener(v -> viewPager.setCurrentItem(1));
        buyDialog = new GameBuyDialog(this);
        buyDialog.connectBilling(this);
        // Registers this activity to receive GameBuyDialog's purchase and cancel reports.
        buyDialog.setDismissListener(this);
        loadConfig();
    }

    /** Downloads the server config, then shows the tabs, which read it when their views are made; if the download fails, config is null and the tabs show all the same. */
    private void loadConfig() {
        // A timestamp name gives each launch its own file, so a file left by an earlier run is not
        // read back.
        String fileName = System.currentTimeMillis() + ".cg";
        String configPath = getCacheDir().getAbsolutePath() + "/" + fileName;
        DownloadManager downloadManager = new DownloadManager();
        // One connection, progress reported at most once per second, and callbacks delivered on
        // the UI thread so onTaskEnd can touch views directly.
        DownloadTask task = new DownloadTask.Builder("https://downloads.example/config.cg", getCacheDir()).setFilename(fileName).setConnectionCount(1).setMinIntervalMillisCallbackProcess(1000).setAutoCallbackToUIThread(true).build();
        downloadManager.enqueue(task, new DownloadListener() {
            @Override
            public void onTaskEnd(DownloadTask downloadTask) {
                // A read or parse error is only logged, and the tabs are shown anyway.
                try {
                    VoiceApplication.getInstance().config = JsonCacheStore.INSTANCE.readConfig(configPath);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Skips the pager update if the activity was destroyed while the download was
                // running.
                if (!isDestroyed()) showTabs();
            }
        });
        downloadManager.start(task.getId());
    }

    private void showTabs() {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible tab resumed; the other tab
        // stays merely started.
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
    }

    /**
     * Upgrade and recharge both open the same buy dialog.
     */
    public void showUpgradeDialog() {
        buyDialog.show();
    }

    public void showRechargeDialog() {
        buyDialog.show();
    }

    public void openVoiceClone() {
        startActivity(new Intent(this, AIVoiceActivity.class));
    }

    @Override
    public void onPurchased() {
        // The balance is saved first; views are then updated on the UI thread, and only for tabs
        // that are attached, since the pager may not have added them yet.
        PreferenceStore.putInt(this, "can_time", VoiceApplication.getInstance().unusedCountN);
        runOnUiThread(() -> {
            if (stockVoices.isAdded()) stockVoices.updateQuotaText();
            if (ownVoices.isAdded()) ownVoices.updateRemainingTime();
        });
    }

    @Override
    public void onCancel() {
        VoiceApplication app = VoiceApplication.getInstance();
        // A preloaded ad is shown at once; otherwise one is loaded while a non-cancelable progress
        // dialog waits.
        if (app.rewardedAd != null) {
            showRewardedAd();
            return;
        }
        ProgressDialog adLoadingDialog = ProgressDialog.show(this, "", getString(R.string.loading_ad), true);
        adLoadingDialog.setCancelable(false);
        RewardedAd.load(this, AdConfig.rewardedAdUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                // Kept in the shared slot so that showRewardedAd can read it.
                app.rewardedAd = ad;
                adLoadingDialog.dismiss();
                showRewardedAd();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                app.rewardedAd = null;
                adLoadingDialog.dismiss();
                Toast.makeText(VoiceMainActivity.this, R.string.ad_load_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Shows the loaded rewarded ad; its reward is the config's adCount (doubled for subscribers), else 30. */
    private void showRewardedAd() {
        VoiceApplication app = VoiceApplication.getInstance();
        app.rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // The used ad is cleared and a new one preloaded for the next offer.
                app.rewardedAd = null;
                app.loadRewardedAd();
            }
        });
        app.rewardedAd.show(this, reward -> {
            // Example: an adCount of 20 pays 40 when isReady is true and 20 when it is false, and
            // with no config the reward is 30; onPurchased then saves the balance and refreshes
            // the tabs, exactly as after a purchase.
            app.unusedCountN += app.config == null ? 30 : app.isReady ? app.config.adCount * 2 : app.config.adCount;
            onPurchased();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with connectBilling in onCreate, so the buy dialog is released together with the
        // activity.
        buyDialog.release();
    }
}
