/*
 * Exercises the diagnostics uploader's consent switch, its queue and its upload to a local HTTPS
 * collector. Each test first sets consent through consent(), which waits for the save callback. It
 * then records playback events through the shared PlaybackLog, moves them into the queue with
 * flushForTest and sends them with uploadNowForTest, checking queue counts and the batches the
 * collector received. The uploader is shared by the whole process, so stopCollector switches
 * consent off before stopping the server, and no test inherits another's consent.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import diagnostics.CollectorServer;

/**
 * Diagnostics consent and upload against the collector stand-in at diagnostics.example (127.0.0.2:443).
 * The uploader and the playback log are process-wide, so every test sets consent itself first.
 */
public class DiagnosticsTest extends TvTest {
    private HttpsServer collector;
    private Context context;
    private DiagnosticsUploads uploads;

    @Before public void startCollector() throws Exception {
        // The collector keeps the batches of earlier tests, so each test counts them before
        // uploading and indexes from that count rather than from zero.
        collector = CollectorServer.start(443, "target/sync.p12", "changeit", "127.0.0.2", null);
        context = RuntimeEnvironment.getApplication();
        uploads = DiagnosticsUploads.shared(context);
    }

    @After public void stopCollector() {
        consent(false);
        collector.stop(0);
    }

    /** Sets consent and waits for its callback, which reports whether the choice was saved. */
    private void consent(boolean on) {
        // A one-element array lets the lambda store the result; null means the callback has not
        // run yet, which is the condition await polls on.
        final Boolean[] saved = {null};
        uploads.setEnabled(on, ok -> saved[0] = ok);
        await(() -> saved[0] != null);
        assertTrue(saved[0]);
    }

    @Test public void consentedEventReachesTheCollectorInAValidBatch() throws Exception {
        consent(true);
        final int before = CollectorServer.batches().size();
        PlaybackLog.shared(context).event("connection_opened", "stream_session", 7L, "connection_id", 3L);
        uploads.flushForTest();
        // One recorded event gives one queued item, and uploadNowForTest empties the queue: 1
        // before, 0 after.
        assertEquals(1, uploads.queuedForTest());
        uploads.uploadNowForTest();
        assertEquals(0, uploads.queuedForTest());
        final List<String> batches = CollectorServer.batches();
        assertEquals(before + 1, batches.size());
        // The new batch sits at index before, the first position after the batches earlier tests
        // left behind.
        final JSONObject batch = new JSONObject(batches.get(before));
        assertEquals("diagnostics-1", batch.getString("notice_version"));
        // The connection_opened event, with its session and connection ids, arrives as a single
        // entry of kind connection_open that carries neither id.
        assertEquals("[{\"kind\":\"connection_open\"}]", batch.getJSONArray("events").toString());
        assertEquals(AppText.text("ui.on_technical_report_sent"), uploads.status());
    }

    @Test public void aConsentChangeIsKeptWhenRecordedEventsFillTheBacklog() throws Exception {
        // A clock that holds the worker keeps the recorded events waiting in its 128-task backlog.
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicBoolean hold = new AtomicBoolean();
        // A separate uploader with its own preference and file names leaves the shared one
        // untouched; the clock lambda blocks on the latch once hold is set, which stalls the
        // worker.
        final DiagnosticsUploads busy = new DiagnosticsUploads(context, "diagnostics-busy", "diagnostics-busy.enc",
                new DiagnosticsUploads.HttpsTransport("https://diagnostics.example/v1/diagnostics/batches"), () -> {
                    try {
                        if (hold.get()) release.await();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    return System.currentTimeMillis();
                }, false);
        final Boolean[] saved = {null, null};
        busy.setEnabled(true, ok -> saved[0] = ok);
        await(() -> saved[0] != null);
        hold.set(true);
        // 130 records are more than the 128-task backlog holds, so the consent change that follows
        // arrives while the backlog is full; the test requires that change to be saved anyway.
        for (int index = 0; index < 130; index++) busy.record("first_frame", "first_frame_ms", 1200L);
        busy.setEnabled(false, ok -> saved[1] = ok);
        // Releasing the latch lets the clock return and the worker drain, after which the off
        // callback can report.
        release.countDown();
        await(() -> saved[1] != null);
        assertTrue(saved[1]);
        // Reading with a default of true means the assertion passes only if false was actually
        // written under "enabled".
        assertFalse(context.getSharedPreferences("diagnostics-busy", Context.MODE_PRIVATE).getBoolean("enabled", true));
        busy.close();
    }

    @Test public void withoutConsentNothingIsQueued() throws Exception {
        consent(false);
        PlaybackLog.shared(context).event("connection_opened", "stream_session", 7L, "connection_id", 3L);
        uploads.flushForTest();
        // Without consent the flushed event is not queued, so the count stays 0.
        assertEquals(0, uploads.queuedForTest());
    }

    @Test public void turningOffDropsTheQueue() throws Exception {
        consent(true);
        PlaybackLog.shared(context).event("first_frame", "first_frame_ms", 1200L);
        uploads.flushForTest();
        assertEquals(1, uploads.queuedForTest());
        consent(false);
        // Switching consent off also drops what was already queued (1 becomes 0), not just future
        // events.
        assertEquals(0, uploads.queuedForTest());
    }

    @Test public void eventOutsideTheProjectorsListIsNotSent() throws Exception {
        consent(true);
        final int before = CollectorServer.batches().size();
        PlaybackLog.shared(context).event("connection_wait", "stream_session", 7L);
        // connection_wait yields no entry in the batch. The heartbeat becomes a playback_sample in
        // which 4000 ms of buffer is reported only as the bucket 3_to_8s, and its url is not sent.
        PlaybackLog.shared(context).event("heartbeat", "buffer_ms", 4000L, "url", "http://example.com/live.ts");
        uploads.flushForTest();
        uploads.uploadNowForTest();
        final List<String> batches = CollectorServer.batches();
        assertEquals(before + 1, batches.size());
        final JSONArray events = new JSONObject(batches.get(before)).getJSONArray("events");
        assertEquals("[{\"kind\":\"playback_sample\",\"buffer_bucket\":\"3_to_8s\"}]", events.toString());
    }

    @Test public void statusTextsComeFromTheKeys() {
        consent(false);
        assertEquals(AppText.text("ui.off"), uploads.status());
        // Guards against status returning the raw key: the resolved text must differ from the key
        // string itself.
        assertNotEquals("ui.off", uploads.status());
        // Usage statistics show the same off text as diagnostics.
        assertEquals(AppText.text("ui.off"), UsageStatistics.shared(context).status());
        consent(true);
        assertEquals(AppText.text("ui.on_new_technical_events_will_be_sent"), uploads.status());
    }
}
