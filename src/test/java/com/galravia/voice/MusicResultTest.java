/*
 * Robolectric tests of both music result screens and the music history list, run against a
 * StubServer that answers song queries. A test opens a screen with a song item in the
 * "result_data" extra. The screen polls the query endpoint until the song has an address, then
 * prepares a MediaPlayer for it. songUrl registers the address with ShadowMediaPlayer as a
 * 60-second track, so preparation can succeed, and queries() counts the query hits. Background
 * work is awaited with waitFor. Saved and shared files land under one temporary storage root that
 * is shared by every test, so a file behind a FileProvider URI can be found and measured on disk.
 */
package com.galravia.voice;

import static com.galravia.voice.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;

import stubs.server.StubServer;

/** The music result screens against the song query stand-in, and the music history list. */
@RunWith(RobolectricTestRunner.class)
public class MusicResultTest {
    /**
     * Replaced by a new server in every setUp; the static helpers read whichever one is current.
     */
    static StubServer server;
    // One storage root for every test, as on a device, where Downloads lies under external storage (FileProvider
    // keeps the roots it first saw).
    static final Path STORAGE = createStorage();

    static Path createStorage() {
        try {
            // Created once when the class loads. The checked IOException is wrapped because a
            // static initializer cannot throw it.
            return Files.createTempDirectory("sdcard");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Before
    public void setUp() {
        // Started inside the test, once the sandbox's TLS provider is in place (the clients use the same).
        server = StubServer.start();
        server.reset();
        // Both the external and the public storage directories point at the same root, so Download
        // sits under the root that the FileProvider maps as /external/.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE);
        // The FileProvider keeps the roots of the storage it saw first, which an earlier test class set.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
        // StatFs for the root reports 1000 total, free and available blocks.
        ShadowStatFs.registerStats(STORAGE.toFile(), 1000, 1000, 1000);
        // Grants the audio, video and image media read permissions, so the screens' permission
        // checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
    }

    @After
    public void tearDown() {
        TestHost.releaseOkDownload();
    }

    static String songUrl(String songId) {
        // The stub's query answers with this address (checked against preview_url below).
        // MediaInfo(60000, 0) gives a 60000 ms track that prepares with no delay.
        String url = "https://api.topmediai.com/files/" + songId + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return url;
    }

    static AIMusicListItemResponse song(String songId, String previewUrl) {
        AIMusicListItemResponse item = new AIMusicListItemResponse();
        // Title and lyric are derived from the id so that asserts can match them, for example
        // "Title song-93ae05".
        item.song_id = songId;
        item.title = "Title " + songId;
        item.lyric = "Lyric " + songId;
        item.preview_url = previewUrl;
        return item;
    }

    static <T extends BaseActivity> T open(Class<T> type, AIMusicListItemResponse item) {
        return Robolectric.buildActivity(type, new Intent().putExtra("result_data", item)).setup().get();
    }

    static int queries() {
        // Returns 0 before the endpoint has been hit.
        return server.hits.getOrDefault("api.topmediai.com/v2/query", 0);
    }

    static File sharedFile(Intent chooser) {
        // The chooser wraps an ACTION_SEND intent whose stream is a FileProvider URI. Stripping
        // "/external/" leaves a path relative to STORAGE, so "/external/Download/a.mp3" maps to
        // STORAGE/Download/a.mp3.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.galravia.voice.fileProvider", uri.getAuthority());
        return new File(STORAGE.toFile(), uri.getPath().replaceFirst("^/external/", ""));
    }

    @Test
    public void queryPollsUntilFinishedThenPlaysSavesAndShares() throws Exception {
        String url = songUrl("song-93ae05");
        AIVoiceMusicResultActivity activity = open(AIVoiceMusicResultActivity.class, song("song-93ae05", null));
        assertEquals("Title song-93ae05", activity.titleText.getText().toString());
        waitFor(() -> activity.duration > 0);
        // This song finishes on the second query, and the address it returns replaces the item's
        // missing preview_url.
        assertEquals(2, queries());
        assertEquals(url, activity.musicItem.preview_url);
        assertFalse(activity.loadingDialog.isShowing());
        // 60000 ms is formatted as minutes and seconds, giving "01:00".
        assertEquals("01:00", activity.totalTimeText.getText().toString());

        activity.playButton.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        activity.playButton.performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        SeekBar.OnSeekBarChangeListener seek = shadowOf(activity.progressSeekBar).getOnSeekBarChangeListener();
        // Progress 50 lands at 30000 ms of the 60000 ms track, so the bar spans 0 to 100. Ending
        // the drag resumes playback.
        activity.progressSeekBar.setProgress(50);
        seek.onStartTrackingTouch(activity.progressSeekBar);
        seek.onStopTrackingTouch(activity.progressSeekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(30000, activity.mediaPlayer.getCurrentPosition());

        activity.findViewById(R.id.v).performClick();
        waitFor(() -> activity.previewContainer.getVisibility() == View.VISIBLE);
        // Once previewContainer shows, pathText holds the saved file, which must be in a Download
        // folder and larger than 1000 bytes.
        File saved = new File(activity.pathText.getText().toString());
        assertTrue(saved.getParentFile().getName().equals("Download") && saved.length() > 1000);

        activity.findViewById(R.id.u).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The shared file is checked against the saved one by length.
        File shared = sharedFile(shadowOf(activity).getNextStartedActivity());
        assertEquals(saved.length(), shared.length());
    }

    static void drag(SeekBar bar) {
        // Goes through the same drag steps as the inline version above, without idling the looper.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        bar.setProgress(50);
        seek.onStartTrackingTouch(bar);
        seek.onStopTrackingTouch(bar);
    }

    @Test
    public void queryNotFinishedYetKeepsLoadingAndPollsAgain() throws Exception {
        ActivityController<AIVoiceMusicResultActivity> screen = Robolectric.buildActivity(AIVoiceMusicResultActivity.class,
                new Intent().putExtra("result_data", song("song-7d41c2", null))).setup();
        AIVoiceMusicResultActivity activity = screen.get();
        waitFor(() -> activity.handler.hasMessages(9));
        // Only one query has run so far; the song is unfinished, so loading stays up, the duration
        // stays 0 and no toast appears.
        assertEquals(1, queries());
        assertTrue(activity.loadingDialog.isShowing());
        assertEquals(0, activity.duration);
        assertNull(ShadowToast.getTextOfLatestToast());
        waitFor(() -> queries() == 2);
        // Leaving the screen ends the polling: no later message queries again or reaches the released player.
        screen.pause().stop().destroy();
        // Six seconds of looper time plus one real second give any delayed message or background
        // query time to arrive. The count staying at 2 shows that polling ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(1000);
        assertEquals(2, queries());
    }

    @Test
    public void failedQueryShowsTheServiceMessage() throws Exception {
        AIVoiceMusicResultActivity activity = open(AIVoiceMusicResultActivity.class, song("song-000000", null));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The service's own failure message is shown as the toast, and loading is hidden.
        assertEquals("song not found: song-000000", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.loadingDialog.isShowing());
    }

    @Test
    public void anAnswerBeforeTheScreenIsBuiltStillReachesIt() throws Exception {
        songUrl("song-93ae05");
        // The player is made late in onCreate; holding it there lets a query started earlier answer first.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // Parks the player's creation for up to 2 s of real time until the first query has
            // been sent, then for another 0.5 s so that its answer arrives first.
            for (long end = System.currentTimeMillis() + 2000; queries() == 0 && System.currentTimeMillis() < end; ) LockSupport.parkNanos(10_000_000);
            LockSupport.parkNanos(500_000_000);
        });
        AIVoiceMusicResultActivity activity = open(AIVoiceMusicResultActivity.class, song("song-93ae05", null));
        // Clears the listener so that players made later are not held.
        ShadowMediaPlayer.setCreateListener(null);
        waitFor(() -> activity.duration > 0);
    }

    @Test
    public void aSongThePlayerCannotOpenEndsTheLoadingWithTheFailureToast() throws Exception {
        // No media info: the player rejects the song's address.
        AIVoiceMusicResultActivity first = open(AIVoiceMusicResultActivity.class, song("song-93ae05", null));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // No media info is registered here, so the screen shows the resource-E toast.
        assertEquals(first.getString(R.string.E), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        AIVoiceMusicResultActivity2 second = open(AIVoiceMusicResultActivity2.class, song("song-93ae05", null));
        // The second screen is given no wait, so the same toast and the hidden loading dialog must
        // already be there when setup returns.
        assertFalse(second.loadingDialog.isShowing());
        assertEquals(second.getString(R.string.E), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // The stream fails while it prepares.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://x.example/a.mp3"), new ShadowMediaPlayer.MediaInfo(60000, -1));
        AIVoiceMusicResultActivity2 third = open(AIVoiceMusicResultActivity2.class, song("song-93ae05", "https://x.example/a.mp3"));
        // Fires the error listener with MEDIA_ERROR_UNKNOWN (1) and extra MEDIA_ERROR_IO (-1004),
        // as a stream failure would.
        shadowOf(third.mediaPlayer).invokeErrorListener(1, -1004);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(third.loadingDialog.isShowing());
        assertEquals(third.getString(R.string.E), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDragWhileTheSongPreparesLeavesItPlayable() throws Exception {
        String url = songUrl("song-93ae05");
        // Re-registers the address with a 1000 ms preparation delay, so the player is still
        // preparing when the play click and the drag happen.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        AIVoiceMusicResultActivity first = open(AIVoiceMusicResultActivity.class, song("song-93ae05", null));
        // As on a device, a seek or start before the player is prepared puts it in its error state.
        shadowOf(first.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        waitFor(() -> !first.loadingDialog.isShowing());
        first.playButton.performClick();
        drag(first.progressSeekBar);
        // The state is still PREPARING rather than ERROR, so the screen did not start or seek the
        // unprepared player.
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(first.mediaPlayer).getState());
        waitFor(() -> first.duration > 0);
        first.playButton.performClick();
        assertTrue(first.mediaPlayer.isPlaying());
        // This screen gets the song's address directly, so it prepares without querying.
        AIVoiceMusicResultActivity2 second = open(AIVoiceMusicResultActivity2.class, song("song-93ae05", url));
        shadowOf(second.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        drag(second.seekBar);
        assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(second.mediaPlayer).getState());
        waitFor(() -> second.durationMs > 0);
        second.playPauseButton.performClick();
        assertTrue(second.mediaPlayer.isPlaying());
    }

    @Test
    public void historyOpensASongThatPlaysAndShares() throws Exception {
        ArrayList<AIMusicListItemResponse> songs = new ArrayList<>();
        for (String id : new String[]{"song-7d41c2", "song-93ae05"}) {
            server.songs.get(id).queries = 5;
            songs.add(song(id, songUrl(id)));
        }
        MusicHistoryListActivity list = Robolectric.buildActivity(MusicHistoryListActivity.class,
                new Intent().putExtra("result_data", songs)).setup().get();
        FrameLayout banner = list.findViewById(R.id.b);
        // The banner's first child is an AdView.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        RecyclerView rows = list.findViewById(R.id.v0);
        // Idling lets the RecyclerView bind its rows before a view holder is asked for.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows.getAdapter().getItemCount());
        View row = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Title song-93ae05", ((TextView) row.findViewById(R.id.music_title)).getText().toString());
        row.performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        // Clicking a row starts the second result screen. The test then builds that screen from
        // the very intent that was started.
        assertEquals(AIVoiceMusicResultActivity2.class.getName(), opened.getComponent().getClassName());

        AIVoiceMusicResultActivity2 activity = Robolectric.buildActivity(AIVoiceMusicResultActivity2.class, opened).setup().get();
        waitFor(() -> activity.durationMs > 0);
        assertFalse(activity.loadingDialog.isShowing());
        assertEquals("Lyric song-93ae05", ((TextView) activity.findViewById(R.id.m0)).getText().toString());
        activity.playPauseButton.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());

        // On this screen, clicking u shares a file over 1000 bytes and clicking v saves one.
        activity.findViewById(R.id.u).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(sharedFile(shadowOf(activity).getNextStartedActivity()).length() > 1000);
        activity.findViewById(R.id.v).performClick();
        waitFor(() -> activity.resultContainer.getVisibility() == View.VISIBLE);
        assertTrue(new File(activity.pathText.getText().toString()).length() > 1000);
    }
}
