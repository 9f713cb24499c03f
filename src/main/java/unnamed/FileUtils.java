/*
 * Gives small file helpers and turns a picked uri into a filesystem path. A "file" uri gives its
 * own path. Any other uri is copied into the cache directory under the provider's display name,
 * and the copy's path is returned, or null if the copy fails.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers, and a picked file's path: a file uri's own path, or a copy of the content in the cache directory.
 */
public class FileUtils {

    public static boolean isReadable(File file) {
        return file.isFile() && file.canRead();
    }

    public static void createParentDirs(File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }

    /**
     * Creates the target's folders, then overwrites any existing target. An IO failure is only
     * printed, so callers cannot tell whether the copy happened.
     */
    public static void copyFile(File source, File target) {
        createParentDirs(target);
        try {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Fallback name when the provider gives no display name. The time stamp keeps such copies
        // from overwriting one another, but two picks with the same display name share one cache
        // file.
        String name = "picked_" + System.currentTimeMillis();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        }
        File file = new File(context.getCacheDir(), name);
        // Copies in 8 KB chunks until read returns 0 or -1. Any exception, including a null stream
        // from the resolver, makes the method return null, so callers must check for null.
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
