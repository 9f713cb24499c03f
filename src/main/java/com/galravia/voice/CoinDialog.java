package com.galravia.voice;

import android.app.Activity;
import android.app.Dialog;

// Placeholder so the clone screens compile; issue 3 brings the coin dialog.
public class CoinDialog extends Dialog {
    public interface CoinDialogListener {
        default void onCancel() {
        }

        default void onCoinsUpdated() {
        }

        default void showRewardedAdOrLoad() {
        }

        default void saveCanTime() {
        }
    }

    public CoinDialog(Activity activity) {
        super(activity);
    }

    public void setListener(CoinDialogListener listener) {
    }

    public void attach(Activity activity) {
    }

    public void bindActivity(Activity activity) {
    }

    public void release() {
    }
}
