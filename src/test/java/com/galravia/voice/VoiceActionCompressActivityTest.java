/*
 * Tests the audio compressor screen: it loads the file from the "url" extra into a player,
 * re-encodes it at a seek-bar percentage into public Downloads, and releases its player and
 * handler on destroy. The tests wait for the duration fields to be set from the registered media
 * info before they click, because both encoding and playback read that state. The output's bitrate
 * and length are checked with ffprobe.
 */
package com.galravia.voice;

import static com.galravia.voice.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VoiceActionCompressActivityTest extends ToolMedia {

    @Test
    public void reencodesAtTheChosenBitrate() throws Exception {
        VoiceActionCompressActivity activity = Robolectric.buildActivity(VoiceActionCompressActivity.class,
                new Intent().putExtra("url", audio("a.mp3", 4, 440))).setup().get();
        // The 4 s tone is registered as 4000 ms, so the screen's duration in seconds reaches 4
        // once the player is prepared.
        waitFor(() -> activity.durationSeconds == 4);
        activity.findViewById(R.id.play_pause_button).performClick();
        assertTrue(activity.mediaPlayer.isPlaying());

        ((SeekBar) activity.findViewById(R.id.sb_bitrate_editor)).setProgress(20);
        assertEquals("20%", ((TextView) activity.findViewById(R.id.txt_bitrate_label)).getText().toString());
        activity.findViewById(R.id.sb_re_edit).performClick();
        // The progress area shows as soon as the run starts, before the background encode ends.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_progress).getVisibility());
        // The play button appears when the encode has finished.
        waitFor(() -> activity.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);

        String out = ((TextView) activity.findViewById(R.id.txt_result)).getText().toString();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), new File(out).getParentFile());
        assertEquals(48000, Integer.parseInt(probe(out, "format=bit_rate")), 2000);
        assertEquals(4.0, seconds(out), 0.1);
        // The progress text keeps its percent sign after the run.
        assertTrue(((TextView) activity.findViewById(R.id.txt_progress)).getText().toString().endsWith("%"));
    }

    /** A clip under one second, named with a space, still compresses. */
    @Test
    public void compressesAShortClipNamedWithASpace() throws Exception {
        VoiceActionCompressActivity activity = Robolectric.buildActivity(VoiceActionCompressActivity.class,
                new Intent().putExtra("url", audio("short clip.mp3", 0.5, 440))).setup().get();
        // Waits on milliseconds because the clip lasts only half a second (500 ms).
        waitFor(() -> activity.durationMs == 500);
        activity.findViewById(R.id.sb_re_edit).performClick();
        waitFor(() -> activity.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
        assertEquals(0.5, seconds(((TextView) activity.findViewById(R.id.txt_result)).getText().toString()), 0.1);
    }

    @Test
    public void opensWithoutAUrl() {
        // With no "url" extra, setup must complete without throwing.
        Robolectric.buildActivity(VoiceActionCompressActivity.class, new Intent()).setup();
    }

    @Test
    public void leavingReleasesThePlayer() throws Exception {
        ActivityController<VoiceActionCompressActivity> screen = Robolectric.buildActivity(VoiceActionCompressActivity.class,
                new Intent().putExtra("url", audio("a.mp3", 4, 440))).setup();
        VoiceActionCompressActivity activity = screen.get();
        waitFor(() -> activity.durationSeconds == 4);
        activity.findViewById(R.id.play_pause_button).performClick();
        // Runs the full teardown while playback is running; afterwards the player must be released
        // (END) and no message with what 1 may remain on the handler.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mediaPlayer).getState());
        assertFalse(activity.handler.hasMessages(1));
    }

    @Test
    public void aFailedRunSaysSo() throws Exception {
        VoiceActionCompressActivity activity = Robolectric.buildActivity(VoiceActionCompressActivity.class,
                new Intent().putExtra("url", broken("broken.mp3"))).setup().get();
        activity.findViewById(R.id.sb_re_edit).performClick();
        failsVisibly(activity, R.id.rl_progress);
    }
}
