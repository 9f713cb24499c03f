package unnamed;

/**
 * The ad unit ids the screens request ads for.
 */
public class AdConfig {
    public static String bannerAdUnitId = "banner";
    public static String interstitialAdUnitId = "interstitial";
    public static String rewardedAdUnitId = "rewarded";
}
