package com.galravia.voice;

import android.app.Activity;
import android.app.Dialog;

// Placeholder so the clone screens compile; issue 3 brings the coin dialog.
public class CreditsDialog extends Dialog {
    public interface CreditsCallback {
        void onWatchAd();

        void onBuy();
    }

    public CreditsDialog(Activity activity) {
        super(activity);
    }

    public void setCallback(CreditsCallback callback) {
    }

    public void init(Activity activity) {
    }

    public void release() {
    }
}
