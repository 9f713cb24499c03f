/*
 * Shows a character-reward dialog shortly after the screen opens and finishes the activity when
 * that dialog is dismissed. When the dialog calls showRewardedAdOrLoad, the activity shows the
 * rewarded ad already held in VoiceApplication's shared rewardedAd field, or loads one behind a
 * progress dialog and shows it once loaded. Earning the reward adds credit to the shared
 * unusedCountN counter, writes it to preferences under "can_time", asks VoiceApplication to load
 * the next ad and finishes the activity. Both this class and VoiceApplication.loadRewardedAd write
 * the same rewardedAd field.
 */
package com.galravia.voice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import unnamed.AdConfig;
import unnamed.PreferenceStore;
import unnamed.ScreenUtil;

public class SubCharActivity extends BaseActivity implements CharRewardDialog.CharRewardDialogCallback {
    /**
     * Created and bound in onCreate and released in onDestroy, so it is null before onCreate runs.
     */
    public CharRewardDialog charDialog;

    /**
     * Replaced on every loadRewardedAd call and dismissed by whichever load callback fires.
     */
    public ProgressDialog progressDialog;

    /**
     * Gives the unit id that loadRewardedAd passes to RewardedAd.load.
     */
    public String getAdUnitId()
    {
        return AdConfig.rewardedAdUnitId;
    }

    public void loadRewardedAd() {
        // Indeterminate and not cancelable, so it stays up until onAdFailedToLoad or onAdLoaded
        // dismisses it.
        progressDialog = ProgressDialog.show(SubCharActivity.this, "", getResources().getString(R.string.k), true);
        progressDialog.setCancelable(false);

        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, getAdUnitId(),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d("TAG", loadAdError.toString());
                        // With the shared field null, the next showRewardedAdOrLoad call loads
                        // again instead of showing.
                        VoiceApplication.getInstance().rewardedAd = null;
                        progressDialog.dismiss();

                        // After a failed load the activity stays open; only the toast reports the
                        // failure.
                        Toast.makeText(SubCharActivity.this, R.string.a, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        // The ad must be stored here first, because showRewardedAd reads it from
                        // the application field, not from this parameter.
                        VoiceApplication.getInstance().rewardedAd = rewardedAd;
                        progressDialog.dismiss();

                        showRewardedAd();

                        Log.d("TAG", "Ad was loaded.");
                    }
                });
    }

    public void showRewardedAd()
    {
        // Requires a non-null shared rewardedAd, which showRewardedAdOrLoad and onAdLoaded check
        // or set before calling. The content callback is set before show so that show and dismiss
        // events reach it.
        VoiceApplication.getInstance().rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d("TAG", "Ad showed fullscreen content.");
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Log.e("TAG", "Ad failed to show fullscreen content.");
                // An ad that failed to show is dropped and the application starts loading a new
                // one.
                VoiceApplication.getInstance().rewardedAd = null;
                VoiceApplication.getInstance().loadRewardedAd();
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d("TAG", "Ad recorded an impression.");
            }

            @Override
            public void onAdClicked() {
                // Called when ad is clicked.
                Log.d("TAG", "Ad was clicked.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d("TAG", "Ad dismissed fullscreen content.");
                // A shown ad is used up, so it is cleared and VoiceApplication loads the next one.
                VoiceApplication.getInstance().rewardedAd = null;
                VoiceApplication.getInstance().loadRewardedAd();
            }
        });

        Activity activityContext = SubCharActivity.this;
        // The reward listener runs on the earned reward, separate from the dismiss callback above.
        VoiceApplication.getInstance().rewardedAd.show(activityContext, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                // Handle the reward.
                Log.d("TAG", "The user earned the reward.");

                // Credit is config.adCount, doubled when isReady is set, e.g. adCount 10
                // gives 20. With no config loaded, a fixed 30 is added.
                if (VoiceApplication.getInstance().config != null) {
                    if (VoiceApplication.getInstance().isReady)
                        VoiceApplication.getInstance().unusedCountN = VoiceApplication.getInstance().unusedCountN + VoiceApplication.getInstance().config.adCount*2;
                    else
                        VoiceApplication.getInstance().unusedCountN = VoiceApplication.getInstance().unusedCountN + VoiceApplication.getInstance().config.adCount;
                } else {
                    VoiceApplication.getInstance().unusedCountN = VoiceApplication.getInstance().unusedCountN + 30;
                }
                // Persists the new total right after crediting it.
                saveCanTime();

                int rewardAmount = rewardItem.getAmount();
                String rewardType = rewardItem.getType();
                // Starts loading the next ad before this screen closes.
                VoiceApplication.getInstance().loadRewardedAd();

                // Finishing leads to onDestroy, which releases charDialog.
                finish();
            }
        });
    }

    @Override
    public void showRewardedAdOrLoad() {
        // Entry point CharRewardDialog calls through the callback set in onCreate.
        if (VoiceApplication.getInstance().rewardedAd != null) {
            showRewardedAd();
        } else {
            loadRewardedAd();
        }
    }

    @Override
    public void saveCanTime() {
        // Save failures are only logged. The in-memory unusedCountN still holds the credit.
        try {
            PreferenceStore.putInt(SubCharActivity.this, "can_time", VoiceApplication.getInstance().unusedCountN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenUtil.setTransparentStatusBar(SubCharActivity.this);
        ScreenUtil.setLightStatusBar(SubCharActivity.this);

        // The activity has no layout of its own; the dialog is its only visible content.
        charDialog = new CharRewardDialog(SubCharActivity.this);
        charDialog.setCallback(this);

        charDialog.setListener(new CharRewardDialog.CharRewardDialogListener() {
            @Override
            public void onAction() {

            }
        });

        charDialog.bindActivity(SubCharActivity.this);

        // Shows the dialog 300 ms later from the decor view's message queue, after onCreate has
        // returned, instead of inside onCreate.
        getWindow().getDecorView()
                .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                charDialog.show();
                            }
                        },
                        300);

        // Any dismissal of the dialog, with or without a reward, closes the activity.
        charDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the dialog created in onCreate; onCreate must have run for charDialog to be
        // non-null.
        charDialog.release();
    }
}
