package com.galravia.voice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.liulishuo.okdownload.OkDownload;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** The support the test classes share: the stand-in server, OkDownload's singleton and waits on background work. */
final class TestHost {
    /** The stand-in server, started (under the test's own TLS provider) and reset; the host gets disk room for downloads. */
    static StubServer server() {
        StubServer server = StubServer.start();
        server.reset();
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        return server;
    }

    /** Each test's application sets OkDownload's singleton again, which OkDownload allows only while none is set. */
    static void releaseOkDownload() {
        ReflectionHelpers.setStaticField(OkDownload.class, "singleton", null);
    }

    /** The launcher, started as Android starts it, once its tabs show (they wait for the config download). */
    static VoiceMainActivity launcher() {
        VoiceMainActivity main = Robolectric.buildActivity(VoiceMainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.voice_clone_btn) != null);
        return main;
    }

    /** Idles the paused main looper until the condition holds (background threads do the work), at most 30 s. */
    static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 30000; ; LockSupport.parkNanos(50_000_000)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
