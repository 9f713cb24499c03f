/*
 * Boots the app the way a launcher does and saves a screenshot. The host server is started,
 * VoiceMainActivity is built from a MAIN/LAUNCHER intent, and the main looper is idled repeatedly
 * so startup work can finish. Then the window's decor view is drawn into a bitmap and written as a
 * PNG.
 */
package com.galravia.voice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of a start (README): the stand-in server comes up, the launcher activity is launched as Android
 * launches it, and a screenshot of what shows is saved to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestHost.server();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        VoiceMainActivity activity = Robolectric.buildActivity(VoiceMainActivity.class, launch).setup().get();
        // 100 rounds of idling plus a 100 ms sleep give background threads about 10 seconds to
        // post their results to the main thread.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the native graphics mode lets the
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getSimpleName() + "; screenshot: " + png.getAbsolutePath());
    }
}
