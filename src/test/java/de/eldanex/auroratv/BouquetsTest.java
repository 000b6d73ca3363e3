package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class BouquetsTest extends TvTest {
    private MainActivity activity;
    private String token;

    private MainActivity imported() throws Exception {
        activity = startMain();
        activity.receive(new JSONObject().put("mode", "xtream").put("server", provider("")).put("username", "demo")
                .put("password", "secret").toString());
        await(() -> !activity.importing);
        activity.pairing("bouquets", "ui.edit_lists_on_your_phone_or_pc_scan_the");
        token = activity.server.token;
        return activity;
    }

    private JSONObject read(String query) throws Exception {
        final String[] reply = new String[1];
        assertEquals(200, http("GET", "/api/bouquets?" + query, token, null, reply));
        return new JSONObject(reply[0]);
    }

    private int change(JSONObject page, String group, JSONObject action) throws Exception {
        action.put("view", page.getString("view")).put("revision", page.getLong("revision")).put("group", group);
        final int code = http("POST", "/api/bouquets", token, action.toString(), null);
        await(() -> true);
        return code;
    }

    private static String id(JSONObject page, String name) throws Exception {
        final JSONArray rows = page.has("channels") ? page.getJSONArray("channels") : page.getJSONArray("items");
        for (int index = 0; index < rows.length(); index++)
            if (rows.getJSONObject(index).getString("name").equals(name)) return rows.getJSONObject(index).getString("id");
        throw new AssertionError(name);
    }

    /** Opens a list on the TV and waits until it shows these channels. */
    private void shows(String group, String... names) {
        final ListView groups = activity.groupList;
        for (int index = 0; index < groups.getCount(); index++)
            if (group.equals(groups.getItemAtPosition(index))) groups.performItemClick(null, index, index);
        await(() -> {
            final List<String> shown = new ArrayList<>();
            for (Channel channel : activity.window == null ? List.<Channel>of() : activity.window.source) shown.add(channel.name);
            return group.equals(activity.group) && shown.equals(List.of(names));
        });
    }

    @Test public void hidingAChannelOnThePhoneRemovesItFromTheTvList() throws Exception {
        imported();
        final JSONObject news = read("group=News");
        assertEquals(200, change(news, "News", new JSONObject().put("action", "visibility").put("id", id(news, "City Weather")).put("hidden", true)));
        shows("News", "Aurora News");
        assertEquals(409, change(news, "News", new JSONObject().put("action", "visibility").put("id", id(news, "Aurora News")).put("hidden", true)));
    }

    @Test public void customListsAndSuggestionsFromThePhoneShowOnTheTv() throws Exception {
        imported();
        JSONObject all = read("group=Alle");
        assertEquals(200, change(all, "Alle", new JSONObject().put("action", "custom_create").put("name", "Evening")));
        all = read("group=Alle");
        final String list = activity.bouquets.findCustom(activity.profiles.activeId(), "Evening");
        assertEquals(200, change(all, "Alle", new JSONObject().put("action", "custom_member").put("target", list).put("id", id(all, "Kids Corner"))));
        shows(list, "Kids Corner");
        final JSONObject smart = read("smart=1");
        assertEquals("Sport", smart.getJSONArray("items").getJSONObject(0).getString("target"));
        assertEquals(200, change(smart, "Alle", new JSONObject().put("action", "smart_accept")
                .put("items", new JSONArray().put(new JSONObject().put("id", id(smart, "Sky Sport News")).put("target", "Sport")))));
        shows(activity.bouquets.findCustom(activity.profiles.activeId(), "Sport"), "Sky Sport News");
    }

    @Test public void theStartListChosenOnTheTvIsUsedOnTheNextStart() throws Exception {
        imported();
        activity.editLists();
        choose(0);
        choose(activity.bouquets.available(activity.profiles.activeId(), activity.store.groups("LIVE")).indexOf("Sport") + 3);
        activity.bouquets.flushForTest();
        final MainActivity next = startMain();
        await(() -> next.store != null);
        assertEquals("Sport", next.group);
    }

    private static void choose(int index) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        await(() -> true);
    }

    @Test public void sectionsAreDetectedAndRanked() {
        assertEquals("Sport", BouquetCategory.detect("DE | Sport HD"));
        assertEquals("Bundesliga", BouquetCategory.detect("Bundesliga & Sport"));
        assertEquals("Cinema", BouquetCategory.detect("Kino"));
        assertTrue(BouquetCategory.rank("Sport") < BouquetCategory.rank("Cinema"));
        assertTrue(BouquetCategory.rank("Cinema") < BouquetCategory.rank("Documentaries"));
        assertFalse(BouquetCategory.PRESETS.contains(BouquetCategory.detect("News")));
    }
}
