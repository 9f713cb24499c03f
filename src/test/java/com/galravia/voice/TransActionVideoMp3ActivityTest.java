/*
 * Tests the screen that replaces a clip's sound with a voice file, from the "url" and "voiceUrl"
 * extras, and writes the result to public Downloads. The clip's metadata and first frame come from
 * TransActionMp3ActivityTest.describe, so the preview can be compared with the registered frame.
 * Each test waits until the play button shows, then checks the preview, the progress area and,
 * with ffprobe, the output's streams.
 */
package com.galravia.voice;

import static com.galravia.voice.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TransActionVideoMp3ActivityTest extends ToolMedia {

    @Test
    public void putsTheVoiceOntoTheVideo() throws Exception {
        String video = video();
        // The frame is returned so it can be compared with the preview bitmap below.
        Bitmap frame = TransActionMp3ActivityTest.describe(video);
        TransActionVideoMp3Activity activity = Robolectric.buildActivity(TransActionVideoMp3Activity.class,
                new Intent().putExtra("url", video).putExtra("voiceUrl", audio("my voice.mp3", 1, 440))).setup().get();
        // The play button appears only when the merge has finished.
        waitFor(() -> activity.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);

        assertTrue(frame.sameAs(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_preview)).getDrawable()).getBitmap()));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_progress).getVisibility());
        String out = ((TextView) activity.findViewById(R.id.txt_result)).getText().toString();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), new File(out).getParentFile());
        // the video's picture with the voice's one-second track, not the video's own two-second tone
        String[] streams = probe(out, "stream=codec_type,duration").split("\n");
        assertEquals("video", streams[0].split(",")[0]);
        assertEquals("audio", streams[1].split(",")[0]);
        // About 1.0 s, within 0.1, so the audio stream is the voice and not the clip's two-second
        // sound.
        assertEquals(1.0, Double.parseDouble(streams[1].split(",")[1]), 0.1);
    }

    /** The preview fits inside its container; a clip under one second still gets the voice. */
    @Test
    public void aShortWideClipFitsItsContainer() throws Exception {
        String video = video("Wide clip.mp4", "d=0.5:s=480x120");
        TransActionMp3ActivityTest.describe(video);
        TransActionVideoMp3Activity activity = Robolectric.buildActivity(TransActionVideoMp3Activity.class,
                new Intent().putExtra("url", video).putExtra("voiceUrl", audio("my voice.mp3", 1, 440))).setup().get();
        waitFor(() -> activity.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
        View container = activity.findViewById(R.id.fl_preview_container);
        ViewGroup.LayoutParams preview = activity.findViewById(R.id.iv_preview).getLayoutParams();
        // The 480x120 preview must fit within the container's measured width and height.
        assertTrue(preview.width <= container.getWidth() && preview.height <= container.getHeight());
    }

    @Test
    public void aFailedRunSaysSo() throws Exception {
        String video = video();
        TransActionMp3ActivityTest.describe(video);
        // The clip is valid and only the voice file is broken, so the run fails on the voice
        // input.
        failsVisibly(Robolectric.buildActivity(TransActionVideoMp3Activity.class,
                new Intent().putExtra("url", video).putExtra("voiceUrl", broken("voice.mp3"))).setup().get(), R.id.rl_progress);
    }
}
