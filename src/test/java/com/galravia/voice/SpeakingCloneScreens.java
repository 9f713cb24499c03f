package com.galravia.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.server.StubServer;
import unnamed.RecordDialog;

/**
 * The jobs of the clone screens that also record a sample and speak a text with the new voice.
 */
public abstract class SpeakingCloneScreens<T extends Activity> extends CloneScreens<T> {

    SpeakingCloneScreens(Class<T> type, String pathField, int[] views, int[] gateToasts, int limitToast, int failedToast) {
        super(type, pathField, views, gateToasts, limitToast, failedToast);
    }

    @Test
    public void recordButtonOpensTheRecorderAndTheRecordingBecomesTheSample() throws Exception {
        T a = start();
        a.findViewById(recordId).performClick();
        Dialog recorder = ShadowDialog.getLatestDialog();
        assertTrue(recorder instanceof RecordDialog && recorder.isShowing());
        recorder.findViewById(R.id.record_toggle).performClick();
        recorder.findViewById(R.id.record_toggle).performClick();
        assertFalse(recorder.isShowing());
        String path = field(a, pathField);
        assertTrue(path, path.startsWith(a.getCacheDir().getPath() + "/REC_") && path.endsWith(".m4a"));
        assertEquals(View.VISIBLE, a.findViewById(playerId).getVisibility());
    }

    @Test
    public void usedUpQuotaMovesToTheNextKeyAndRetries() throws Exception {
        setBalance(500);
        StubServer.Key first = server.keys.get(USED_UP);
        first.character_count = first.character_limit;
        app.keys = new ArrayList<>(Arrays.asList(key(USED_UP), key(SPARE)));
        app.currentKey = app.keys.get(0);
        cloneAndSpeak(start());
        assertEquals(app.keys.get(1), app.currentKey);
        assertEquals(1, server.keys.get(SPARE).voices.size());
    }

}
