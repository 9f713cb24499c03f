/*
 * The watch-ad button loads a fresh rewarded ad through the mobile ads library on every tap and
 * shows it over the Activity given to bindActivity. Earning the reward adds one to
 * VoiceApplication.musicTime, asks the callback to persist it and closes the dialog. show()
 * refreshes the count and then calls onDialogReady, so setCallback and bindActivity must both run
 * before the dialog is shown or tapped.
 */
package com.galravia.voice;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import unnamed.AdConfig;

/**
 * The music offer: the music generations left, and one more for a watched rewarded ad, saved through the host.
 */
public class MusicRewardDialog extends Dialog {
    private final TextView musicText;
    private MusicRewardDialogCallback callback;
    private MusicRewardDialogListener listener;
    /**
     * The Activity used to load and show the ad, set only by bindActivity; the dialog's own
     * context is not used for this.
     */
    private Activity activity;

    public MusicRewardDialog(Activity owner) {
        super(owner);
        setContentView(R.layout.dialog_music_reward);
        musicText = findViewById(R.id.tv_music_time);
        findViewById(R.id.tv_music_watch_ad).setOnClickListener(v -> {
            if (listener != null) listener.onAction();
            // Nothing is cached: every tap starts a new load, and a second tap before the first
            // finishes starts another.
            RewardedAd.load(activity, AdConfig.rewardedAdUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    // The callback overrides nothing, so its default empty methods apply to the
                    // ad's show and dismiss events.
                    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    });
                    ad.show(activity, reward -> {
                        // Runs only when the user earns the reward; the count changes in memory
                        // first and the host writes it to storage.
                        VoiceApplication.getInstance().musicTime += 1;
                        callback.saveMusicTime();
                        dismiss();
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    // On a load failure only a toast appears, and the dialog stays open for
                    // another try.
                    Toast.makeText(activity, R.string.a, Toast.LENGTH_SHORT).show();
                }
            });
        });
        findViewById(R.id.tv_music_close).setOnClickListener(v -> dismiss());
    }

    public void setCallback(MusicRewardDialogCallback callback) {
        this.callback = callback;
    }

    public void setListener(MusicRewardDialogListener listener) {
        this.listener = listener;
    }

    public void bindActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void show() {
        // Set before super.show so the first frame already shows the current count.
        musicText.setText(getContext().getString(R.string.music_time_left, VoiceApplication.getInstance().musicTime));
        super.show();
        // Runs after the dialog is visible, on every show.
        callback.onDialogReady();
    }

    public void release() {
        // Dismisses only when the dialog is showing; otherwise it does nothing.
        if (isShowing()) dismiss();
    }

    public interface MusicRewardDialogCallback {
        void saveMusicTime();

        void onDialogReady();
    }

    public interface MusicRewardDialogListener {
        void onAction();
    }
}
