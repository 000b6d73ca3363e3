/*
 * Checks the M3U parser and series-name parsing without a provider. Playlist.parse returns
 * channels and the guide URL, or throws SourceException whose safeReason is a text key;
 * SeriesIdentity reads season, episode, year, title and language from a name.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    @Test public void parsesAttributesQuotedCommasAndTheName() throws Exception {
        // Starts with a byte order mark and holds three entries, and the rtmp one is dropped,
        // leaving 2 channels. The comma inside the quoted group-title does not end the attributes,
        // so the name is everything after the next comma, its own comma included. An empty name
        // falls back to tvg-name, and movie/2.mkv is resolved against the playlist URL.
        final Playlist.Result result = Playlist.parse("\uFEFF#EXTM3U x-tvg-url=\"http://epg.example/guide.xml.gz\"\n"
                + "#EXTINF:-1 tvg-id=\"n1\" tvg-logo=\"http://img.example/n.png\" group-title=\"News, Info\",News 24, HD\n"
                + "http://tv.example/live/1.ts\n"
                + "#EXTINF:-1 tvg-name=\"Fallback\" group-title=\"Films\",\n"
                + "movie/2.mkv\n"
                + "#EXTINF:-1,Not http\nrtmp://tv.example/x\n", "http://tv.example/list.m3u");
        final List<Channel> channels = result.channels;
        assertEquals(2, channels.size());
        assertEquals("n1", channels.get(0).id);
        assertEquals("News 24, HD", channels.get(0).name);
        assertEquals("News, Info", channels.get(0).group);
        assertEquals("LIVE", channels.get(0).kind);
        assertEquals("Fallback", channels.get(1).name);
        assertEquals("http://tv.example/movie/2.mkv", channels.get(1).url);
        assertEquals("MOVIE", channels.get(1).kind);
        // The x-tvg-url attribute of the #EXTM3U header becomes the guide URL.
        assertEquals("http://epg.example/guide.xml.gz", result.epgUrl);
    }

    @Test public void refusesWhatIsNoPlaylist() {
        refused("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nlow.m3u8\n", "ui.format_this_url_is_an_hls_stream_not_a");
        refused("<html>nothing</html>\n", "ui.format_the_response_contains_no_readable_m3u_channel_list");
        refused("#EXTM3U\n#EXTINF:-1,Local\n/storage/x.ts\n", "ui.format_no_http_https_channels_found_the_url_must");
        // One character over Playlist.MAX_LINE makes the line too long.
        refused("#EXTM3U\n#EXTINF:-1," + "x".repeat(Playlist.MAX_LINE + 1) + "\nhttp://a.example/1\n",
                "playlist.format_an_individual_playlist_line_is_longer_than_64");
    }

    /**
     * Passes only if parse throws SourceException with exactly this safeReason; a normal return
     * fails with the reason, and any other exception fails as an AssertionError.
     */
    private static void refused(String text, String reason) {
        try {
            Playlist.parse(text, "");
            fail(reason);
        } catch (Playlist.SourceException error) {
            assertEquals(reason, error.safeReason);
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    @Test public void seriesIdentityNeedsAnEpisodeMarker() {
        final SeriesIdentity episode = new SeriesIdentity("DE - Harbour Lights (2021) S02E05");
        assertEquals(2, episode.season);
        assertEquals(5, episode.episode);
        assertEquals(2021, episode.year);
        assertEquals("Harbour Lights", episode.title);
        assertEquals("German", episode.language);
        // The key ignores case and the episode marker, so two names of the same show with
        // different episodes match.
        assertEquals(new SeriesIdentity("harbour lights s01 e01").key(), new SeriesIdentity("Harbour Lights 1x03").key());
        assertTrue(SeriesIdentity.hasEpisode("Staffel 1 Folge 2"));
        // 16:9 and 1920x1080 are number pairs but do not count as episode markers.
        assertFalse(SeriesIdentity.hasEpisode("Apple BipBop 16:9"));
        assertFalse(SeriesIdentity.hasEpisode("Cinema 1920x1080"));
        // So a 16:9 name keeps the LIVE kind rather than being taken for an episode.
        assertEquals("LIVE", new Channel("", "Apple BipBop 16:9", "Apple Test", "", "https://a.example/b.m3u8").kind);
    }
}
