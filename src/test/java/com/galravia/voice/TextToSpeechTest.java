/*
 * Tests the stock-voice tab end to end against StubServer, which records hits, request bodies and
 * per-key character counts. Each test builds the launcher through TestHost, sets a starting
 * balance and waits for the tab's four voices, then drives clicks and checks the toasts, dialogs,
 * started intents, cache files and server counters that result. setUp starts and resets the server
 * before every test, and the static OkDownload singleton is cleared before the class and after
 * each test, because every new application sets it again. The static readTimeoutSeconds and
 * AdRequest.fillForTests are shared state that tests change and must put back.
 */
package com.galravia.voice;

import static com.galravia.voice.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubs.server.StubServer;
import unnamed.GameBuyDialog;
import unnamed.JsonCacheStore;
import unnamed.PreferenceStore;
import unnamed.TextToSpeechFragment;

/** The stock-voice tab: key list and key check, voices, preview, generation, its gates and the saved balance. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class TextToSpeechTest {
    /**
     * Two key strings that StubServer also knows, so tests can read and change each key's usage
     * through server.keys.
     */
    static final String KEY_A = "sk_stub_a7f3c19e02d84b6a", KEY_B = "sk_stub_b2e8d07c51f94a3d";
    /**
     * Static so the static helpers can reach it; setUp replaces it before every test.
     */
    static StubServer server;
    VoiceApplication app;
    VoiceMainActivity main;

    /**
     * Clears a singleton that an earlier test class may have left behind, before this class's
     * first application is created.
     */
    @BeforeClass
    public static void clearDownloader() {
        TestHost.releaseOkDownload();
    }

    @Before
    public void setUp() {
        server = TestHost.server();
        app = VoiceApplication.getInstance();
        // Every data source the shadow player opens reports 4000 ms of audio with no preparation
        // delay, so previews start as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /** Each test's application sets OkDownload's singleton again; the previous one must go first. */
    @After
    public void tearDown() {
        TestHost.releaseOkDownload();
        // A static flag outlives the test, so it is reset here.
        AdRequest.fillForTests = false;
    }

    /**
     * Sets the live field and the saved "can_time" preference together, so both the running tab
     * and a newly created application see the same balance.
     */
    static void setBalance(int balance) {
        VoiceApplication.getInstance().unusedCountN = balance;
        PreferenceStore.putInt(VoiceApplication.getInstance(), "can_time", balance);
    }

    /**
     * Returns the first fragment of the given type; if none is attached, the AssertionError names
     * the type it looked for.
     */
    static <T extends Fragment> T tab(VoiceMainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The balance is set before launch so the tab shows it from its first layout; the wait for
     * four voices also covers the key check and the voice download.
     */
    TextToSpeechFragment open(int balance) {
        setBalance(balance);
        main = TestHost.launcher();
        TextToSpeechFragment tts = tab(main, TextToSpeechFragment.class);
        waitFor(() -> tts.voiceAdapter.getItemCount() == 4);
        return tts;
    }

    /**
     * Idles 100 ms first so RecyclerView binds its rows; an unbound position would give a null
     * holder.
     */
    RecyclerView.ViewHolder row(TextToSpeechFragment tts, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return tts.voiceList.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void stockVoiceIsSpokenSavedAndShown() throws Exception {
        // The balance of 1000 is enough for the 32-character text, which leaves 968 after
        // generation.
        TextToSpeechFragment tts = open(1000);
        // Key rotation: the first key is nearly used up, so the second one is checked and used.
        assertEquals(KEY_B, tts.apiKey);
        assertTrue(server.hits.containsKey("keystore.example/preKeyList.cg"));
        // Two calls to the user endpoint: KEY_A is checked and passed over, then KEY_B is checked
        // and kept.
        assertEquals(2, (int) server.hits.get("api.elevenlabs.io/v1/user"));
        assertEquals("Bruno", ((TextView) row(tts, 1).itemView.findViewById(R.id.voice_name)).getText().toString());

        // Keeps the player that existed before the preview, to show that starting a preview ends
        // it (state END) and plays through a new one.
        android.media.MediaPlayer first = tts.player;
        row(tts, 1).itemView.findViewById(R.id.voice_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tts.player.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(DataSource.toDataSource(tts.voices.get(1).preview_url), shadowOf(tts.player).getDataSource());
        // A click on the row itself, not its play button, selects Bruno as the voice to generate
        // with.
        row(tts, 1).itemView.performClick();

        String text = "Hello from the stock voice test.";
        ((EditText) tts.rootView.findViewById(R.id.text_to_speech_edit)).setText(text);
        // Progress 50 is sent as stability 0.5 in the request body checked below.
        tts.stabilitySeekBar.setProgress(50);
        tts.rootView.findViewById(R.id.send).performClick();
        // Generation runs off the main thread; the wait ends when the tab has asked to start the
        // result screen.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent result = shadowOf(main).getNextStartedActivity();
        assertEquals(AIVoiceResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(1, result.getIntExtra("type", 0));
        AiVoiceItemResponse item = (AiVoiceItemResponse) result.getSerializableExtra("result_data");
        assertEquals("pmBruno0000000000002", item.voice_id);
        byte[] mp3 = Files.readAllBytes(new File(item.preview_url).toPath());
        // The saved file must be over 1000 bytes and begin either with an ID3 tag or with a 0xff
        // MPEG frame-sync byte.
        assertTrue(mp3.length > 1000 && (new String(mp3, 0, 3).equals("ID3") || (mp3[0] & 0xff) == 0xff));
        // Only KEY_B is charged: it started at 1500 and grows by the text length (32), to 1532,
        // while KEY_A stays at 9400.
        assertEquals(1500 + text.length(), server.keys.get(KEY_B).character_count);
        assertEquals("{\"text\":\"" + text + "\",\"model_id\":\"eleven_multilingual_v2\",\"voice_settings\":{\"similarity_boost\":1.0,\"stability\":0.5}}",
                server.lastBodies.get("api.elevenlabs.io/v1/text-to-speech/" + item.voice_id));
        assertEquals(9400, server.keys.get(KEY_A).character_count);
        // The result is cached in a folder named after the voice id, holding exactly one JSON item
        // whose content is the spoken text.
        File[] stored = new File(app.getCacheDir(), item.voice_id).listFiles();
        assertEquals(1, stored.length);
        assertEquals(text, JsonCacheStore.INSTANCE.readItem(stored[0].getPath()).content);

        // The balance drops, shows, is saved and is read back by a new application.
        int left = 1000 - text.length();
        assertEquals(left, app.unusedCountN);
        assertTrue(tts.quotaText.getText().toString().startsWith(left + " "));
        // The new application's onCreate sets OkDownload's singleton again, so the old one is
        // cleared first.
        TestHost.releaseOkDownload();
        VoiceApplication next = new VoiceApplication();
        // attachBaseContext is protected in ContextWrapper, so reflection gives the new
        // application the old one's base context and therefore the same saved preferences.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, next, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        next.onCreate();
        assertEquals(left, next.unusedCountN);

        // The result screen opens with what the tab passed and plays it.
        AIVoiceResultActivity screen = Robolectric.buildActivity(AIVoiceResultActivity.class, result).setup().get();
        screen.findViewById(R.id.play).performClick();
        // Lets 2.5 s of main-looper time pass after the click before it checks that the result
        // screen's player is playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(((android.media.MediaPlayer) ReflectionHelpers.getField(screen, "mediaPlayer")).isPlaying());
        assertEquals(text, ((TextView) screen.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void gatesStopGeneration() {
        // Starts with a balance of 0 so the gates can be checked in the order the tab applies
        // them: text, balance, voice, device, key.
        TextToSpeechFragment tts = open(0);
        EditText edit = tts.rootView.findViewById(R.id.text_to_speech_edit);
        tts.rootView.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.please_enter_text), toast());

        // With text but no balance, the buy dialog opens instead of a request.
        edit.setText("Too long for an empty balance.");
        tts.rootView.findViewById(R.id.send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameBuyDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // With a balance but no selected voice, the tab asks for a voice.
        setBalance(1000);
        tts.rootView.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.please_select_a_voice), toast());

        row(tts, 0).itemView.performClick();
        // This device id is listed in the stub's dnList file read below, so the tab refuses with
        // the device-limit toast and sends no speech request for Alice.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1b7d5e8a40");
        app.dnItems = JsonCacheStore.INSTANCE.readDnItemList(System.getProperty("stub.data") + "/dnList.cg");
        tts.rootView.findViewById(R.id.send).performClick();
        assertEquals(app.getString(R.string.more_than_three_devices), toast());
        assertNull(server.hits.get("api.elevenlabs.io/v1/text-to-speech/pmAlice0000000000001"));

        // A key used up since it was checked: the service refuses and the error dialog shows; nothing is charged.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // KEY_B passed its check at launch but is now at 10000 characters, so the service refuses
        // it only at generation time.
        server.keys.get(KEY_B).character_count = 10000;
        tts.rootView.findViewById(R.id.send).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && app.getString(R.string.key_error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The balance is still 1000, no screen was started and the generating dialog is closed.
        assertEquals(1000, app.unusedCountN);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(tts.generatingDialog.isShowing());
    }

    /**
     * Sends once and waits for the generating dialog to close, then asserts that the key-error
     * dialog shows, the balance of 1000 is unchanged and no screen was started.
     */
    void sendAndWait(TextToSpeechFragment tts) {
        tts.rootView.findViewById(R.id.send).performClick();
        waitFor(() -> !tts.generatingDialog.isShowing());
        assertEquals(app.getString(R.string.key_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1000, app.unusedCountN);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void failedGenerationEndsItsDialogAndLeavingKeepsTheResult() {
        TextToSpeechFragment tts = open(1000);
        row(tts, 0).itemView.performClick();
        String text = "Spoken after the tab is gone.";
        ((EditText) tts.rootView.findViewById(R.id.text_to_speech_edit)).setText(text);
        // A server error (500) is no audio: the error dialog shows, nothing is saved or charged.
        server.keys.get(KEY_B).voices = null;
        sendAndWait(tts);
        // listFiles gives null when the voice's cache folder does not exist, so nothing was saved
        // for Alice.
        assertNull(new File(app.getCacheDir(), "pmAlice0000000000001").listFiles());
        // Restores a voice list so that later requests succeed.
        server.keys.get(KEY_B).voices = new java.util.ArrayList<>();
        // A timeout does the same.
        TextToSpeechFragment.readTimeoutSeconds = 1;
        try {
            // Holding the server's monitor while sending keeps the response from arriving within
            // that one second.
            synchronized (server) {
                sendAndWait(tts);
            }
        } finally {
            TextToSpeechFragment.readTimeoutSeconds = 120;
        }
        // The tab goes while the speech is made: the result is still saved and charged, and nothing crashes.
        synchronized (server) {
            tts.rootView.findViewById(R.id.send).performClick();
            main.getSupportFragmentManager().beginTransaction().remove(tts).commitNow();
        }
        // Waiting on the cache folder shows that the result is still saved after the fragment was
        // removed.
        waitFor(() -> new File(app.getCacheDir(), "pmAlice0000000000001").listFiles() != null);
        // Lets main-thread work posted after the save run, including the charge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Reads the stored preference, since the tab is gone: 1000 minus 29 characters is 971.
        assertEquals(1000 - text.length(), PreferenceStore.getInt(app, "can_time", 0));
    }

    @Test
    public void failedKeyChecksEndTheLoadingDialog() {
        // Every key is near its limit: the dialog goes and no voices show.
        for (StubServer.Key key : server.keys.values()) key.character_count = key.character_limit;
        main = TestHost.launcher();
        TextToSpeechFragment tts = tab(main, TextToSpeechFragment.class);
        waitFor(() -> tts.loadingDialog != null && !tts.loadingDialog.isShowing());
        // Three checks to the user endpoint, none accepted, and the voice list stays empty.
        assertEquals(3, (int) server.hits.get("api.elevenlabs.io/v1/user"));
        assertEquals(0, tts.voiceAdapter.getItemCount());
        // The key list cannot be downloaded (no server): the dialog goes too.
        ((com.sun.net.httpserver.HttpServer) System.getProperties().remove("stub.server")).stop(0);
        TextToSpeechFragment other = tab(TestHost.launcher(), TextToSpeechFragment.class);
        waitFor(() -> other.loadingDialog != null && !other.loadingDialog.isShowing());
        // Reads of a file that does not exist give an empty key list and a null config rather than
        // an exception.
        String missing = app.getCacheDir() + "/missing.cg";
        assertTrue(JsonCacheStore.INSTANCE.readKeyList(missing).isEmpty());
        assertNull(JsonCacheStore.INSTANCE.readConfig(missing));
    }
}
