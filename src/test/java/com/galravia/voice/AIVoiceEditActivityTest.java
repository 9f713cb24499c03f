/*
 * Checks that each tool button of AIVoiceEditActivity starts its tool screen carrying the voice
 * result. The result's preview_url is an audio file made by ToolMedia. Three buttons pass it as
 * the url extra, and the mix button passes the whole result. Two video buttons first open a video
 * picker, then start a screen with the picked file as url; the dubbing one also passes the voice
 * as voiceUrl.
 */
package com.galravia.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * Robolectric runs the activities on the JVM with shadowed framework classes.
 */
@RunWith(RobolectricTestRunner.class)
public class AIVoiceEditActivityTest extends ToolMedia {

    @Test
    public void opensEachToolOnTheResult() throws Exception {
        AiVoiceItemResponse result = new AiVoiceItemResponse();
        result.preview_url = audio("voice.mp3", 1, 440);
        result.content = "hello";
        AIVoiceEditActivity activity = Robolectric.buildActivity(AIVoiceEditActivity.class,
                new Intent().putExtra("result_data", result)).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // The arrays are paired by index: button i must start tools[i].
        int[] buttons = {R.id.edit_time, R.id.edit_speed, R.id.edit_compress};
        Class<?>[] tools = {VoiceActionTimeActivity.class, VoiceActionSpeedActivity.class, VoiceActionCompressActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // Each call takes the next recorded intent, so every check sees only what its own
            // click started.
            Intent started = shadow.getNextStartedActivity();
            assertEquals(tools[i].getName(), started.getComponent().getClassName());
            assertEquals(result.preview_url, started.getStringExtra("url"));
        }
        activity.findViewById(R.id.edit_mix).performClick();
        Intent mix = shadow.getNextStartedActivity();
        assertEquals(VoiceActionMixActivity.class.getName(), mix.getComponent().getClassName());
        assertEquals(result.preview_url, ((AiVoiceItemResponse) mix.getSerializableExtra("result_data")).preview_url);

        // A real video file from ToolMedia, picked by both video buttons below.
        String video = video();
        activity.findViewById(R.id.edit_video_audio).performClick();
        // The picker is started for a result; receiveResult then feeds it a file Uri as if a video
        // had been chosen.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals("video/*", picker.getType());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(video))));
        Intent extract = shadow.getNextStartedActivity();
        assertEquals(TransActionMp3Activity.class.getName(), extract.getComponent().getClassName());
        assertEquals(video, extract.getStringExtra("url"));

        activity.findViewById(R.id.edit_video_voice).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(video))));
        Intent dub = shadow.getNextStartedActivity();
        assertEquals(TransActionVideoMp3Activity.class.getName(), dub.getComponent().getClassName());
        assertEquals(video, dub.getStringExtra("url"));
        assertEquals(result.preview_url, dub.getStringExtra("voiceUrl"));
    }
}
