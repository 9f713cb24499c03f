package unnamed;

import com.arthenica.mobileffmpeg.FFmpeg;

/**
 * Runs an FFmpeg command off the main thread; the callback hears its return code (0 is success) on the main thread.
 */
public class FFmpegExecutor {

    public static long executeAsync(String command, CommandCallback callback) {
        return FFmpeg.executeAsync(command, callback::onComplete);
    }
}
