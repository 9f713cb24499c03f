/*
 * Robolectric tests of the character balance, which is bought with coin packs in GameBuyDialog or
 * earned with rewarded ads, plus the subscription screen. Each test starts with no recorded
 * purchases and with ad loading set to fail, and it turns ad fill on where it needs a reward.
 * Dialogs are driven through click, which idles the main looper so that listeners and posted work
 * finish before the asserts. Results are checked twice: in the in-memory counters on the
 * VoiceApplication singleton, and in the saved "can_time" or "music_time" preference. A purchase
 * only counts once recordPurchaseForTests has registered it before the purchase click.
 */
package com.galravia.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import unnamed.BillingClientWrapper;
import unnamed.GameBuyDialog;
import unnamed.PreferenceStore;
import unnamed.TimeFormatter;

/** Coins: bought with GameBuyDialog, earned with rewarded ads (SubCharActivity, SubMusicCharActivity), the subscription screen. */
@RunWith(RobolectricTestRunner.class)
public class CoinsTest {
    @Before
    public void server() {
        TestHost.server();
    }

    @Before
    public void unpaid() throws Exception {
        // Ad requests fail by default; tests that need a reward set this flag to true themselves.
        AdRequest.fillForTests = false;
        // owned is a static map on BillingClientWrapper, so it is read by reflection with a null
        // receiver. Clearing it drops every purchase recorded through recordPurchaseForTests, so
        // each test starts unpaid.
        Field owned = BillingClientWrapper.class.getDeclaredField("owned");
        owned.setAccessible(true);
        ((Map<?, ?>) owned.get(null)).clear();
    }

    @After
    public void nextApplication() throws Exception {
        TestHost.releaseOkDownload();
        unpaid(); // the purchases recorded here must not reach the next test class (same sandbox)
    }

    private static void idle() {
        // Runs every task posted to the main looper, so dialog text updates and billing or ad
        // callbacks land before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int saved(String key) {
        // The default -1 means the key was never written, which lets a test prove that nothing was
        // saved.
        return PreferenceStore.getInt(RuntimeEnvironment.getApplication(), key, -1);
    }

    private VoiceMainActivity launcher() {
        VoiceMainActivity activity = TestHost.launcher();
        idle();
        return activity;
    }

    private <T extends Activity> T hostWithDialog(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        // Advances the main looper clock by 300 ms rather than just idling, so work posted with a
        // delay up to that long runs before the test reads the screen's dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    @Test
    public void buyingCoinsFromTheUpgradeGate() {
        VoiceApplication.getInstance().unusedCountN = 10;
        VoiceMainActivity activity = launcher();
        activity.showUpgradeDialog();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GameBuyDialog && dialog.isShowing());
        assertEquals("Your balance: 10 characters", text(dialog, R.id.tvCoins));
        assertEquals("$0.99", text(dialog, R.id.tvPrice1000));
        assertEquals("$2.99", text(dialog, R.id.tvPrice3000));
        assertEquals("$4.99", text(dialog, R.id.tvPrice5000));
        assertEquals("$9.99", text(dialog, R.id.tvPrice10000));
        // Selects the 3000 pack. Without this the purchase click would target whatever pack the
        // dialog preselects.
        click(dialog, R.id.layoutOption3000);

        // No purchase is recorded yet, so the click credits nothing, saves nothing (the key stays
        // at -1) and leaves the dialog open.
        click(dialog, R.id.btnPurchase);
        assertEquals(10, VoiceApplication.getInstance().unusedCountN);
        assertEquals(-1, saved("can_time"));
        assertTrue(dialog.isShowing());

        BillingClientWrapper.recordPurchaseForTests("one_time_3000", "inapp");
        click(dialog, R.id.btnPurchase);
        // The 3000 pack credits 3200 on top of the starting 10, so 10 + 3200 = 3210. The 1000 and
        // 5000 packs show the same 200 extra elsewhere (1200 and 5200).
        assertEquals(3210, VoiceApplication.getInstance().unusedCountN);
        assertEquals(3210, saved("can_time"));
        assertFalse(dialog.isShowing());
        assertEquals("3210 characters left (tap to get more)",
                ((TextView) activity.findViewById(R.id.text_quota_prompt)).getText().toString());

        // Consumed: neither another buy nor the next start's restore credits it again.
        activity.showRechargeDialog();
        click(dialog, R.id.btnPurchase);
        launcher();
        assertEquals(3210, VoiceApplication.getInstance().unusedCountN);
    }

    @Test
    public void restoreAtConnectAndSubscriptionScreen() {
        // With no subscription purchased, the screen says so, and its back control finishes the
        // activity.
        SubActivity none = Robolectric.buildActivity(SubActivity.class).setup().get();
        assertEquals("No active subscription", ((TextView) none.findViewById(R.id.tv_time)).getText().toString());
        none.findViewById(R.id.fl_back).performClick();
        assertTrue(none.isFinishing());

        BillingClientWrapper.recordPurchaseForTests("one_time_5000", "inapp");
        BillingClientWrapper.recordPurchaseForTests("premium_month", "subs");
        // Launching restores purchases at connect: the 5000 pack gives 5000 + 200 = 5200 from a
        // zero balance, and the subscription sets isReady.
        launcher();
        assertEquals(5200, VoiceApplication.getInstance().unusedCountN);
        assertEquals(5200, saved("can_time"));
        assertTrue(VoiceApplication.getInstance().isReady);
        // A second launch restores again but credits nothing more, which shows the pack was
        // consumed the first time.
        launcher();
        assertEquals(5200, VoiceApplication.getInstance().unusedCountN);
        long expiry = VoiceApplication.getInstance().purchase.getExpireTime();
        SubActivity sub = Robolectric.buildActivity(SubActivity.class).setup().get();
        // The expiry shown comes from the restored subscription's expire time, formatted with
        // TimeFormatter's default pattern.
        assertEquals("Valid until: " + TimeFormatter.format(expiry, TimeFormatter.DEFAULT_PATTERN),
                ((TextView) sub.findViewById(R.id.tv_time)).getText().toString());
    }

