package com.galravia.voice;

import android.app.Activity;

/**
 * The coin prompt that a screen binds to itself; the music screens only bind and release it.
 */
public class CoinDialog {

    private Activity activity;
    private CoinDialogListener listener;

    public CoinDialog(Activity activity) {
        this.activity = activity;
    }

    public void setListener(CoinDialogListener listener) {
        this.listener = listener;
    }

    public void bindActivity(Activity activity) {
        this.activity = activity;
    }

    public void release() {
        activity = null;
        listener = null;
    }

    public interface CoinDialogListener {
        default void onDialogConfirmed() {
        }

        default void onDialogDismissed() {
        }
    }
}
