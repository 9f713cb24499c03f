/*
 * Both offer buttons first notify the optional listener, then either ask the callback for a
 * rewarded ad or open the GameBuyDialog built by bindActivity, so setCallback and bindActivity
 * must run before the user can tap them. The balance line is re-read from
 * VoiceApplication.unusedCountN on every show and again after each purchase.
 */
package com.galravia.voice;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import unnamed.GameBuyDialog;

/**
 * The coin offer of the coin gates: the balance, a rewarded ad for coins (run by the host) and the coin packs
 * (GameBuyDialog); a purchase is saved through the host.
 */
public class CharRewardDialog extends Dialog implements GameBuyDialog.PurchaseListener {
    private final TextView coinsText;
    /**
     * Required: the watch-ad button, onPurchased and onCancel all call it without a null check.
     */
    private CharRewardDialogCallback callback;
    /**
     * Optional; it is only told that an offer button was tapped.
     */
    private CharRewardDialogListener listener;
    /**
     * Null until bindActivity runs; the buy button and release both use it.
     */
    private GameBuyDialog buyDialog;

    public CharRewardDialog(Activity activity) {
        super(activity);
        setContentView(R.layout.dialog_char_reward);
        coinsText = findViewById(R.id.tv_reward_coins);
        TextView watchAd = findViewById(R.id.tv_watch_ad);
        ConfigResponse config = VoiceApplication.getInstance().config;
        // The ad offer names config.adCount, or 30 when the server config has not loaded, the same
        // fallback VoiceMainActivity pays for a watched ad.
        watchAd.setText(activity.getString(R.string.game_sub_go_buy_ad, config != null ? config.adCount : 30));
        watchAd.setOnClickListener(v -> {
            if (listener != null) listener.onAction();
            callback.showRewardedAdOrLoad();
        });
        findViewById(R.id.tv_buy_coins).setOnClickListener(v -> {
            if (listener != null) listener.onAction();
            buyDialog.show();
        });
        findViewById(R.id.tv_reward_close).setOnClickListener(v -> dismiss());
    }

    public void setCallback(CharRewardDialogCallback callback) {
        this.callback = callback;
    }

    public void setListener(CharRewardDialogListener listener) {
        this.listener = listener;
    }

    public void bindActivity(Activity activity) {
        buyDialog = new GameBuyDialog(activity);
        buyDialog.connectBilling(activity);
        buyDialog.setDismissListener(this);
    }

    @Override
    public void show() {
        // Re-read on every show because other screens change the balance between showings.
        coinsText.setText(getContext().getString(R.string.min_buy_des, VoiceApplication.getInstance().unusedCountN));
        super.show();
    }

    @Override
    public void onPurchased() {
        // The host persists the new balance first, then the text is refreshed from the same shared
        // value.
        callback.saveCanTime();
        coinsText.setText(getContext().getString(R.string.min_buy_des, VoiceApplication.getInstance().unusedCountN));
    }

    @Override
    public void onCancel() {
        // When GameBuyDialog reports onCancel, the rewarded ad is offered instead, just as the
        // watch-ad button does.
        callback.showRewardedAdOrLoad();
    }

    public void release() {
        // Valid only after bindActivity; teardown is handed to the buy dialog's own release.
        buyDialog.release();
    }

    public interface CharRewardDialogCallback {
        void showRewardedAdOrLoad();

        void saveCanTime();
    }

    public interface CharRewardDialogListener {
        void onAction();
    }
}
