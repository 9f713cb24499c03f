package com.galravia.voice;

// Placeholder so the clone screens compile; issue 3 brings the reward dialog.
public class CharRewardDialog {
    public interface CharRewardDialogCallback {
        void showRewardedAdOrLoad();

        void saveCanTime();
    }
}