    @Test
    public void rewardedAdFromTheLaunchersBuyDialogPaysTheLoadedConfig() {
        VoiceMainActivity activity = launcher();
        // The config loaded at launch sets 50 characters per ad, and that value is what the reward
        // below pays.
        assertEquals(50, VoiceApplication.getInstance().config.adCount);
        activity.showUpgradeDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Ads still fail to load here, so only the load-failure toast appears and the balance
        // stays 0.
        click(dialog, R.id.adNoticeText);
        assertEquals(activity.getString(R.string.ad_load_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, VoiceApplication.getInstance().unusedCountN);

        AdRequest.fillForTests = true;
        activity.showUpgradeDialog();
        click(dialog, R.id.adNoticeText);
        assertEquals(50, VoiceApplication.getInstance().unusedCountN);
        assertEquals(50, saved("can_time"));
    }

    @Test
    public void rewardedAdWithoutConfig() {
        VoiceApplication.getInstance().unusedCountN = 5;
        SubCharActivity activity = hostWithDialog(SubCharActivity.class);
        Dialog dialog = activity.charDialog;
        assertTrue(dialog.isShowing());
        assertEquals("Your balance: 5 characters", text(dialog, R.id.tv_reward_coins));
        // No config is set, so the screen offers the fallback reward of 30.
        assertEquals("Watch an ad to get 30 free characters", text(dialog, R.id.tv_watch_ad));

        click(dialog, R.id.tv_watch_ad);
        // With no fill, the click only shows the resource-a toast. Nothing is credited, and no
        // rewarded ad is kept.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.a), ShadowToast.getTextOfLatestToast());
        assertEquals(5, VoiceApplication.getInstance().unusedCountN);
        assertNull(VoiceApplication.getInstance().rewardedAd);

        AdRequest.fillForTests = true;
        click(dialog, R.id.tv_watch_ad);
        // 5 + 30 = 35, after which the hosting activity finishes.
        assertEquals(35, VoiceApplication.getInstance().unusedCountN);
        assertEquals(35, saved("can_time"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rewardedAdFromConfigDoubledForSubscribers() {
        // A config with adCount 20 pays a non-subscriber 20 from a zero balance.
        ConfigResponse config = new ConfigResponse();
        config.adCount = 20;
        VoiceApplication.getInstance().config = config;
        AdRequest.fillForTests = true;
        click(hostWithDialog(SubCharActivity.class).charDialog, R.id.tv_watch_ad);
        assertEquals(20, VoiceApplication.getInstance().unusedCountN);

        BillingClientWrapper.recordPurchaseForTests("premium_month", "subs");
        SubCharActivity subscriber = hostWithDialog(SubCharActivity.class);
        assertTrue(VoiceApplication.getInstance().isReady);
        // With the subscription restored the reward is doubled: 20 + 2 × 20 = 60.
        click(subscriber.charDialog, R.id.tv_watch_ad);
        assertEquals(60, VoiceApplication.getInstance().unusedCountN);
        assertEquals(60, saved("can_time"));
    }

    @Test
    public void coinPacksFromTheRewardDialog() {
        SubCharActivity activity = hostWithDialog(SubCharActivity.class);
        click(activity.charDialog, R.id.tv_buy_coins);
        Dialog buy = ShadowDialog.getLatestDialog();
        BillingClientWrapper.recordPurchaseForTests("one_time_1000", "inapp");
        // The 1000 pack credits 1000 + 200 = 1200 from zero, and the reward dialog still behind it
        // refreshes its balance line.
        click(buy, R.id.btnPurchase);
        assertEquals(1200, saved("can_time"));
        assertEquals("Your balance: 1200 characters", text(activity.charDialog, R.id.tv_reward_coins));
    }

    @Test
    public void musicRewardSavesMusicTime() {
        SubMusicCharActivity activity = hostWithDialog(SubMusicCharActivity.class);
        Dialog dialog = activity.musicDialog;
        // The music dialog starts with zero generations, and an unfilled ad adds none.
        assertEquals("Music generations left: 0", text(dialog, R.id.tv_music_time));
        click(dialog, R.id.tv_music_watch_ad);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.a), ShadowToast.getTextOfLatestToast());
        assertEquals(0, VoiceApplication.getInstance().musicTime);

        AdRequest.fillForTests = true;
        click(dialog, R.id.tv_music_watch_ad);
        // Each filled ad adds one music generation and saves it under "music_time", then closes
        // the dialog and finishes the activity.
        assertEquals(1, VoiceApplication.getInstance().musicTime);
        assertEquals(1, saved("music_time"));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
