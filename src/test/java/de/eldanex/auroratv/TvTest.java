package de.eldanex.auroratv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreStandIn;
import provider.ProviderServer;

/** Runs the app as the TV runner does: the keystore stand-in installed, the provider stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public abstract class TvTest {
    static int provider;
    static java.nio.file.Path media;
    private final java.util.List<ActivityController<MainActivity>> started = new java.util.ArrayList<>();

    @Before public void installKeyStore() {
        AndroidKeyStoreStandIn.install();
        // A TV is driven by keys, so its windows are never in touch mode.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @After public void closeMainActivity() {
        for (ActivityController<MainActivity> controller : started) {
            // A stream still loading keeps its connection open into the next test's session.
            final PlayerScreen player = controller.get().player;
            final long end = System.currentTimeMillis() + 10000;
            while (player != null && player.showing() && !AppText.text("player.playback_ended").equals(player.status())
                    && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            controller.pause().stop().destroy();
        }
    }

    static String provider(String path) throws Exception {
        if (provider == 0) {
            media = Files.createTempDirectory("media");
            provider = ProviderServer.start("0", "stubs/provider/sample.txt", media.toString());
        }
        return "http://127.0.0.1:" + provider + path;
    }

    MainActivity startMain() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        final MainActivity activity = controller.get();
        await(() -> activity.sync != null);
        return activity;
    }

    /** Every view of this type under root, in layout order. */
    static <T extends android.view.View> java.util.List<T> views(android.view.View root, Class<T> type) {
        final java.util.List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof android.view.ViewGroup)
            for (int index = 0; index < ((android.view.ViewGroup) root).getChildCount(); index++)
                found.addAll(views(((android.view.ViewGroup) root).getChildAt(index), type));
        return found;
    }

    /** Seconds of 8 kHz mono 16-bit silence as a WAV file. */
    static byte[] wav(int seconds) {
        final int data = 8000 * 2 * seconds;
        final java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(java.nio.charset.StandardCharsets.US_ASCII)).putInt(data);
        return wav.array();
    }

    /** A phone's request to the TV's setup server: the status code, and the body in reply[0]. */
    static int http(String method, String path, String token, String body, String[] reply) throws Exception {
        final java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:8765" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (java.io.OutputStream output = connection.getOutputStream()) { output.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }
        }
        final int code = connection.getResponseCode();
        try (java.io.InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (reply != null) reply[0] = new String(input.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        return code;
    }

    /** Runs the main looper until the condition holds, as the TV would while workers finish. */
    static void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // The clock moves with real time, so delayed work (refreshes, retries) comes due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
