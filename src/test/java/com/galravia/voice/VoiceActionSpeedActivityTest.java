/*
 * Checks the speed tool screen, which takes a clip as the "url" extra, plays it, and on confirm
 * writes a re-timed copy into the public Downloads folder through the ffmpeg stub. The
 * clip-making, duration-reading and failure helpers come from ToolMedia, which this class extends.
 * The remaining tests cover opening without a url, releasing the player on teardown, and a run on
 * a broken file.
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
public class VoiceActionSpeedActivityTest extends ToolMedia {

    @Test
    public void doubleSpeedHalvesTheClip() throws Exception {
        VoiceActionSpeedActivity activity = Robolectric.buildActivity(VoiceActionSpeedActivity.class,
                new Intent().putExtra("url", audio("a.mp3", 4, 440))).setup().get();
        // The duration arrives asynchronously, so play is pressed only after it reads 4 seconds.
        waitFor(() -> activity.durationSeconds == 4);
        activity.findViewById(R.id.play_button).performClick();
        assertTrue(activity.mediaPlayer.isPlaying());

        ((SeekBar) activity.findViewById(R.id.speed_seek_bar)).setProgress(20);
        assertEquals("2.0x", ((TextView) activity.findViewById(R.id.speed_label)).getText().toString());
        activity.findViewById(R.id.confirmed_button).performClick();
        // The loading layout must show at once, while the conversion is still running off the main
        // thread.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_loading_layout).getVisibility());
        waitFor(() -> activity.findViewById(R.id.result_panel_container).getVisibility() == View.VISIBLE);

        String out = ((TextView) activity.findViewById(R.id.output_path_text)).getText().toString();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), new File(out).getParentFile());
        // At 2.0x the 4-second clip should come out about 2 seconds long, within 0.1.
        assertEquals(2.0, seconds(out), 0.1);
        assertTrue(((TextView) activity.findViewById(R.id.progress_text)).getText().toString().endsWith("%"));
    }

    @Test
    public void opensWithoutAUrl() {
        // Has no assertion: it passes as long as building the screen without a url throws nothing.
        Robolectric.buildActivity(VoiceActionSpeedActivity.class, new Intent()).setup();
    }

    @Test
    public void leavingReleasesThePlayer() throws Exception {
        ActivityController<VoiceActionSpeedActivity> screen = Robolectric.buildActivity(VoiceActionSpeedActivity.class,
                new Intent().putExtra("url", audio("a.mp3", 4, 440))).setup();
        VoiceActionSpeedActivity activity = screen.get();
        waitFor(() -> activity.durationSeconds == 4);
        activity.findViewById(R.id.play_button).performClick();
        // Tearing the screen down must end the MediaPlayer (END state) and leave no message with
        // what 1 queued on the activity's handler, so nothing fires after destroy.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mediaPlayer).getState());
        assertFalse(activity.handler.hasMessages(1));
    }

    @Test
    public void aFailedRunSaysSo() throws Exception {
        VoiceActionSpeedActivity activity = Robolectric.buildActivity(VoiceActionSpeedActivity.class,
                new Intent().putExtra("url", broken("broken.mp3"))).setup().get();
        // Confirming on the broken clip must end in a visible failure; failsVisibly is given the
        // loading layout's id to check.
        activity.findViewById(R.id.confirmed_button).performClick();
        failsVisibly(activity, R.id.page_loading_layout);
    }
}
