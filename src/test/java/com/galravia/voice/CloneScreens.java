/*
 * Holds the clone-screen tests and the helpers they share. A subclass passes its activity class,
 * the name of the public field holding the picked sample's path, twelve view ids, four gate
 * toasts, and the limit and failure toasts. Tests build the real activity and feed it samples
 * through a returned ACTION_GET_CONTENT result. They then check the screen, the StubServer's
 * per-key voices and hits, and JSON files in the cache. Samples are made with the ffmpeg command
 * line and measured with ffprobe, so both must be on the path.
 */
package com.galravia.voice;

import static com.galravia.voice.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import stubs.server.StubServer;
import unnamed.AppConstants;
import unnamed.PreferenceStore;

/**
 * The jobs the four clone screens share, run through each real screen by its test class: pick an audio file, pick a
 * video (FFmpeg extracts its audio), record a sample, clone and speak, the gates, key rotation, the quota path, the
 * clone limit and a refused upload. Each subclass names its screen's views, fields and messages.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloneScreens<T extends Activity> {
    /**
     * Keys used to look up the server's keys map: USED_UP gets its voice limit filled in the limit
     * test, and SPARE is the second key in the rotation test and is seeded in the refused-upload
     * test.
     */
    static final String USED_UP = "sk_stub_a7f3c19e02d84b6a", SPARE = "sk_stub_c5d1a96b38e07f42";
    /**
     * Set in setUp before every test.
     */
    static StubServer server;
    /**
     * One temporary folder per class run for generated samples; media() writes over a file of the
     * same name.
     */
    static File dir;
    final Class<T> type;
    final String pathField;
    /**
     * Taken by position from the constructor's views array; 0 marks a view the screen lacks. A
     * selectId of 0 makes pick() use the audio and video buttons, and a textId of 0 marks a screen
     * with no text to speak.
     */
    final int nameId, textId, selectId, audioId, videoId, recordId, cloneId, playId, seekId, currentId, durationId, playerId;
    /**
     * Expected toasts, in gate order: missing name, missing sample, missing text, then the gate
     * tripped by a changed ANDROID_ID or by config.close under an en-IN locale.
     */
    final int[] gateToasts;
    final int limitToast, failedToast;
    /**
     * Kept so a test can pause and stop the screen and then see the saved balance.
     */
    ActivityController<T> controller;
    VoiceApplication app;

    /**
     * views must hold at least twelve ids in the fixed order read below.
     */
    CloneScreens(Class<T> type, String pathField, int[] views, int[] gateToasts, int limitToast, int failedToast) {
        this.type = type;
        this.pathField = pathField;
        nameId = views[0]; textId = views[1]; selectId = views[2]; audioId = views[3]; videoId = views[4]; recordId = views[5];
        cloneId = views[6]; playId = views[7]; seekId = views[8]; currentId = views[9]; durationId = views[10]; playerId = views[11];
        this.gateToasts = gateToasts;
        this.limitToast = limitToast;
        this.failedToast = failedToast;
    }

    /** Checks what the coin gate opened when the text is longer than the balance. */
    abstract void assertBalanceGate(T activity);

    @BeforeClass
    public static void makeDir() throws Exception {
        // Also released before the first test, in case an earlier class left OkDownload set.
        TestHost.releaseOkDownload();
        // The folder name contains a space, so every generated sample path contains one too.
        dir = Files.createTempDirectory("clone samples").toFile();
    }

    @Before
    public void setUp() {
        server = TestHost.server();
        app = VoiceApplication.getInstance();
        // Granted before the screen is built, so the flows below run without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.RECORD_AUDIO);
        // Robolectric's MediaPlayer needs media info for each source; taking the duration from
        // ffprobe makes a 2 s sine read as 2000 ms and show as 00:02.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(probeMillis(source), 0));
        // A fixed ANDROID_ID that passes the gates; the gates test swaps in another to trip the
        // last gate and then restores this one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    /** Each test's application sets OkDownload's singleton again, which OkDownload allows only while none is set. */
    @After
    public void tearDown() {
        TestHost.releaseOkDownload();
    }

    T start() {
        // The controller is kept for later lifecycle steps.
        controller = Robolectric.buildActivity(type).setup();
        return controller.get();
    }

    @Test
    public void pickedAudioPlaysWithPauseSeekAndTimes() throws Exception {
        T a = start();
        // Generates a 2 second 440 Hz sine with ffmpeg's lavfi source.
        File mp3 = media("sample.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=2");
        pick(a, mp3, false);
        // The duration shows only after the player prepares, so it is polled.
        waitFor(() -> "00:02".equals(text(a, durationId)));
        assertEquals(mp3.getPath(), field(a, pathField));
        assertEquals(View.VISIBLE, a.findViewById(playerId).getVisibility());
        a.findViewById(playId).performClick();
        MediaPlayer player = field(a, "mediaPlayer");
        assertTrue(player.isPlaying());
        // Advancing the main looper by one second moves the current time to 00:01 during playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:01", text(a, currentId));
        SeekBar seek = a.findViewById(seekId);
        // Touching the seek bar pauses playback, and releasing it resumes at the bar's position:
        // progress 50 must land at half the duration, within 50 ms.
        seek.setProgress(50);
        shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
        assertFalse(player.isPlaying());
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertTrue(player.isPlaying());
        assertEquals(player.getDuration() / 2, player.getCurrentPosition(), 50);
        // A second tap on play pauses again.
        a.findViewById(playId).performClick();
        assertFalse(player.isPlaying());
    }

    @Test
    public void pickedVideoIsExtractedToMp3AndAFailedExtractionLeavesTheScreenUsable() throws Exception {
        T a = start();
        // Builds a 2 s, 64x48 test-pattern video with a 300 Hz audio track, encoded as MPEG-4.
        File video = media("holiday clip.mp4", "-f", "lavfi", "-i", "testsrc=duration=2:size=64x48:rate=10", "-f", "lavfi",
                "-i", "sine=frequency=300:duration=2", "-c:v", "mpeg4", "-shortest");
        pick(a, video, true);
        waitFor(() -> "00:02".equals(text(a, durationId)));
        String mp3 = field(a, pathField);
        // The extracted audio lands in the cache directory as VID_*.mp3 and keeps the 2 s length,
        // within 100 ms.
        assertTrue(mp3, mp3.startsWith(a.getCacheDir().getPath() + "/VID_") && mp3.endsWith(".mp3"));
        assertEquals(2000, probeMillis(DataSource.toDataSource(mp3)), 100);
        File broken = new File(dir, "broken.mp4");
        // A text file named .mp4 makes extraction fail; the progress dialog must still close, and
        // the earlier mp3 stays selected and playable.
        Files.writeString(broken.toPath(), "not a video");
        pick(a, broken, true);
        waitFor(() -> !((Dialog) field(a, "progressDialog")).isShowing());
        assertEquals(mp3, field(a, pathField));
        a.findViewById(playId).performClick();
        assertTrue(((MediaPlayer) field(a, "mediaPlayer")).isPlaying());
    }

    @Test
    public void anUnreadablePickedFileLeavesTheScreenOpen() {
        T a = start();
        // With no media info for the source, the screen must still not finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        pick(a, new File(dir, "unreadable.mp3"), false);
        assertFalse(a.isFinishing());
    }

    @Test
    public void cloneAndSpeakChargesTheBalanceAndOpensTheResult() throws Exception {
        // setBalance writes both the saved preference and the in-memory count.
        setBalance(500);
        T a = start();
        AiVoiceItemResponse result = cloneAndSpeak(a);
        // Screens without a text field stop after cloning, so there is nothing more to check here.
        if (result == null) return;
        assertTrue(new File(result.preview_url).length() > 0);
        assertTrue(probeMillis(DataSource.toDataSource(result.preview_url)) > 500);
        // The first voice the server holds for the key in use must be the cloned one, named from
        // the name field.
        StubServer.Voice voice = server.keys.get(keyUsed()).voices.get(0);
        assertEquals(voice.voice_id, result.voice_id);
        assertEquals("Nova", voice.name);
        assertTrue(stored(a, "sunvoice", result.voice_id));
        assertTrue(stored(a, result.voice_id, result.preview_url));
        // Speaking charges one coin per character, so 500 minus the 24 characters of the text
        // leaves 476. That value must be in memory at once, and in can_time after pause and stop.
        int left = 500 - text().length();
        assertEquals(left, app.unusedCountN);
        controller.pause().stop();
        assertEquals(left, PreferenceStore.getInt(app, "can_time", 0));
    }

    @Test
    public void gatesStopTheCloneInOrder() throws Exception {
        setBalance(500);
        T a = start();
        // Each gate is satisfied before the next one is checked, so each toast reflects the first
        // unmet condition.
        assertGate(a, gateToasts[0]);
        setText(a, nameId, "Nova");
        assertGate(a, gateToasts[1]);
        pick(a, media("sample.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=2"), false);
        if (textId != 0) {
            assertGate(a, gateToasts[2]);
            setText(a, textId, text());
        }
        // Waits until app.dnItems is set before the last gate is checked.
        waitFor(() -> app.dnItems != null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1b7d5e8a40");
        assertGate(a, gateToasts[3]);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // A config with close set to 1 under an en-IN default locale must trip the same gate; the
        // finally block restores the locale so other tests keep theirs.
        app.config = new ConfigResponse();
        app.config.close = 1;
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("en", "IN"));
        try {
            assertGate(a, gateToasts[3]);
        } finally {
            Locale.setDefault(locale);
        }
        app.config = null;
        if (textId != 0) {
            // With 5 coins, the 24-character text costs more than the balance, so the subclass
            // checks what the coin gate opened.
            app.unusedCountN = 5;
            ShadowToast.reset();
            a.findViewById(cloneId).performClick();
            assertBalanceGate(a);
        }
        // No gate may have let a request reach either clone endpoint.
        assertNull(server.hits.get("api.elevenlabs.io/v1/voices/add"));
        assertNull(server.hits.get("api.sws.speechify.com/v1/voices"));
    }

    @Test
    public void invalidKeyMovesToTheNextKeyAndRetries() throws Exception {
        setBalance(500);
        // A revoked key comes first: the screen must move currentKey on to the next key and still
        // clone.
        app.keys = new ArrayList<>(Arrays.asList(key("sk_stub_revoked"), key(SPARE)));
        app.currentKey = app.keys.get(0);
        cloneAndSpeak(start());
        assertEquals(app.keys.get(1), app.currentKey);
    }

    @Test
    public void cloneLimitShowsItsToast() throws Exception {
        setBalance(500);
        // Only USED_UP is offered, and its voice list is filled up to voice_limit. The clone is
        // refused with the limit toast, the count stays at the limit, and nothing starts.
        app.keys = new ArrayList<>(Arrays.asList(key(USED_UP)));
        app.currentKey = app.keys.get(0);
        StubServer.Key used = server.keys.get(USED_UP);
        for (int i = 0; i < used.voice_limit; i++) used.voices.add(cloned("clOld" + i));
        T a = start();
        fillAndClone(a, media("sample.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=2"));
        waitFor(() -> a.getString(limitToast).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(used.voice_limit, used.voices.size());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void refusedUploadDeletesTheFirstClonedVoiceAndToasts() throws Exception {
        setBalance(500);
        // SPARE holds one cloned voice beforehand; the empty sample is refused on upload, after
        // which SPARE's list must end up empty and the failure toast shown.
        server.keys.get(SPARE).voices.add(cloned("clOld"));
        T a = start();
        File empty = new File(dir, "empty.mp3");
        Files.write(empty.toPath(), new byte[0]);
        fillAndClone(a, empty);
        waitFor(() -> a.getString(failedToast).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> server.keys.get(SPARE).voices.isEmpty());
    }

    /** Picks a sample, fills the form, clones; returns the result screen's item, or null on a screen that stops after the clone. */
    AiVoiceItemResponse cloneAndSpeak(T a) throws Exception {
        fillAndClone(a, media("sample.mp3", "-f", "lavfi", "-i", "sine=frequency=440:duration=2"));
        // Without a text field, success means the server holds a voice for the key in use and that
        // voice's id is saved in the sunvoice folder.
        if (textId == 0) {
            waitFor(() -> {
                StubServer.Key key = server.keys.get(keyUsed());
                return key != null && !key.voices.isEmpty() && stored(a, "sunvoice", key.voices.get(0).voice_id);
            });
            return null;
        }
        // The one-slot array lets the lambda hand back the intent it peeked; peeking leaves the
        // intent queued.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).peekNextStartedActivity()) != null);
        assertEquals(AIVoiceResultActivity.class.getName(), next[0].getComponent().getClassName());
        AiVoiceItemResponse result = (AiVoiceItemResponse) next[0].getSerializableExtra("result_data");
        assertEquals(text(), result.content);
        // The clone screen finishes itself once the result screen is started.
        assertTrue(a.isFinishing());
        return result;
    }

    void fillAndClone(T a, File sample) throws Exception {
        pick(a, sample, false);
        setText(a, nameId, "Nova");
        if (textId != 0) setText(a, textId, text());
        // Idling first runs any UI work posted by picking and typing, before the clone tap.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(cloneId).performClick();
    }

    String keyUsed() {
        // Uses currentKey's keyList when a key is current, otherwise the subclass's default; this
        // picks which server key the tests inspect.
        return app.currentKey != null ? app.currentKey.keyList : defaultKey();
    }

    /** The key the screen clones with when no key is current. */
    String defaultKey() {
        return AppConstants.DEFAULT_KEY;
    }

    static String text() {
        return "Hello from my own voice.";
    }

    void setBalance(int coins) {
        // Sets both the saved can_time value and the in-memory count, the two places the charge is
        // later checked.
        PreferenceStore.putInt(app, "can_time", coins);
        app.unusedCountN = coins;
    }

    void assertGate(T a, int toast) {
        // Resetting first means a stale toast cannot pass for the expected one.
        ShadowToast.reset();
        a.findViewById(cloneId).performClick();
        assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    void pick(T a, File file, boolean video) {
        // Screens with a select button open a chooser dialog for audio or video, while the others
        // have separate buttons.
        if (selectId != 0) {
            a.findViewById(selectId).performClick();
            ShadowDialog.getLatestDialog().findViewById(video ? R.id.choose_video : R.id.choose_audio).performClick();
        } else {
            a.findViewById(video ? videoId : audioId).performClick();
        }
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(666, request.requestCode);
        // Also drains the plain started-activity queue, so later getNextStartedActivity checks see
        // only what came after the pick.
        shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals(video ? "video/*" : "audio/*", request.intent.getType());
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static void setText(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean stored(Activity a, String folder, String value) {
        // A missing folder counts as no match, and any read error fails the test.
        File[] files = new File(a.getCacheDir(), folder).listFiles();
        try {
            for (File f : files == null ? new File[0] : files) if (Files.readString(f.toPath()).contains(value)) return true;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    /**
     * Builds a voice in the cloned category, with the same value for id and name.
     */
    static StubServer.Voice cloned(String id) {
        StubServer.Voice voice = new StubServer.Voice();
        voice.voice_id = id;
        voice.name = id;
        voice.category = "cloned";
        return voice;
    }

    static AiVoiceKeyResponse key(String value) {
        AiVoiceKeyResponse key = new AiVoiceKeyResponse();
        key.keyList = value;
        return key;
    }

    @SuppressWarnings("unchecked")
    static <V> V field(Object owner, String name) {
        try {
            return (V) owner.getClass().getField(name).get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static File media(String name, String... input) throws Exception {
        File file = new File(dir, name);
        // -y overwrites an existing output, and the output path goes last, after the caller's
        // inputs and options; a non-zero exit fails the test.
        ArrayList<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(Arrays.asList(input));
        cmd.add(file.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return file;
    }

    /** The length of the audio behind a player's data source, as ffprobe reads it; 0 when it has none. */
    static int probeMillis(DataSource source) {
        try {
            // DataSource keeps its path in a private field, which is read by reflection and handed
            // to ffprobe.
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                    (String) f.get(source)).start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            // ffprobe prints seconds, so 2.000000 becomes 2000 ms; a failed run or empty output
            // gives 0.
            return p.waitFor() == 0 && !out.isEmpty() ? (int) (Double.parseDouble(out) * 1000) : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
