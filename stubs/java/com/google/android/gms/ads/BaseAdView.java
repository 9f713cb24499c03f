// Stand-in for Google Mobile Ads' BaseAdView: a view whose loads answer "no fill" unless AdRequest.fillForTests.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class BaseAdView extends FrameLayout {
    private AdListener adListener;

    public BaseAdView(Context context) {
        super(context);
    }

    // No creative is ever served here, so size and unit id have no effect.
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        request.answer(new AdLoadCallback<BaseAdView>() {
            @Override
            public void onAdLoaded(BaseAdView ad) {
                if (adListener != null) adListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (adListener != null) adListener.onAdFailedToLoad(error);
            }
        }, this);
    }
}
