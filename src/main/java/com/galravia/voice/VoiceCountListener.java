package com.galravia.voice;

// Placeholder so the clone screens compile; issue 3 brings the reward callbacks.
public class VoiceCountListener {
    public interface RewardCallback {
        void onRewardStarted();

        void onRewardEarned();
    }
}
