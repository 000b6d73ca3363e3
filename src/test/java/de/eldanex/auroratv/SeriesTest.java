/*
 * Drives the series browser and the movie dialog after an Xtream import, finding dialogs, buttons
 * and lists through the window shown last. season() walks from the series list to one season's
 * episode list. The tests check episode titles for both seasons, playback URLs for an episode and
 * a movie, and the movie's plot. One test drives ProviderRepository with a fetch function that
 * returns built JSON, showing that provider series are matched by the stream ids of their episodes
 * and by year.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class SeriesTest extends TvTest {
    private MainActivity activity;

    private MainActivity imported() throws Exception {
        activity = startMain();
        activity.receive(new JSONObject().put("mode", "xtream").put("server", provider("")).put("username", "demo")
                .put("password", "secret").toString());
        await(() -> !activity.importing && activity.store != null);
        return activity;
    }

    private static View shown() {
        // The tests act on the dialog shown last.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The titles the series browser's list shows, as its rows draw them. */
    private static List<String> titles(ListView list) {
        final List<String> result = new ArrayList<>();
        for (int index = 0; index < list.getCount(); index++)
            result.add(((TextView) ((Object[]) list.getAdapter().getView(index, null, list).getTag())[1]).getText().toString());
        return result;
    }

    private static void click(String label) {
        // Clicks the first button with exactly this text, then calls await once before returning;
        // if no button matches, it fails with the label.
        for (Button button : views(shown(), Button.class)) if (button.getText().toString().equals(label)) { button.performClick(); await(() -> true); return; }
        throw new AssertionError(label);
    }

    /** Opens the series browser, Harbour Lights, and the season; waits for the provider's episode titles. */
    private ListView season(int season, String title) {
        activity.openSeries();
        // The import yields one series, so the list has one row once it is loaded.
        await(() -> views(shown(), ListView.class).get(0).getCount() == 1);
        assertEquals(List.of("Harbour Lights"), titles(views(shown(), ListView.class).get(0)));
        views(shown(), ListView.class).get(0).performItemClick(null, 0, 0);
        final String label = AppText.text("ui.season");
        // Two buttons that start with the season label mean both seasons are listed.
        await(() -> views(shown(), Button.class).stream().filter(button -> button.getText().toString().startsWith(label)).count() == 2);
        click(label + season);
        // Waits until the shown list holds just the one episode title expected for that season.
        await(() -> !views(shown(), ListView.class).isEmpty() && titles(views(shown(), ListView.class).get(0)).equals(List.of(title)));
        return views(shown(), ListView.class).get(0);
    }

    @Test public void seriesSeasonsAndEpisodesComeFromThePlaylistWithTheProvidersTitles() throws Exception {
        imported();
        season(1, "Arrival");
        final Dialog browser = ShadowDialog.getLatestDialog();
        // BACK leaves the episode list and returns to the season buttons, where season 2 is then
        // chosen.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await(() -> views(shown(), Button.class).stream().anyMatch(button -> button.getText().toString().equals(AppText.text("ui.season") + 2)));
        click(AppText.text("ui.season") + 2);
        await(() -> titles(views(shown(), ListView.class).get(0)).equals(List.of("Return")));
    }

    @Test public void providerDetailsMatchByStreamIdAndAnAmbiguousMatchIsLeftOut() throws Exception {
        imported();
        final ChannelStore.Series series = indexed();
        final JSONObject config = activity.profiles.config(activity.profiles.activeId());
        // Two provider series share the name; only the one holding the playlist's episode stream 5001 is that series.
        final ProviderMetadata.Info unique = provided(series, config, "unique", "9001");
        assertEquals("301", unique.id);
        assertEquals("Arrival", unique.episodes.get("5001").title);
        // With other = 5001 both series hold the stream, so no series is chosen and the result is
        // null.
        assertNull(provided(series, config, "ambiguous", "5001"));
        // A year on both sides must agree; a side without one matches by name only.
        final JSONArray index = new JSONArray().put(new JSONObject().put("series_id", 1).put("name", "Harbour Lights (2019)"))
                .put(new JSONObject().put("series_id", 2).put("name", "Harbour Lights")).put(new JSONObject().put("series_id", 3).put("name", "Harbour Lights (2021)"));
        final List<String> ids = new ArrayList<>();
        // For Harbour Lights (2021) the 2019 entry is dropped and the yearless one kept, which
        // gives ids 2 and 3 in index order.
        for (JSONObject item : ProviderMetadata.candidates(index, new SeriesIdentity("Harbour Lights (2021)"))) ids.add(item.getString("series_id"));
        assertEquals(List.of("2", "3"), ids);
    }

    /** The sample's series once the store has grouped both its seasons. */
    private ChannelStore.Series indexed() throws Exception {
        // Seasons may be grouped after the import ends, so the wait also needs two seasons. A
        // checked exception from the store becomes an AssertionError, which the condition is
        // allowed to throw.
        await(() -> {
            try {
                final List<ChannelStore.Series> rows = activity.store.seriesSnapshot("Alle", "", 0, 1).rows;
                return !rows.isEmpty() && activity.store.seasons(rows.get(0).id).size() == 2;
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        });
        return activity.store.seriesSnapshot("Alle", "", 0, 1).rows.get(0);
    }

    /** What a ProviderRepository over this provider answer reports for the series: series 302 holds episode `other`. */
    private ProviderMetadata.Info provided(ChannelStore.Series series, JSONObject config, String profile, String other) throws Exception {
        final JSONArray list = new JSONArray().put(new JSONObject().put("series_id", 301).put("name", "Harbour Lights"))
                .put(new JSONObject().put("series_id", 302).put("name", "Harbour Lights"));
        // Answers each endpoint: the two-series list for action=get_series, and otherwise series
        // info with one episode, 5001 for series_id=301 and other for any other id.
        final ProviderRepository repository = new ProviderRepository(new Vault(activity), profile, config, endpoint -> {
            if (endpoint.endsWith("action=get_series")) return list.toString();
            final String episode = endpoint.endsWith("series_id=301") ? "5001" : other;
            return new JSONObject().put("info", new JSONObject().put("name", "Harbour Lights"))
                    .put("episodes", new JSONObject().put("1", new JSONArray().put(new JSONObject().put("id", episode).put("title", "Arrival")))).toString();
        });
        // result[0] gets the info and result[1] the message. The wait watches the message because
        // the info may be null.
        final Object[] result = new Object[2];
        repository.series(activity.store, series, (info, message) -> { result[0] = info; result[1] = message; });
        await(() -> result[1] != null);
        repository.close();
        // The message must fit the outcome: info saved when info was found, the
        // no-reliable-information text when the info is null.
        assertEquals(AppText.text(result[0] == null ? "ui.no_reliable_provider_information_found_local_episodes_remain_usable" : "provider.info_saved"), result[1]);
        return (ProviderMetadata.Info) result[0];
    }

    @Test public void anEpisodeAndAMoviePlay() throws Exception {
        provider("");
        // Media for the episode and the movie is written before the import; both files hold wav(1)
        // content.
        Files.write(media.resolve("harbour-s01e01.mkv"), wav(1));
        Files.write(media.resolve("quiet-valley.mp4"), wav(1));
        imported();
        season(1, "Arrival").performItemClick(null, 0, 0);
        assertTrue(activity.player.showing());
        // The episode's URL ends in the series path with the import's username and password and
        // stream id 5001.
        assertTrue(activity.player.player.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/series/demo/secret/5001.mkv"));
        // Closed before the movie is opened, so the next checks see the movie's player.
        activity.player.close();
        movie();
        click(AppText.text("player.play"));
        assertTrue(activity.player.showing());
        // The movie's URL follows the same pattern under /movie/ with stream id 2001 and .mp4.
        assertTrue(activity.player.player.getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/movie/demo/secret/2001.mp4"));
    }

    @Test public void theMovieDialogShowsTheProvidersPlot() throws Exception {
        imported();
        movie();
        // The plot arrives from the provider after the dialog opens, so the test waits for it.
        await(() -> views(shown(), TextView.class).stream().anyMatch(text -> text.getText().toString().contains("A shepherd and a lost radio.")));
        assertTrue(views(shown(), TextView.class).stream().anyMatch(text -> text.getText().toString().equals(AppText.text("provider.info_saved"))));
        click(AppText.text("ui.back"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens Movies on the TV and chooses Quiet Valley, which opens its information dialog. */
    private void movie() {
        final View screen = activity.getWindow().getDecorView();
        // Clicks each button labelled with the Movies text.
        for (Button section : views(screen, Button.class)) if (section.getText().toString().equals(AppText.text("catalog.movies"))) section.performClick();
        // Waits until the window holds both movies and its first row has been loaded.
        await(() -> activity.window != null && activity.window.source.size() == 2 && activity.window.peek(0) != null);
        // The channel list is the second ListView on the screen, and the row is clicked at the
        // index it has in window.source.
        final ListView channels = views(screen, ListView.class).get(1);
        for (int index = 0; index < activity.window.source.size(); index++)
            if (activity.window.source.get(index).name.equals("Quiet Valley")) channels.performItemClick(null, index, index);
        await(() -> true);
    }
}
