/*
 * Adds the tests that apply only to clone screens which also record a sample and speak a text with
 * the new voice. They drive the recorder dialog, key rotation when a quota is used up, and failing
 * speech requests, using the helpers and server from CloneScreens. Failed speech is judged in one
 * place: the progress dialog closes, an error dialog shows, no result screen starts, and a balance
 * set to 500 stays at 500.
 */
package com.galravia.voice;

import static com.galravia.voice.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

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
        // The first toggle click starts recording and the second stops it. Stopping closes the
        // dialog, makes the recording the sample in the cache directory as REC_….m4a, and shows
        // the player.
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
        // Setting the used count equal to the limit leaves the first key with no quota.
        first.character_count = first.character_limit;
        app.keys = new ArrayList<>(Arrays.asList(key(USED_UP), key(SPARE)));
        app.currentKey = app.keys.get(0);
        cloneAndSpeak(start());
        // The clone moves to the second key, and the spare key holds the single voice it created.
        assertEquals(app.keys.get(1), app.currentKey);
        assertEquals(1, server.keys.get(SPARE).voices.size());
    }

    @Test
    public void anUnreadableRecordingLeavesTheScreenOpen() {
        T a = start();
        // A provider that returns null leaves the recorded file without media info, so the player
        // cannot read it. The screen must stay open.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        a.findViewById(recordId).performClick();
        Dialog recorder = ShadowDialog.getLatestDialog();
        recorder.findViewById(R.id.record_toggle).performClick();
        recorder.findViewById(R.id.record_toggle).performClick();
        assertFalse(a.isFinishing());
    }

    @Test
    public void aServerErrorOnSpeechIsNeitherSavedNorCharged() throws Exception {
        setBalance(500);
        server.premade.add(0, new StubServer.Voice()); // a voice entry without an id: speech answers 500
        T a = start();
        fillAndClone(a, media("sample.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=2"));
        assertSpeechFailed(a);
    }

    @Test
    public void aTimedOutSpeechRequestClosesItsDialog() throws Exception {
        setBalance(500);
        // readTimeoutSeconds is a public static field on the screen class, so it is set with a
        // null receiver. The finally block restores 120 so later tests get the normal timeout.
        type.getField("readTimeoutSeconds").setInt(null, 1);
        try {
            T a = start();
            fillAndClone(a, media("sample.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=2"));
            // Once the clone is stored, the server is held so that the speech request times out.
            for (boolean stored = false; !stored; Thread.sleep(50)) {
                synchronized (server) {
                    stored = !server.keys.get(keyUsed()).voices.isEmpty();
                }
            }
            // The asserts run while the test holds the server's lock, so the speech request stays
            // unanswered past the 1-second timeout.
            synchronized (server) {
                assertSpeechFailed(a);
            }
        } finally {
            type.getField("readTimeoutSeconds").setInt(null, 120);
        }
    }

    /** The speech failed: its dialog closed, the error dialog shows, no result opened and nothing was charged. */
    void assertSpeechFailed(T a) {
        // Waits for either outcome, a started result screen or a latest dialog that is no longer
        // the progress dialog, and then requires the second.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertNull(shadowOf(a).peekNextStartedActivity());
        assertFalse(((Dialog) field(a, "progressDialog")).isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The balance the test set before cloning is unchanged, so the failed speech was not
        // charged.
        assertEquals(500, app.unusedCountN);
    }
}
