/*
 * Drives AIVoiceResultActivity under Robolectric with a three-second sine tone made by the ffmpeg
 * tool. It checks playback and seeking, saving to Downloads, sharing through the file provider,
 * the store link, the edit paths, banner and interstitial ads, and that an unreadable file leaves
 * the screen open. setUp builds the tone and a matching AiVoiceItemResponse, fakes a 3000 ms
 * duration and gives each test new external storage. open starts the screen with the same extras
 * the speech tabs pass and idles the main looper before any assertion.
 */
package com.galravia.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/** The result screen, started with the extras the text-to-speech tabs pass: playback, save, share, store link, edit, ads. */
@RunWith(RobolectricTestRunner.class)
public class AIVoiceResultTest {
    VoiceApplication app;
    AiVoiceItemResponse item;

    @BeforeClass
    public static void clearDownloader() {
        // Runs once before any test, so download state left by an earlier test class does not
        // carry over; tearDown repeats it after each test.
        TestHost.releaseOkDownload();
    }

    @Before
    public void setUp() throws Exception {
        app = VoiceApplication.getInstance();
        File mp3 = File.createTempFile("result", ".mp3");
        // Needs ffmpeg on the PATH; waitFor blocks until the three-second tone is written.
        new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=duration=3", mp3.getPath())
                .inheritIO().start().waitFor();
        item = new AiVoiceItemResponse();
        item.preview_url = mp3.getPath();
        item.content = "A short text that was spoken.";
        item.voice_id = "pmAlice0000000000001";
        item.name = "Alice";
        item.time = System.currentTimeMillis();
        // Every data source reports 3000 ms, which the screen shows as 00:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // As on a device: the public Downloads folder lies inside external storage (the FileProvider's external-path).
        Path external = Files.createTempDirectory("external");
        ShadowEnvironment.setExternalStorageDirectory(external);
        ShadowEnvironment.setExternalStoragePublicDirectory(external);
        // The FileProvider keeps the roots of the storage it saw first, which an earlier test class set.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
    }

    @After
    public void tearDown() {
        TestHost.releaseOkDownload();
        AdRequest.fillForTests = false;
    }

    AIVoiceResultActivity open(int type) {
        Intent intent = new Intent(app, AIVoiceResultActivity.class).putExtra("result_data", item).putExtra("type", type);
        AIVoiceResultActivity screen = Robolectric.buildActivity(AIVoiceResultActivity.class, intent).setup().get();
        // Idling lets work the activity posts during setup finish before a test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static String text(AIVoiceResultActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void playsPausesAndSeeks() {
        AIVoiceResultActivity screen = open(1);
        // Reads the private player by reflection to check its state directly.
        MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");
        assertEquals("00:03", text(screen, R.id.total_time));
        screen.findViewById(R.id.play).performClick();
        // 1100 ms of looper time moves playback past one second, so the label reads 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(player.isPlaying());
        assertEquals("00:01", text(screen, R.id.current_time));
        screen.findViewById(R.id.play).performClick();
        assertFalse(player.isPlaying());

        SeekBar bar = screen.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // Progress 50 lands at 1500 ms of the 3000 ms file, as asserted below. Ending the drag
        // resumes playback.
        bar.setProgress(50);
        drag.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertEquals(1500, player.getCurrentPosition());

        // With type 1 the edit button finishes the screen, whereas with type 0 in the next test it
        // opens the editor.
        screen.findViewById(R.id.button_edit).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void savesSharesLinksAndEdits() throws Exception {
        AIVoiceResultActivity screen = open(0);
        // Without the media permissions, the first tap only requests them; after they are granted,
        // the second tap saves.
        screen.findViewById(R.id.download).performClick();
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        screen.findViewById(R.id.download).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.downloaded).getVisibility());
        // The label shows the saved copy's path. The copy must sit in the Downloads folder set up
        // in setUp and match the source bytes.
        File saved = new File(text(screen, R.id.downloaded_text));
        assertTrue(saved.getParent().endsWith("Download"));
        assertArrayEquals(Files.readAllBytes(new File(item.preview_url).toPath()), Files.readAllBytes(saved.toPath()));

        screen.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/x-mpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file goes out as a content Uri of the app's file provider, with read permission
        // granted.
        assertEquals("content", uri.getScheme());
        assertEquals("com.galravia.voice.fileProvider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        screen.findViewById(R.id.editor).performClick();
        // The editor button opens the store listing of another app by its package id.
        assertEquals("https://play.google.com/store/apps/details?id=com.galravia.videoediter",
                shadowOf(screen).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.button_edit).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(AIVoiceEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(item.content, ((AiVoiceItemResponse) edit.getSerializableExtra("result_data")).content);
        // Building the editor from the passed intent checks that it starts with these extras.
        Robolectric.buildActivity(AIVoiceEditActivity.class, edit).setup();

        FrameLayout banner = screen.findViewById(R.id.id_main_bottom_ad);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's ad view is added as the container's first child.
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    @Test
    public void interstitialShowsWhenAnAdFills() {
        AdRequest.fillForTests = true;
        // With fill on, loading stores an ad on the application, kept here to compare after the
        // screen opens.
        app.loadInterstitialAd();
        shadowOf(Looper.getMainLooper()).idle();
        InterstitialAd shown = app.interstitialAd;
        assertNotNull(shown);
        app.unusedCountN = 500;
        open(1);
        // Shown, dismissed, and the next one loaded in its place.
        assertNotNull(app.interstitialAd);
        assertNotSame(shown, app.interstitialAd);
    }

    @Test
    public void anAdIntervalOfOneWithFewCoinsOpensTheScreen() {
        // A fresh config with adInCount 1; opening the screen once must count one visit.
        app.config = new ConfigResponse();
        app.config.adInCount = 1;
        app.unusedCountN = 500;
        open(1);
        assertEquals(1, app.resultVisitCount);
    }

    @Test
    public void anUnreadableResultFileLeavesTheScreenOpen() {
        // The shadow player throws this IOException when given this path as its data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.preview_url), new IOException("unreadable"));
        // The screen must stay open when its player cannot read the file.
        assertFalse(open(1).isFinishing());
    }
}
