/*
 * Tests the screen that turns a clip's audio into a separate file saved to public Downloads.
 * describe registers the clip's duration, width, height and a blue first frame with the shadow
 * retriever, so the screen's preview can be compared pixel for pixel. Each test builds the screen
 * with the path in the "url" extra, waits for the result overlay, then uses ffprobe to check the
 * output's streams and length. A file holding no media shows the failure path through
 * failsVisibly.
 */
package com.galravia.voice;

import static com.galravia.voice.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TransActionMp3ActivityTest extends ToolMedia {

    /** The video's metadata and first frame, as the platform's retriever would read them. */
    static Bitmap describe(String video) throws Exception {
        // The metadata must be registered under the same data source the screen opens, so it is
        // built from the same path.
        DataSource source = DataSource.toDataSource(video);
        // The first line of the csv output holds the picture stream's width and height, e.g.
        // "160,120" for the default clip.
        String[] size = probe(video, "stream=width,height").split("\n")[0].split(",");
        // ffprobe gives seconds; the retriever reports milliseconds, so 2.0 s becomes "2000".
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(Math.round(seconds(video) * 1000)));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, size[0]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, size[1]);
        Bitmap frame = Bitmap.createBitmap(Integer.parseInt(size[0]), Integer.parseInt(size[1]), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The frame at time 0 is the one the preview is expected to show; it is returned so tests
        // can compare it with the ImageView's bitmap.
        ShadowMediaMetadataRetriever.addFrame(source, 0, frame);
        return frame;
    }

    @Test
    public void extractsTheVideosAudio() throws Exception {
        String video = video();
        Bitmap frame = describe(video);
        TransActionMp3Activity activity = Robolectric.buildActivity(TransActionMp3Activity.class,
                new Intent().putExtra("url", video)).setup().get();
        // The overlay appears when conversion has finished, which happens on a background thread.
        waitFor(() -> activity.findViewById(R.id.overlay).getVisibility() == View.VISIBLE);

        assertTrue(frame.sameAs(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.thumbnail)).getDrawable()).getBitmap()));
        assertEquals(View.GONE, activity.findViewById(R.id.progressContainer).getVisibility());
        String out = ((TextView) activity.findViewById(R.id.doneText)).getText().toString();
        // The output path is shown on screen, and its parent must be the public Downloads folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), new File(out).getParentFile());
        // Only an audio stream is left: the picture is dropped.
        assertEquals("audio", probe(out, "stream=codec_type"));
        assertEquals(2.0, seconds(out), 0.1);
    }

    /** The preview fits inside its frame; a clip under one second still converts. */
    @Test
    public void aShortWideClipFitsItsFrame() throws Exception {
        // A 480x120 picture lasting half a second tests both the preview's scaling and a length
        // below one second.
        String video = video("Wide clip.mp4", "d=0.5:s=480x120");
        describe(video);
        TransActionMp3Activity activity = Robolectric.buildActivity(TransActionMp3Activity.class,
                new Intent().putExtra("url", video)).setup().get();
        waitFor(() -> activity.findViewById(R.id.overlay).getVisibility() == View.VISIBLE);
        View frame = activity.findViewById(R.id.previewFrame);
        ViewGroup.LayoutParams preview = activity.findViewById(R.id.thumbnail).getLayoutParams();
        // Both layout sides are checked against the frame's measured size, so the 4:1 picture has
        // to be scaled down to fit.
        assertTrue(preview.width <= frame.getWidth() && preview.height <= frame.getHeight());
        assertEquals(0.5, seconds(((TextView) activity.findViewById(R.id.doneText)).getText().toString()), 0.1);
    }

    @Test
    public void extractsFromAnAudioOnlyFile() throws Exception {
        String sound = audio("voice only.mp3", 2, 440);
        // An audio-only file gets only a duration registered, with no size or frame, and still
        // converts to 2 s.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(sound), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        TransActionMp3Activity activity = Robolectric.buildActivity(TransActionMp3Activity.class,
                new Intent().putExtra("url", sound)).setup().get();
        waitFor(() -> activity.findViewById(R.id.overlay).getVisibility() == View.VISIBLE);
        assertEquals(2.0, seconds(((TextView) activity.findViewById(R.id.doneText)).getText().toString()), 0.1);
    }

    @Test
    public void aFailedRunSaysSo() throws Exception {
        // The broken file is registered with the player, so the screen accepts it and only
        // FFmpeg's run fails.
        String file = broken("broken.mp4");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        failsVisibly(Robolectric.buildActivity(TransActionMp3Activity.class, new Intent().putExtra("url", file)).setup().get(), R.id.progressContainer);
    }
}
