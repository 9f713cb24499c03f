/*
 * onCreate sets the static instance first, then restores the coin balance, the music count and the
 * voice count from PreferenceStore, installs the OkDownload singleton that DownloadTask downloads
 * rely on, and starts loading an interstitial. Screens reach this state through getInstance and
 * change the public fields directly; writing a change back to storage is left to each caller, as
 * VoiceMainActivity and VoiceActionNovelNextActivity do with "can_time".
 */
package com.galravia.voice;

import android.app.Application;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.liulishuo.okdownload.OkDownload;

import java.util.List;

import unnamed.AdConfig;
import unnamed.PreferenceStore;

/**
 * The application: the values every screen shares (the coin balance saved under "can_time", the subscriber flag,
 * the server config, the downloaded key and device lists) and the full-screen ads the screens show.
 */
public class VoiceApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null until the application has been created.
     */
    public static VoiceApplication instance;

    /**
     * Loaded from "can_time"; callers that change it write it back under the same key.
     */
    public int unusedCountN;
    public int resultVisitCount;
    /**
     * Music generations left, loaded from "music_time" and raised by MusicRewardDialog.
     */
    public int musicTime;
    /**
     * When true, VoiceMainActivity pays twice adCount for a watched rewarded ad.
     */
    public boolean isReady;
    /**
     * Null until VoiceMainActivity reads the downloaded config; readers fall back to defaults
     * while it is null.
     */
    public ConfigResponse config;
    public List<AiVoiceDnItemResponse> dnItems;
    public List<AiVoiceKeyResponse> keys;
    /**
     * The key used for speech requests; null means none has been picked yet.
     */
    public AiVoiceKeyResponse currentKey;
    public List<AiVoicePeopleItemResponse> people;
    public Purchase purchase;
    /**
     * Each ad slot holds at most one loaded ad, set by its loader and cleared when a load fails.
     */
    public RewardedAd rewardedAd;
    public InterstitialAd interstitialAd;
    public int voiceCount;
    public String language;
    public String maleVoiceName;
    public String femaleVoiceName;

    public static VoiceApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        unusedCountN = PreferenceStore.getInt(this, "can_time", 0);
        musicTime = PreferenceStore.getInt(this, "music_time", 0);
        voiceCount = PreferenceStore.getInt(this, "voice_count_new", 0);
        // The singleton has to be installed before any DownloadTask runs, so it is done at
        // startup.
        OkDownload.setSingletonInstance(new OkDownload.Builder(this).build());
        // Starts preloading so a screen can show an interstitial without waiting; the field stays
        // null until the ad loads.
        loadInterstitialAd();
    }

    /**
     * Each call starts a new load, and its result replaces interstitialAd when it arrives.
     */
    public void loadInterstitialAd() {
        InterstitialAd.load(this, AdConfig.interstitialAdUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                interstitialAd = null;
            }
        });
    }

    /**
     * Called again after a rewarded ad is dismissed, so the next offer can show without waiting
     * for a load.
     */
    public void loadRewardedAd() {
        RewardedAd.load(this, AdConfig.rewardedAdUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                rewardedAd = null;
            }
        });
    }
}
