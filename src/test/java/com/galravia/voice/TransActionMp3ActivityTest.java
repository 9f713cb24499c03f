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
    static Bitmap describe(String video) {
        DataSource source = DataSource.toDataSource(video);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addFrame(source, 0, frame);
        return frame;
    }

    @Test
    public void extractsTheVideosAudio() throws Exception {
        String video = video();
        Bitmap frame = describe(video);
        TransActionMp3Activity activity = Robolectric.buildActivity(TransActionMp3Activity.class,
                new Intent().putExtra("url", video)).setup().get();
        waitFor(() -> activity.findViewById(R.id.overlay).getVisibility() == View.VISIBLE);

        assertTrue(frame.sameAs(((BitmapDrawable) ((ImageView) activity.findViewById(R.id.thumbnail)).getDrawable()).getBitmap()));
        assertEquals(View.GONE, activity.findViewById(R.id.progressContainer).getVisibility());
        String out = ((TextView) activity.findViewById(R.id.doneText)).getText().toString();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), new File(out).getParentFile());
        assertEquals("audio", probe(out, "stream=codec_type"));
        assertEquals(2.0, seconds(out), 0.1);
    }
}
