// Stand-in for mobile-ffmpeg's FFmpeg: runs the command with Debian's ffmpeg binary, whose exit code is the return code,
// and feeds Config's statistics callback with the progress time ffmpeg prints.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpeg {
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final AtomicLong executionIds = new AtomicLong();

    public static int execute(String command) {
        List<String> args = split(command);
        args.add(0, "ffmpeg");
        args.add(1, "-hide_banner");
        try {
            Process process = new ProcessBuilder(args).redirectInput(new File("/dev/null"))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Scanner err = new Scanner(process.getErrorStream()).useDelimiter("[\r\n]+");
            while (err.hasNext()) {
                Matcher m = TIME.matcher(err.next());
                StatisticsCallback callback = Config.statisticsCallback;
                if (m.find() && callback != null) {
                    double seconds = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Double.parseDouble(m.group(3));
                    // Only the time is filled in this stub. mobile-ffmpeg's Statistics also
                    // carries frame number, fps, size, bitrate and speed.
                    callback.apply(new Statistics((int) Math.round(seconds * 1000)));
                }
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            return 1;
        }
    }

    /** Runs the command on a background thread; the callback gets the return code on the main looper. */
    public static long executeAsync(String command, ExecuteCallback callback) {
        long executionId = executionIds.incrementAndGet();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int returnCode = execute(command);
            main.post(() -> callback.apply(executionId, returnCode));
        }).start();
        return executionId;
    }

    /** Splits like a POSIX shell: whitespace separates, '...' is literal, "..." and \ escape as in sh. */
    static List<String> split(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = null;
        char quote = 0;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            boolean hasNext = i + 1 < command.length();
            if (quote == '\'') {
                if (c == '\'') quote = 0; else arg.append(c);
            } else if (quote == '"') {
                if (c == '"') quote = 0;
                else if (c == '\\' && hasNext && "\"\\$`".indexOf(command.charAt(i + 1)) >= 0) arg.append(command.charAt(++i));
                else arg.append(c);
            } else if (Character.isWhitespace(c)) {
                if (arg != null) args.add(arg.toString());
                arg = null;
            } else {
                if (arg == null) arg = new StringBuilder();
                if (c == '\'' || c == '"') quote = c;
                else if (c == '\\' && hasNext) arg.append(command.charAt(++i));
                else arg.append(c);
            }
        }
        if (arg != null) args.add(arg.toString());
        return args;
    }
}
