/*
 * Drives the programme-guide features of MainActivity end to end under Robolectric. imported()
 * sends a settings JSON to the activity and waits until importing ends and a new Guide object
 * replaces the old one. Tests then compare guide titles with the hourly titles the local provider
 * serves, and rowsShowTheGuide checks that the TV rows were rebuilt over that same guide. Covered
 * are plain and gzipped sources, edits sent from the phone, a source that stops answering, manual
 * assignment of a guide entry to a channel, and tuning from the guide grid.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EpgTest extends TvTest {
    /**
     * The titles each channel's guide cycles through, one per hour; title() picks among them by
     * UTC hour.
     */
    private static final String NEWS = "Morning Report|Market Update|World Tonight", WEATHER = "Weather Now|Travel Forecast";
    private MainActivity activity;

    /** Imports the sample playlist with these settings and waits until its guide is loaded. */
    private MainActivity imported(JSONObject settings) throws Exception {
        // The activity is started once per test and then reused, so a second import within a test
        // replaces the settings of the same instance.
        if (activity == null) activity = startMain();
        final Guide before = activity.guide;
        activity.receive(settings.put("mode", "xtream").put("server", provider("")).put("username", "demo").put("password", "secret").toString());
        // Waiting for a different Guide instance, not only for importing to turn false, ensures
        // the guide built from these settings has arrived.
        await(() -> !activity.importing && activity.guide != before);
        return activity;
    }

    private Channel live(String name) {
        // Lists the live channels of group "Alle" and matches by exact name; the test fails with
        // that name if no channel has it.
        for (Channel channel : activity.store.select("LIVE", "Alle", Collections.emptySet())) if (channel.name.equals(name)) return channel;
        throw new AssertionError(name);
    }

    /** The stand-in's title for the programme that runs `hours` from now (hourly, cycling through the titles). */
    private static String title(String titles, int hours) {
        final String[] values = titles.split("\\|");
        // Example: with three news titles, a programme one hour from now at UTC hour 15 gives 15 %
        // 3 = 0, the first title.
        return values[ZonedDateTime.now(ZoneOffset.UTC).plusHours(hours).getHour() % values.length];
    }

    /** Waits until the TV rows are built over the current guide; each row shows its channel's current programme. */
    private void rowsShowTheGuide() {
        // Rows are compared only once the window is built over this exact guide and its first row
        // exists; otherwise rows from the previous guide could be read.
        await(() -> activity.window != null && activity.window.guide == activity.guide && activity.window.peek(0) != null);
        for (int index = 0; index < activity.window.source.size(); index++)
            assertEquals(activity.guide.now(activity.window.source.get(index)).title, activity.window.programme(index).title);
    }

    @Test public void plainAndGzippedSourcesGiveTheChannelsTheirProgrammes() throws Exception {
        imported(new JSONObject());
        assertEquals(title(NEWS, 0), activity.guide.now(live("Aurora News")).title);
        // upcoming() at index 1 is the programme after the current one, an hour later.
        assertEquals(title(NEWS, 1), activity.guide.upcoming(live("Aurora News")).get(1).title);
        assertTrue(activity.guide.choices().get(0).label.contains(AppText.text("playlist.provider_playlist_epg")));
        rowsShowTheGuide();
        // With automatic guide data off and only the gzipped file listed, the weather channel's
        // titles must come from that file.
        imported(new JSONObject().put("epgSources", new JSONArray().put(provider("/epg.xml.gz"))).put("epgAuto", false));
        assertEquals(AppText.text("epg.channels_loaded_programme_data_refreshed"), activity.status());
        assertEquals(title(WEATHER, 0), activity.guide.now(live("City Weather")).title);
        assertEquals(title(WEATHER, 1), activity.guide.upcoming(live("City Weather")).get(1).title);
        // Every choice label must contain the source's host between middle dots; the label is used
        // as the assertion message.
        for (Guide.Choice choice : activity.guide.choices()) assertTrue(choice.label, choice.label.contains(" · 127.0.0.1 · "));
        rowsShowTheGuide();
    }

    @Test public void anEditOfTheEpgSettingsOnThePhoneReloadsTheGuide() throws Exception {
        imported(new JSONObject());
        final JSONObject edit = new JSONObject().put("action", "edit").put("id", activity.profiles.activeId());
        Guide before = activity.guide;
        // A copy of edit is sent so that edit itself stays free of epgAuto and can be reused below
        // with a source added.
        activity.receive(new JSONObject(edit.toString()).put("epgAuto", false).toString());
        await(() -> activity.guide != before);
        // With automatic guide data off and no source, the news channel has no current programme
        // and every row shows none.
        assertNull(activity.guide.now(live("Aurora News")));
        await(() -> activity.window != null && activity.window.guide == activity.guide && activity.window.peek(0) != null);
        for (int index = 0; index < activity.window.source.size(); index++) assertNull(activity.window.programme(index));
        await(() -> AppText.text("epg.channels_loaded_no_epg_source_configured_yet").equals(activity.status()));
        final Guide empty = activity.guide;
        activity.receive(edit.put("epgSources", new JSONArray().put(provider("/epg.xml.gz"))).toString());
        await(() -> activity.guide != empty);
        assertEquals(title(NEWS, 0), activity.guide.now(live("Aurora News")).title);
        rowsShowTheGuide();
    }

    @Test public void aSourceThatFailsKeepsTheProgrammesItLoadedBefore() throws Exception {
        // The guide file is fetched once from the provider and written into the media folder, so
        // the test can later delete it to make that source fail.
        final java.net.URLConnection fetched = new java.net.URL(provider("/epg.xml")).openConnection();
        try (java.io.InputStream input = fetched.getInputStream()) { Files.write(media.resolve("guide.xml"), input.readAllBytes()); }
        imported(new JSONObject().put("epgSources", new JSONArray().put(provider("/guide.xml"))).put("epgAuto", false));
        assertEquals(title(NEWS, 0), activity.guide.now(live("Aurora News")).title);
        Files.delete(media.resolve("guide.xml"));
        final Guide before = activity.guide;
        // loadGuide still produces a new Guide although its only source now fails, and that guide
        // keeps the programmes loaded before.
        activity.loadGuide();
        await(() -> activity.guide != before);
        assertEquals(AppText.text("epg.epg_sources_currently_unreachable_previous_programme_data_is_preserved"), activity.status());
        assertEquals(title(NEWS, 0), activity.guide.now(live("Aurora News")).title);
        rowsShowTheGuide();
    }

    @Test public void anAssignmentGivesTheChosenProgrammesAndNullRestoresAutomatic() throws Exception {
        imported(new JSONObject());
        // epg() answers in JSON, as the web page receives it; the channel and choice tokens are
        // taken from those answers, not built here.
        final JSONObject channels = new JSONObject(activity.epg("channels", Map.of("filter", "all")));
        String channel = null;
        for (int index = 0; index < channels.getJSONArray("channels").length(); index++) {
            final JSONObject row = channels.getJSONArray("channels").getJSONObject(index);
            if (row.getString("name").equals("Aurora News")) channel = row.getString("token");
        }
        // Searching for City Weather makes the weather guide entry the first choice offered for
        // the news channel.
        final JSONObject choices = new JSONObject(activity.epg("choices", Map.of("channel", channel, "q", "City Weather")));
        final JSONObject body = new JSONObject().put("profile", channels.getString("profile")).put("channel", channel)
                .put("choice", choices.getJSONArray("choices").getJSONObject(0).getString("token"));
        activity.epgAssign(body.toString());
        final Channel news = live("Aurora News");
        assertTrue(activity.guide.isManual(news));
        assertEquals(title(WEATHER, 0), activity.guide.now(news).title);
        assertEquals(AppText.text("epg.manual_epg_mapping_saved"), activity.status());
        // Guide and status have already changed when epgAssign returns, but the row is rebuilt
        // afterwards, so its title is awaited.
        await(() -> title(WEATHER, 0).equals(row("Aurora News")));
        // A JSON null choice removes the manual assignment, and the automatic mapping returns.
        activity.epgAssign(body.put("choice", JSONObject.NULL).toString());
        assertFalse(activity.guide.isManual(news));
        assertEquals(title(NEWS, 0), activity.guide.now(news).title);
        assertEquals(AppText.text("epg.automatic_epg_mapping_restored"), activity.status());
        await(() -> title(NEWS, 0).equals(row("Aurora News")));
    }

    /** The programme title the TV row of this channel shows, or null while it is not shown. */
    private String row(String name) {
        // Returns null while the rows are not built yet, which lets await keep polling.
        if (activity.window == null || activity.window.peek(0) == null) return null;
        for (int index = 0; index < activity.window.source.size(); index++)
            if (activity.window.source.get(index).name.equals(name) && activity.window.programme(index) != null)
                return activity.window.programme(index).title;
        return null;
    }

    @Test public void okInTheGuideGridTunesTheSelectedChannel() throws Exception {
        provider("");
        // Writes a WAV body as weather.ts, so tuning the weather channel has media to open.
        Files.write(media.resolve("weather.ts"), wav(1));
        imported(new JSONObject());
        press(activity, KeyEvent.KEYCODE_MENU);
        final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The menu entry is found by its translated text, so the index follows whatever order the
        // menu uses.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(AppText.text("epg.programme_data")));
        await(() -> timeline(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        final Dialog grid = ShadowDialog.getLatestDialog();
        assertTrue(timeline(grid.getWindow().getDecorView()).hasFocus());
        // Focus starts on the timeline; one DOWN moves to the next channel, which the assertions
        // expect to be City Weather, and CENTER tunes it and closes the grid.
        press(grid, KeyEvent.KEYCODE_DPAD_DOWN);
        press(grid, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(grid.isShowing());
        assertTrue(activity.player.showing());
        assertEquals(live("City Weather").url, activity.player.player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    /** A remote-control key as the window delivers it: to the focused view, then the window's owner. */
    private static void press(Window.Callback window, int code) {
        // A full press is a down event followed by an up event; the always-true await after them
        // is how the file lets each press take effect before the next step.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        await(() -> true);
    }

    private static TimelineView timeline(View view) {
        // The first TimelineView under the view, or null while the grid has none yet, so await can
        // poll for it.
        final List<TimelineView> found = views(view, TimelineView.class);
        return found.isEmpty() ? null : found.get(0);
    }
}
