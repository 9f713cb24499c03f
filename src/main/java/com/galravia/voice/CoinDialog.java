package com.galravia.voice;

import android.app.Activity;

import unnamed.GameBuyDialog;

/**
 * The coin offer a screen keeps for its menu: shows the coin products for the bound activity.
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

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void bindActivity(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        GameBuyDialog dialog = new GameBuyDialog(activity);
        dialog.connectBilling(activity);
        dialog.show();
    }

    public void release() {
        activity = null;
        listener = null;
    }

    public interface CoinDialogListener {
        default void onCancel() {
        }

        default void onCoinsUpdated() {
        }

        default void showRewardedAdOrLoad() {
        }

        default void saveCanTime() {
        }

        default void onDialogConfirmed() {
        }

        default void onDialogDismissed() {
        }
    }
}
