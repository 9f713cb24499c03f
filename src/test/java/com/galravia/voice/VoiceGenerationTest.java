/*
 * Tests the own-voice tab. `open` sets the balance, launches the main screen, switches to the tab
 * and waits for the five rows of the people list. `row` finds a laid-out row by its voice name,
 * and clicking it makes that person's key the selected one. `generate` only types and clicks, so
 * each test waits for its own signal: an activity started, a toast, a dialog, or files in the
 * cache. The server is a static field shared by the tests and is reset from TestHost before each
 * one.
 */
package com.galravia.voice;

import static com.galravia.voice.TestHost.waitFor;
import static com.galravia.voice.TextToSpeechTest.setBalance;
import static com.galravia.voice.TextToSpeechTest.tab;
import static com.galravia.voice.TextToSpeechTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import stubs.server.StubServer;
import unnamed.GameBuyDialog;
import unnamed.JsonCacheStore;
import unnamed.PreferenceStore;
import unnamed.VoiceGenerationFragment;

/** The own-voice tab: people list, each person's voices fetched with that person's key, generation and its gates. */
@RunWith(RobolectricTestRunner.class)
public class VoiceGenerationTest {
    /**
     * API keys the stub server holds for two people in the list. The assertions check that the
     * selected row's key is the one sent and charged.
     */
    static final String MARA = "sk_stub_people_4e1b7a90c3", TOBIAS = "sk_stub_people_8d3f2c61e5";
    static StubServer server;
    VoiceApplication app;
    VoiceMainActivity main;
    VoiceGenerationFragment tab;

    /**
     * Also released before the first test, so a downloader left by an earlier test class does not
     * carry into this one.
     */
    @BeforeClass
    public static void clearDownloader() {
        TestHost.releaseOkDownload();
    }

    @Before
    public void setUp() {
        server = TestHost.server();
        app = VoiceApplication.getInstance();
    }

    @After
    public void tearDown() {
        TestHost.releaseOkDownload();
    }

