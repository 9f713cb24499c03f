/*
 * Runs the shared clone-screen tests of SpeakingCloneScreens against AIVoiceActivity, supplying
 * its file-path field name, view ids, message strings and its balance-gate check. It also adds
 * tests for reaching the screen from the main screen and for the coin dialog's rewarded-ad line.
 */
package com.galravia.voice;

import static com.galravia.voice.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.GameBuyDialog;

/** The main screen's clone screen (ElevenLabs clone and speech through ApiClient); its jobs are in CloneScreens. */
public class AIVoiceActivityTest extends SpeakingCloneScreens<AIVoiceActivity> {
    public AIVoiceActivityTest() {
        super(AIVoiceActivity.class, "selectedFilePath",
                new int[]{R.id.et_aivoice_name, R.id.et_badao_text, R.id.btn_select_file, 0, 0, R.id.btn_record, R.id.clone_button,
                        R.id.btnPlayPause, R.id.progress_bar, R.id.text_view_current, R.id.text_view_duration, R.id.layout_player},
                new int[]{R.string.enter_voice_name, R.string.select_audio_file, R.string.enter_text, R.string.feature_temporarily_unavailable},
                R.string.clone_limit_per_week, R.string.upload_failed_try_recording);
    }

    @Override
    void assertBalanceGate(AIVoiceActivity activity) {
        // The gate passes only if the latest dialog is a GameBuyDialog that is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof GameBuyDialog && dialog.isShowing());
    }

    @Test
    public void mainScreenCloneButtonOpensThisScreen() {
        VoiceMainActivity main = TestHost.launcher();
        assertEquals(View.VISIBLE, main.findViewById(R.id.voice_clone_btn).getVisibility());
        main.findViewById(R.id.voice_clone_btn).performClick();
        // The click only starts an intent, which the shadow records instead of launching the
        // screen.
        assertEquals(AIVoiceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The tab's key list download ends here, not in a later test whose keys it would replace
        waitFor(() -> VoiceApplication.getInstance().keys != null);
    }

    @Test
    public void theCoinDialogsAdLineLoadsShowsAndPaysARewardedAd() {
        // Runs in two rounds. With no fill, the ad fails, so the loading dialog closes and a
        // failure toast appears. With fillForTests on, the ad loads, shows and pays, leaving
        // unusedCountN at 30.
        AIVoiceActivity a = start();
        a.findViewById(R.id.credits_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.adNoticeText).performClick();
        // Idling the main looper runs the ad callbacks posted to it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.adLoadingDialog.isShowing());
        assertEquals(a.getString(R.string.ad_load_failed), ShadowToast.getTextOfLatestToast());
        AdRequest.fillForTests = true;
        try {
            a.findViewById(R.id.credits_text).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.adNoticeText).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            AdRequest.fillForTests = false;
        }
        assertEquals(30, app.unusedCountN);
    }
}
