/*
 * Checks the trim tool screen: a clip comes in as the "url" extra, two seek bars set the range,
 * and start cuts that range into the public Downloads folder through the ffmpeg stub. `open` waits
 * until the screen knows the clip's length, because the assertions on labels and the cut depend on
 * it. The other tests cover a range the screen refuses, an ffmpeg failure that must leave no
 * result, opening without a url, and releasing the player on teardown.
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VoiceActionTimeActivityTest extends ToolMedia {

    /**
     * The duration is only known once the clip has loaded, so every test goes through this wait
     * before touching the bars.
     */
    private VoiceActionTimeActivity open(String url) throws Exception {
        VoiceActionTimeActivity activity = Robolectric.buildActivity(VoiceActionTimeActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        waitFor(() -> activity.totalSeconds > 0);
        return activity;
    }

    @Test
    public void cutsTheChosenRangeIntoDownloads() throws Exception {
        VoiceActionTimeActivity activity = open(audio("a.mp3", 4, 440));
        activity.findViewById(R.id.play_button).performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals("00:04", ((TextView) activity.findViewById(R.id.duration_text)).getText().toString());

        ((SeekBar) activity.findViewById(R.id.end_seek_bar)).setProgress(25);
        assertEquals("00:01", ((TextView) activity.findViewById(R.id.end_time_text)).getText().toString());
        activity.findViewById(R.id.start).performClick();
        // The progress view must show at once, before the cut finishes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        waitFor(() -> activity.findViewById(R.id.result_view).getVisibility() == View.VISIBLE);

        String out = ((TextView) activity.findViewById(R.id.path_view)).getText().toString();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertEquals(downloads, new File(out).getParentFile());
        assertEquals(3.0, seconds(out), 0.1);
        // the percentage is of the three cut seconds, not of the whole clip
        assertEquals("100%", ((TextView) activity.findViewById(R.id.progress_text)).getText().toString());
    }

    /**
     * The end bar at 80 and the start bar at 20 must be refused with the end_time_large toast.
     * This fits the first test's reading of the end bar as time taken off the end. Nothing starts,
     * so the progress view stays gone.
     */
    @Test
    public void startAfterEndIsRefused() throws Exception {
        VoiceActionTimeActivity activity = open(audio("a.mp3", 4, 440));
        ((SeekBar) activity.findViewById(R.id.end_seek_bar)).setProgress(80);
        ((SeekBar) activity.findViewById(R.id.start_seek_bar)).setProgress(20);
        activity.findViewById(R.id.start).performClick();
        assertEquals(activity.getString(R.string.end_time_large), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aFailedRunShowsNoResult() throws Exception {
        // The file holds plain text, so ffmpeg fails on it. `open` waits for a positive duration,
        // so the file is passed through playable before the screen gets it.
        File notAudio = Files.createTempFile("broken", ".mp3").toFile();
        Files.writeString(notAudio.toPath(), "not audio");
        VoiceActionTimeActivity activity = open(playable(notAudio.getPath(), 2));
        activity.findViewById(R.id.start).performClick();
        // Waits for the "failed with returnCode" line under tag "TAG", so the checks below run
        // only after the failure has reached the screen.
        waitFor(() -> ShadowLog.getLogsForTag("TAG").stream().anyMatch(l -> l.msg.contains("failed with returnCode")));
        assertEquals(View.GONE, activity.findViewById(R.id.result_view).getVisibility());
        // The path text must stay empty, so no output path is shown for a failed run.
        assertFalse(((TextView) activity.findViewById(R.id.path_view)).getText().length() > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(activity.getString(R.string.tool_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensWithoutAUrl() {
        // Has no assertion: it passes as long as building the screen without a url throws nothing.
        Robolectric.buildActivity(VoiceActionTimeActivity.class, new Intent()).setup();
    }

    @Test
    public void leavingReleasesThePlayer() throws Exception {
        ActivityController<VoiceActionTimeActivity> screen = Robolectric.buildActivity(VoiceActionTimeActivity.class,
                new Intent().putExtra("url", audio("a.mp3", 4, 440))).setup();
        VoiceActionTimeActivity activity = screen.get();
        waitFor(() -> activity.totalSeconds == 4);
        activity.findViewById(R.id.play_button).performClick();
        // Tearing down after play must end the MediaPlayer and leave no message with what 1 queued
        // on the handler.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mediaPlayer).getState());
        assertFalse(activity.handler.hasMessages(1));
    }
}
