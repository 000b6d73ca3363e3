/*
 * Checks playlist import as MainActivity handles it. A config JSON passed to receive() or posted
 * to /api/config starts an import, and each test waits on the importing flag before reading the
 * store. The tests cover the sections and groups an Xtream import yields and the status for 403
 * and 404 failures, which leave the earlier store in place. They also cover a 409 for a second
 * import while one runs, Vault playlist saves from two threads at once, and search with favourites
 * that survive a restart.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PlaylistImportTest extends TvTest {
    /**
     * Xtream config for the provider; only the password varies, and "wrong" is answered with HTTP
     * 403.
     */
    private static JSONObject xtream(String password) throws Exception {
        return new JSONObject().put("mode", "xtream").put("server", provider("")).put("username", "demo")
                .put("password", password).put("name", "Provider");
    }

    @Test public void importThroughReceiveFillsSectionsAndGroups() throws Exception {
        final MainActivity activity = startMain();
        activity.receive(xtream("secret").toString());
        await(() -> !activity.importing);
        // The provider's sample yields these three live groups in this order, plus two movies and
        // two series.
        assertEquals(Arrays.asList("News", "Sport", "Kids"), activity.store.groups("LIVE"));
        assertEquals(2, activity.store.countKind("MOVIE"));
        assertEquals(2, activity.store.countKind("SERIES"));
        assertTrue(activity.profiles.metadata().contains("\"name\":\"Provider\""));
        final List<Channel> news = activity.store.select("LIVE", "News", Collections.emptySet());
        assertEquals("Aurora News", news.get(0).name);
    }

    @Test public void failuresAreDescribedAndKeepThePreviousChannels() throws Exception {
        final MainActivity activity = startMain();
        activity.receive(xtream("secret").toString());
        await(() -> !activity.importing);
        // The programme data loads after an import; its status line is waited out first.
        await(() -> AppText.text("epg.channels_loaded_programme_data_refreshed").equals(activity.status()));
        // Kept so the end of the test can show that failed imports left this very store object in
        // place.
        final ChannelStore before = activity.store;
        activity.receive(xtream("wrong").toString());
        await(() -> !activity.importing);
        assertTrue(activity.status(), activity.status().startsWith("HTTP 403: " + AppText.text("playlist.the_provider_refused_access_check_the_complete_playlist_link")));
        activity.receive(new JSONObject().put("mode", "m3u").put("url", provider("/missing.m3u")).toString());
        await(() -> !activity.importing);
        assertTrue(activity.status(), activity.status().startsWith("HTTP 404: "));
        // Both failures kept the first import's store, with its 9 channels.
        assertTrue(activity.store == before && activity.store.size() == 9);
    }

    @Test public void aSecondImportWhileOneRunsGets409() throws Exception {
        final MainActivity activity = startMain();
        activity.pairing("", "ui.or_use_your_phone_scan_the_qr_code_and");
        // A provider that takes the connection and never answers keeps the first import running.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            // Port 0 picks a free loopback port; nothing calls accept() on this socket, so the
            // connection waits in its backlog of one and the import stays running.
            final String slow = new JSONObject().put("mode", "m3u").put("url", "http://127.0.0.1:" + silent.getLocalPort() + "/list.m3u").toString();
            // 200 means the config was taken and its import began; the next POST arrives while it
            // runs and gets 409.
            assertEquals(200, http("POST", "/api/config", activity.server.token, slow, null));
            assertEquals(409, http("POST", "/api/config", activity.server.token, xtream("secret").toString(), null));
        }
        // Waits for the first import to end, after the try block has closed the silent socket.
        await(() -> !activity.importing);
    }

    @Test public void twoVaultsSavingThePlaylistAtOnceLeaveItReadable() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final CountDownLatch firstStarted = new CountDownLatch(1), secondStarted = new CountDownLatch(1);
        // Holds the second thread's exception, because it cannot be thrown into the test thread.
        final Exception[] failure = {null};
        final Thread second = new Thread(() -> {
            try {
                // The second save begins only after the first save is inside its write.
                firstStarted.await();
                new Vault(context).writePlaylist(writer -> { secondStarted.countDown(); writer.write("#EXTM3U\n#EXTINF:-1,Second\nhttp://127.0.0.1/second.ts\n"); });
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        second.start();
        // The first save waits inside its write for the second one, which must not begin before it ends.
        new Vault(context).writePlaylist(writer -> {
            writer.write("#EXTM3U\n");
            firstStarted.countDown();
            // Waits at most 1 s for the second write to begin; if saves run one after another it
            // cannot begin, so the wait times out and this write finishes first.
            secondStarted.await(1, TimeUnit.SECONDS);
            writer.write("#EXTINF:-1,First\nhttp://127.0.0.1/first.ts\n");
        });
        second.join();
        assertEquals(null, failure[0]);
        // The second save ran last, so its single channel, Second, is read back, and the file
        // parses after both saves.
        assertEquals("Second", new Vault(context).readPlaylist().channels.get(0).name);
    }

    @Test public void searchAndFavourites() throws Exception {
        final MainActivity activity = startMain();
        activity.addDemo();
        await(() -> !activity.importing);
        // Searching all sections for 16:9 finds exactly the one demo channel with that name.
        final List<Channel> found = activity.store.search("ALL", "Alle", activity.favorites, "16:9");
        assertEquals(Collections.singletonList("Apple BipBop 16:9"), Arrays.asList(found.get(0).name));
        activity.toggleFavorite(found.get(0));
        // The toggle is saved to a per-profile file, and waiting for it ensures the restart below
        // can read it.
        final java.io.File stored = new java.io.File(activity.getFilesDir(), "favorites-" + activity.profiles.activeId() + ".enc");
        await(stored::exists);
        final MainActivity restarted = startMain();
        await(() -> restarted.store != null);
        // The restarted activity loads the stored favourite, so its Favoriten selection holds one
        // channel.
        assertEquals(1, restarted.store.select("ALL", "Favoriten", restarted.favorites).size());
    }
}
