package com.galravia.voice;

import static com.galravia.voice.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VoiceActionCompressActivityTest extends ToolMedia {

    @Test
    public void reencodesAtTheChosenBitrate() throws Exception {
        VoiceActionCompressActivity activity = Robolectric.buildActivity(VoiceActionCompressActivity.class,
                new Intent().putExtra("url", audio("a.mp3", 4, 440))).setup().get();
        waitFor(() -> activity.durationSeconds == 4);
        activity.findViewById(0x7f080103).performClick();
        assertTrue(activity.mediaPlayer.isPlaying());

        ((SeekBar) activity.findViewById(R.id.sb_bitrate_editor)).setProgress(20);
        assertEquals("20%", ((TextView) activity.findViewById(R.id.txt_bitrate_label)).getText().toString());
        activity.findViewById(R.id.sb_re_edit).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_progress).getVisibility());
        waitFor(() -> activity.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);

        String out = ((TextView) activity.findViewById(R.id.txt_result)).getText().toString();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), new File(out).getParentFile());
        assertEquals(48000, Integer.parseInt(probe(out, "format=bit_rate")), 2000);
        assertEquals(4.0, seconds(out), 0.1);
        assertTrue(((TextView) activity.findViewById(R.id.txt_progress)).getText().toString().endsWith("%"));
    }
}
