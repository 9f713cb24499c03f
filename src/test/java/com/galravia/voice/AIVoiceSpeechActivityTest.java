/*
 * Runs the shared clone-screen tests against AIVoiceSpeechActivity. The base constructor gets the
 * screen's recordedPath field name, its view ids, its gate toasts, and its limit and failure
 * toasts. It overrides the default key and the coin-gate check, and adds one test for the coin
 * button.
 */
package com.galravia.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AppConstants;
import unnamed.GameBuyDialog;

/** The clone screen that clones and speaks through the speech stream service (VoiceCloneClient); its jobs are in CloneScreens. */
public class AIVoiceSpeechActivityTest extends SpeakingCloneScreens<AIVoiceSpeechActivity> {
    public AIVoiceSpeechActivityTest() {
        super(AIVoiceSpeechActivity.class, "recordedPath",
                new int[]{R.id.w, R.id.x, R.id.C, 0, 0, R.id.B, R.id.G,
                        R.id.k0, R.id.p0, R.id.Y0, R.id.z, R.id.D1},
                new int[]{R.string.d, R.string.e, R.string.f, R.string.X},
                R.string.Z, R.string.Y);
    }

    @Override
    String defaultKey() {
        return AppConstants.DEFAULT_STREAM_KEY;
    }

    @Override
    void assertBalanceGate(AIVoiceSpeechActivity activity) {
        // On this screen, a text that costs more than the balance starts SubCharActivity rather
        // than showing a dialog, so the next started activity is checked by class name.
        assertEquals("com.galravia.voice.SubCharActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void coinButtonOpensTheCoinPacks() {
        start().findViewById(R.id.f1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameBuyDialog && ShadowDialog.getLatestDialog().isShowing());
    }
}
