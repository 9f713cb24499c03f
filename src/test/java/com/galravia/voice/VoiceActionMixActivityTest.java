/*
 * Tests the screen that mixes picked audio files into one file in public Downloads. Files reach
 * its list through the system content picker or directly through onActivityResult, and the list
 * has to hold every file before mixing starts. The screen shows progress while FFmpeg runs and a
 * header with the result path when it ends; broken inputs show the failure path through
 * failsVisibly.
 */
package com.galravia.voice;

import static com.galravia.voice.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VoiceActionMixActivityTest extends ToolMedia {

    @Test
    public void mixesPickedFilesWithAmix() throws Exception {
        // Write permission is granted first so the result can be saved to shared storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AiVoiceItemResponse result = new AiVoiceItemResponse();
        // The screen is opened with an empty result object in the "result_data" extra.
        VoiceActionMixActivity activity = Robolectric.buildActivity(VoiceActionMixActivity.class,
                new Intent().putExtra("result_data", result)).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_normal);
        // Each pass picks one file: a 2 s 440 Hz tone, then a 3 s 660 Hz tone.
        for (String path : new String[]{audio("a.mp3", 2, 440), audio("b.mp3", 3, 660)}) {
            activity.findViewById(R.id.add_item_view).performClick();
            // The add button must start a GET_CONTENT picker for audio; its result is returned
            // with the file's URI.
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            assertEquals("audio/*", picker.getType());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
            // Waits until every row is laid out as a child view, since the rows are read below
            // with getChildAt.
            waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() == list.getAdapter().getItemCount());
        }
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_layout).getVisibility());
        // Rows keep the order they were picked in and show the file's name.
        assertEquals("b.mp3", ((TextView) list.getChildAt(1).findViewById(R.id.item_name_view)).getText().toString());

        activity.findViewById(R.id.start_mix_view).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_layout).getVisibility());
        waitFor(() -> activity.findViewById(R.id.filter_header_view).getVisibility() == View.VISIBLE);
        String out = ((TextView) activity.findViewById(R.id.result_text_view)).getText().toString();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), new File(out).getParentFile());
        // The mix lasts 3.0 s, the longer input's length, matching amix's default of running as
        // long as its longest input.
        assertEquals(3.0, seconds(out), 0.1);
    }

    @Test
    public void aFileThePlayerCannotOpenIsNotListed() throws Exception {
        VoiceActionMixActivity activity = Robolectric.buildActivity(VoiceActionMixActivity.class,
                new Intent().putExtra("result_data", new AiVoiceItemResponse())).setup().get();
        // An empty temp file with no media info registered for it, so the player cannot open it.
        File unknown = File.createTempFile("unknown", ".mp3");
        // Results are fed straight to onActivityResult, without starting a picker.
        activity.onActivityResult(666, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(unknown)));
        activity.onActivityResult(666, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(audio("a.mp3", 2, 440)))));
        RecyclerView list = activity.findViewById(R.id.rv_normal);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // The list holds only the playable file.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aFailedRunSaysSo() throws Exception {
        VoiceActionMixActivity activity = Robolectric.buildActivity(VoiceActionMixActivity.class,
                new Intent().putExtra("result_data", new AiVoiceItemResponse())).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_normal);
        for (int n = 1; n <= 2; n++) {
            // The broken files are registered with the player, so both are listed and only the mix
            // run fails.
            activity.onActivityResult(666, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(broken(n + ".mp3")))));
            // A final copy of the loop counter for the lambda below.
            int count = n;
            waitFor(() -> list.getAdapter().getItemCount() == count);
        }
        // Mixing two listed files that hold no media must fail visibly and hide the progress
        // layout.
        activity.findViewById(R.id.start_mix_view).performClick();
        failsVisibly(activity, R.id.progress_layout);
    }
}
