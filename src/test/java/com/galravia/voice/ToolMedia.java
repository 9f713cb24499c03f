package com.galravia.voice;

import static com.galravia.voice.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The base of the audio-tool tests: short media files made with ffmpeg, the probes they share, and the
 * application's OkDownload singleton cleared after each test (each test's application sets it again).
 */
public abstract class ToolMedia {
    private static File dir;

    /** A sine tone of the given length, registered with the shadow MediaPlayer so the screens can play it. */
    static String audio(String name, double seconds, int freq) throws Exception {
        return playable(ffmpeg(name, "-f", "lavfi", "-i", "sine=d=" + seconds + ":f=" + freq), seconds);
    }

    static String playable(String path, double seconds) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) (seconds * 1000), 0));
        return path;
    }

    /** A 2 s 160x120 test picture with its own stereo tone, named as a user names a file (with spaces). */
    static String video() throws Exception {
        return video("Holiday clip 2024.mp4", "d=2:s=160x120");
    }

    /** A test picture of the given length and size ("d=0.5:s=480x120") with its own stereo tone. */
    static String video(String name, String picture) throws Exception {
        return ffmpeg(name, "-f", "lavfi", "-i", "testsrc=" + picture, "-f", "lavfi", "-i", "sine=d=2:f=880", "-ac", "2", "-shortest");
    }

    private static String ffmpeg(String name, String... args) throws Exception {
        if (dir == null) dir = Files.createTempDirectory("tools").toFile();
        File out = new File(dir, name);
        String[] cmd = new String[args.length + 5];
        cmd[0] = "ffmpeg"; cmd[1] = "-v"; cmd[2] = "error"; cmd[3] = "-y";
        System.arraycopy(args, 0, cmd, 4, args.length);
        cmd[cmd.length - 1] = out.getPath();
        assertTrue(new ProcessBuilder(cmd).inheritIO().start().waitFor() == 0);
        return out.getPath();
    }

    /** A file named like media that holds none: the player opens it, FFmpeg fails on it. */
    static String broken(String name) throws Exception {
        File file = new File(Files.createTempDirectory("broken").toFile(), name);
        Files.writeString(file.toPath(), "not media");
        return playable(file.getPath(), 2);
    }

    /** Waits for the screen's FFmpeg run to fail; the screen then hides its progress and says so. */
    static void failsVisibly(Activity activity, int progressId) {
        waitFor(() -> ShadowLog.getLogsForTag("TAG").stream().anyMatch(l -> l.msg.contains("failed with returnCode")));
        assertEquals(View.GONE, activity.findViewById(progressId).getVisibility());
        assertEquals(activity.getString(R.string.tool_failed), ShadowToast.getTextOfLatestToast());
    }

    /** ffprobe's answer for the file, e.g. "format=duration" or "stream=codec_type,duration". */
    static String probe(String path, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries, "-of", "csv=p=0", path).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }

    static double seconds(String path) throws Exception {
        return Double.parseDouble(probe(path, "format=duration"));
    }

    @After
    public void clearDownloadSingleton() {
        TestHost.releaseOkDownload();
    }
}
