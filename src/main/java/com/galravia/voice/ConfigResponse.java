package com.galravia.voice;

public class ConfigResponse {
    // 1 turns cloning off for country IN.
    public int close;
    // Credits one rewarded ad pays.
    public int adCount;
    // 1 hides the rewarded-ad offer in the buy dialog.
    public int adOpen;
    // 1 turns the result screen's interstitial off.
    public int adInOpen;
    // The interstitial shows on every adInCount-th result (0 means 2).
    public int adInCount;
    // 1 stops subscribers paying half price for stock-voice speech and hides that tab's clone button.
    public int synClose;
}
