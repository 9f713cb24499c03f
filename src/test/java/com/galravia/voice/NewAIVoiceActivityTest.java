/*
 * Runs the shared clone and speech tests against NewAIVoiceActivity. The constructor hands the
 * base classes the screen's view ids, toast strings and sample-path field name. This class adds
 * one check of its own for the coin button, and it defines the balance gate as a redirect to
 * SubCharActivity.
 */
package com.galravia.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import unnamed.GameBuyDialog;

/** The second clone screen (ApiClient clone, ElevenLabs speech); its jobs are in CloneScreens. */
public class NewAIVoiceActivityTest extends SpeakingCloneScreens<NewAIVoiceActivity> {
    public NewAIVoiceActivityTest() {
        // The base tests read this screen's views, gate toasts, limit toast and failure toast from
        // these arguments, and they read the sample path from the "audioPath" field.
        super(NewAIVoiceActivity.class, "audioPath",
                new int[]{R.id.et_voice_name, R.id.et_voice_text, R.id.btn_select_file, 0, 0, R.id.btn_record, R.id.btn_generate,
                        R.id.iv_play, R.id.seek_bar, R.id.tv_current_time, R.id.tv_duration, R.id.layout_player},
                new int[]{R.string.enter_text, R.string.select_audio, R.string.enter_name, R.string.voice_unavailable},
                R.string.clone_limit, R.string.clone_failed);
    }

    @Override
    void assertBalanceGate(NewAIVoiceActivity activity) {
        // When the balance is too low, this screen starts SubCharActivity instead of cloning.
        assertEquals("com.galravia.voice.SubCharActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void coinButtonOpensTheCoinPacks() {
        start().findViewById(R.id.tv_upgrade).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameBuyDialog && ShadowDialog.getLatestDialog().isShowing());
    }
}