    /**
     * The list fills asynchronously, so the test waits for exactly 5 rows. It then idles the
     * looper so the rows are laid out for `row` to find.
     */
    void open(int balance) {
        setBalance(balance);
        main = TestHost.launcher();
        main.findViewById(R.id.tab_my_voices).performClick();
        tab = tab(main, VoiceGenerationFragment.class);
        waitFor(() -> tab.adapter.getItemCount() == 5);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles 100 ms so pending layout finishes. It then searches only the children currently
     * attached to the RecyclerView, and throws AssertionError with the name if none matches.
     */
    View row(String voiceName) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = tab.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.voice_name);
            if (name != null && name.getText().toString().equals(voiceName)) return list.getChildAt(i);
        }
        throw new AssertionError(voiceName);
    }

    void generate(String text) {
        ((EditText) tab.rootView.findViewById(R.id.edit_textInput)).setText(text);
        tab.rootView.findViewById(R.id.btn_generate_voice).performClick();
    }

    @Test
    public void ownVoiceIsSpokenWithItsOwnersKey() {
        open(1000);
        // The people list must have been fetched from this path on the stub server.
        assertTrue(server.hits.containsKey("storage.example/newPeopleKeyList2.cg"));
        row("Tobias deep").performClick();
        // Clicking rows in turn shows that the selected key follows the last row clicked.
        assertEquals(TOBIAS, tab.adapter.getSelectedApiKey());
        row("Mara storyteller").performClick();
        assertEquals(MARA, tab.adapter.getSelectedApiKey());

        String text = "Spoken with Mara's own voice.";
        generate(text);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent result = shadowOf(main).getNextStartedActivity();
        assertEquals(AIVoiceResultActivity.class.getName(), result.getComponent().getClassName());
        AiVoiceItemResponse item = (AiVoiceItemResponse) result.getSerializableExtra("result_data");
        assertEquals("clMaraStory000000001", item.voice_id);
        assertTrue(new File(item.preview_url).length() > 1000);
        // The text is 29 characters, so Mara's key is charged 29 and the balance goes from 1000 to
        // 971. That is why the label must start with "971 ".
        assertEquals(text.length(), server.keys.get(MARA).character_count);
        assertEquals(1000 - text.length(), PreferenceStore.getInt(app, "can_time", 0));
        assertTrue(((TextView) tab.rootView.findViewById(R.id.tv_remaining_time)).getText().toString().startsWith((1000 - text.length()) + " "));
        File[] stored = new File(app.getCacheDir(), item.voice_id).listFiles();
        // The saved JSON in the folder named for the voice id must keep the exact text that was
        // spoken.
        assertEquals(text, JsonCacheStore.INSTANCE.readItem(stored[0].getPath()).content);
    }

    @Test
    public void gatesStopGeneration() {
        // The gates are hit in this order: empty text gives a toast, text over a zero balance
        // gives the buy dialog, no selected voice gives a toast, a blocked device gives a toast,
        // and a key without enough characters gives the error dialog.
        open(0);
        generate("");
        assertEquals(app.getString(R.string.toast_input_text), toast());
        generate("More than an empty balance.");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameBuyDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        setBalance(1000);
        generate("More than an empty balance.");
        assertEquals(app.getString(R.string.toast_select_voice), toast());

        row("Tobias deep").performClick();
        // Sets a fixed device id and loads dnList from the stub data folder. The cannot-use toast
        // shows that the tab checks the device against app.dnItems.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "c0ffee00d15ab1ed");
        app.dnItems = JsonCacheStore.INSTANCE.readDnItemList(System.getProperty("stub.data") + "/dnList.cg");
        generate("More than an empty balance.");
        assertEquals(app.getString(R.string.txt_cannot_use), toast());

        // Tobias's key has 100 characters left: 200 are refused, the error dialog shows and nothing is charged.
        app.dnItems = null;
        generate("x".repeat(200));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && app.getString(R.string.txt_api_finished).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // 19900 is the key's count before the request, so the refused 200 characters were not
        // added.
        assertEquals(19900, server.keys.get(TOBIAS).character_count);
        assertEquals(1000, app.unusedCountN);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Waits for the progress dialog to close, then expects the error dialog, an unchanged balance
     * of 1000 and no result screen.
     */
    void generateAndWait(String text) {
        generate(text);
        waitFor(() -> !tab.progressDialog.isShowing());
        assertEquals(app.getString(R.string.txt_api_finished), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1000, app.unusedCountN);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void failedGenerationEndsItsDialogAndLeavingKeepsTheResult() {
        open(1000);
        row("Mara storyteller").performClick();
        String text = "Spoken after the tab is gone.";
        // A server error (500) is no audio: the error dialog shows, nothing is saved or charged.
        java.util.List<StubServer.Voice> own = server.keys.get(MARA).voices;
        // Per the comment above, a null voice list is what turns this request into a 500. It is
        // put back afterwards so the later steps can find Mara's voice again.
        server.keys.get(MARA).voices = null;
        generateAndWait(text);
        // listFiles gives null when the folder does not exist, so nothing was saved for the voice.
        assertNull(new File(app.getCacheDir(), "clMaraStory000000001").listFiles());
        server.keys.get(MARA).voices = own;
        // A timeout does the same.
        VoiceGenerationFragment.readTimeoutSeconds = 1;
        try {
            synchronized (server) {
                generateAndWait(text);
            }
        } finally {
            // Restored in finally so a failed assertion does not leave later tests with a 1-second
            // timeout.
            VoiceGenerationFragment.readTimeoutSeconds = 120;
        }
        // The tab goes while the speech is made: the result is still saved and charged, and nothing crashes.
        synchronized (server) {
            generate(text);
            main.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        }
        waitFor(() -> new File(app.getCacheDir(), "clMaraStory000000001").listFiles() != null);
        // Idles 500 ms so that any callbacks posted for the removed tab run, and a crash would
        // surface here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 29 characters again, so 971 must be stored even though the tab is gone.
        assertEquals(1000 - text.length(), PreferenceStore.getInt(app, "can_time", 0));
    }
}
