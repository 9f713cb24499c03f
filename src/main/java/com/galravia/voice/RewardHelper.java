package com.galravia.voice;

// Placeholder so the clone screens compile; issue 3 brings the reward callbacks.
public class RewardHelper {
    public interface RewardCallback {
        void showRewardAdOrLoad();

        void refreshCreditsText();
    }
}
