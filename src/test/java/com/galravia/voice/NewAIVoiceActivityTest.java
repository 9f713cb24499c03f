package com.galravia.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The second clone screen (ApiClient clone, ElevenLabs speech); its jobs are in CloneScreens. */
public class NewAIVoiceActivityTest extends CloneScreens<NewAIVoiceActivity> {
    public NewAIVoiceActivityTest() {
        super(NewAIVoiceActivity.class, "audioPath",
                new int[]{R.id.et_voice_name, R.id.et_voice_text, R.id.btn_select_file, 0, 0, R.id.btn_record, R.id.btn_generate,
                        R.id.iv_play, R.id.seek_bar, R.id.tv_current_time, R.id.tv_duration, R.id.layout_player},
                new int[]{R.string.enter_text, R.string.select_audio, R.string.enter_name, R.string.voice_unavailable},
                R.string.clone_limit, R.string.clone_failed);
    }

    @Override
    void assertBalanceGate(NewAIVoiceActivity activity) {
        assertEquals("com.galravia.voice.SubCharActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
