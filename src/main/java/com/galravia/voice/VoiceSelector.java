package com.galravia.voice;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Picks a male or a female voice name from the app's list and keeps it in VoiceApplication.
 */
public class VoiceSelector {
    private final Activity activity;

    public interface SelectionCallback {
        void onSelected();
    }

    public VoiceSelector(Activity activity) {
        this.activity = activity;
    }

    public void show(boolean male, SelectionCallback callback) {
        String[] names = activity.getResources().getStringArray(male ? R.array.male_voice_names : R.array.female_voice_names);
        new AlertDialog.Builder(activity).setItems(names, (dialog, which) -> {
            if (male) VoiceApplication.getInstance().maleVoiceName = names[which];
            else VoiceApplication.getInstance().femaleVoiceName = names[which];
            callback.onSelected();
        }).show();
    }
}
