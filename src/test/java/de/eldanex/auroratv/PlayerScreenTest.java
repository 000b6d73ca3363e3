/*
 * Drives PlayerScreen against a WAV that the provider serves. Setup writes the file, builds an
 * activity and a VpnMonitor whose callback forwards to the screen, then builds the screen;
 * teardown closes the screen and then the monitor. The tests play a stream to READY and to its end
 * while its bytes are counted. They map a refused request, a missing file and a timeout to status
 * lines and retry rules, check that a replaced connection session refuses reads, show the reason
 * when a source cannot play, and offer a saved position again on reopening. run() advances the
 * main looper and real time together until a state or status is reached.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The player under Robolectric: raw PCM needs no codec (Media3 hands it straight to the audio sink,
 * which ShadowAudioTrack stands in for), so a WAV from the provider stand-in plays to the end.
 */
public class PlayerScreenTest extends TvTest {
    private Activity activity;
    private VpnMonitor monitor;
    private PlayerScreen screen;

    @Before public void openPlayer() throws Exception {
        provider("/");
        // The file written here is what movie("/movie.wav") requests, and wav(4) sets the byte
        // total checked in the first test.
        Files.write(media.resolve("movie.wav"), wav(4));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The lambda reads the screen field when it is called, not now, so the monitor can be
        // built before the screen on the next line assigns it.
        monitor = new VpnMonitor(activity, new Handler(Looper.getMainLooper()), () -> screen.vpnChanged());
        screen = new PlayerScreen(activity, monitor, null);
    }

    @After public void closePlayer() {
        screen.close();
        monitor.close();
    }

    private static Channel movie(String path) throws Exception {
        return new Channel("2001", "Quiet Valley", "Movies", "", provider(path), "movie");
    }

    /** Runs the main looper, and the clock with it, until the condition holds. */
    private static void run(BooleanSupplier condition) throws Exception {
        // Gives up after 20 s of wall time and fails with the playback log as NDJSON, so the
        // message shows how far the player got. Each pass moves the shadow clock 20 ms and also
        // sleeps 20 ms, because Media3 loads on its own threads, which idling the looper does not
        // advance.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out " + PlaybackLog.shared(org.robolectric.RuntimeEnvironment.getApplication()).ndjson());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test public void aStreamFromTheProviderPlaysToReadyAndItsBytesAreCounted() throws Exception {
        screen.play("ready", "balanced", movie("/movie.wav"));
        assertTrue(screen.showing());
        // Paused at once: the audio stand-in plays faster than real time, so a playing stream may pass READY unseen.
        final android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The key goes to the player's dialog, as a remote would send it; press() sends a down and
        // then an up event.
        press(dialog, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        run(() -> screen.player.getPlaybackState() == Player.STATE_READY);
        assertTrue(screen.player.getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO));
        assertTrue(screen.status().startsWith(AppText.text("ui.paused")));
        // UP is the only key besides play/pause sent before the log is read, and the check below
        // expects a user_freeze_marker event in that log.
        press(dialog, KeyEvent.KEYCODE_DPAD_UP);
        press(dialog, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        run(() -> screen.player.getPlaybackState() == Player.STATE_ENDED);
        // Expects 44 + 8000 * 2 * 4 = 64044 counted bytes for the file written by wav(4) once it
        // has played to its end.
        assertEquals(44 + 8000 * 2 * 4, screen.progress.bytes.get());
        assertEquals(AppText.text("player.playback_ended"), screen.status());
        final String log = PlaybackLog.shared(activity).ndjson();
        assertTrue(log.contains("\"event\":\"connection_opened\"") && log.contains("\"event\":\"user_freeze_marker\""));
        // After BACK and one looper pass, the screen is gone and its player field has been
        // cleared.
        press(dialog, KeyEvent.KEYCODE_BACK);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showing());
        assertNull(screen.player);
    }

    private static void press(android.app.Dialog dialog, int code) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test public void forbiddenMissingAndTimeOutShowTheirMessagesAndTheRetryRule() throws Exception {
        // The path carries the password wrong, which the provider answers with 403 (the log must
        // show http_status 403); that refusal asks for OK rather than scheduling a retry.
        screen.play("errors", "balanced", movie("/movie/demo/wrong/2001.wav"));
        run(() -> screen.status().startsWith(AppText.text("ui.the_provider_refused_access_check_your_permissions")));
        assertTrue(screen.status().endsWith(AppText.text("ui.loading_failed_ok_to_retry")));
        // A missing file gives 404, shown as unavailable and retried after 2 s.
        screen.play("errors", "balanced", movie("/missing.wav"));
        run(() -> screen.status().startsWith(AppText.text("ui.this_source_is_currently_unavailable")));
        assertTrue(screen.status().endsWith(AppText.text("ui.retrying_in") + "2 s"));
        screen.play("errors", "balanced", movie("/movie.wav"));
        // The timeout is passed straight to onPlayerError, so no real network wait is needed; it
        // gets the same 2 s retry as the 404.
        screen.onPlayerError(new PlaybackException("read", new SocketTimeoutException(), PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT));
        assertEquals(AppText.text("ui.the_provider_did_not_respond_in_time") + "\n" + AppText.text("ui.retrying_in") + "2 s", screen.status());
        final String log = PlaybackLog.shared(activity).ndjson();
        // Both HTTP statuses and at least one reconnect_scheduled event must reach the log.
        assertTrue(log.contains("\"http_status\":403") && log.contains("\"http_status\":404") && log.contains("\"event\":\"reconnect_scheduled\""));
    }

    @Test public void aReplacedSessionRefusesTheOldSource() throws Exception {
        // begin() opens a connection session and returns its id, and the source below is bound to
        // that id.
        final long old = StreamConnections.SHARED.begin();
        final GuardedStreamSource source = new GuardedStreamSource(new VpnDataSource(new DefaultHttpDataSource.Factory().createDataSource(), () -> true),
                StreamConnections.SHARED, old, null);
        source.open(new DataSpec(Uri.parse(provider("/movie.wav"))));
        // A second begin() replaces the session the source belongs to, so its next read has to
        // throw InterruptedIOException.
        StreamConnections.SHARED.begin();
        try {
            source.read(new byte[100], 0, 100);
            fail("read after replace");
        } catch (InterruptedIOException expected) {
            source.close();
        }
    }

    @Test public void aSourceThePlayerCannotOpenShowsWhyOnItsStatusLine() throws Exception {
        // No media source for HLS in this build: the player stays with the reason, and BACK leaves.
        screen.play("hls", "balanced", new Channel("9", "Apple BipBop", "Apple Test", "", provider("/live.m3u8"), "live"));
        assertTrue(screen.showing());
        assertEquals(AppText.text("ui.could_not_play_source"), screen.status());
        assertNull(screen.player);
        // Runs the looper before BACK so the dialog's pending work has been handled.
        shadowOf(Looper.getMainLooper()).idle();
        press(ShadowDialog.getLatestDialog(), KeyEvent.KEYCODE_BACK);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showing());
    }

    @Test public void aSavedPositionIsOfferedAgain() throws Exception {
        final Channel movie = movie("/movie.wav");
        screen.play("resume", "more", movie);
        // >= READY also accepts ENDED, which the fast audio output can reach before the check
        // runs.
        run(() -> screen.player.getPlaybackState() >= Player.STATE_READY);
        screen.player.seekTo(2000);
        // Closing stores the current position, 2000 ms, in the watch history under the key
        // "resume" that was passed to play().
        screen.close();
        assertEquals(2000, WatchHistory.shared(activity).find("resume", movie).position);
        screen.play("resume", "more", movie);
        final AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // 2000 ms is shown as 00:02 in the first item of the offer.
        assertEquals(AppText.text("ui.resume_at") + "00:02", shadowOf(offer).getItems()[0].toString());
        // Choosing that item starts playback at the saved position, so the position is at least
        // 2000 ms.
        shadowOf(offer).clickOnItem(0);
        assertTrue(screen.showing());
        assertTrue(screen.player.getCurrentPosition() >= 2000);
    }
}
