/*
 * Checks settings and remote control through MainActivity. choose() picks an item in the latest
 * AlertDialog by its exact text, and remote() posts a key command to /api/remote with the pairing
 * token. The tests switch the language to German and back, drive dialogs, the guide and playback
 * from the phone, and expect the update check to report an edition mismatch.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.Arrays;

public class SettingsTest extends TvTest {
    private static void choose(String label) {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final int index = Arrays.asList(shadowOf(dialog).getItems()).indexOf(label);
        // Using the label as the message shows which item was missing.
        assertTrue(label, index >= 0);
        shadowOf(dialog).clickOnItem(index);
        await(() -> true);
    }

    @Test public void choosingGermanStoresItAndTheScreenTakesGerman() {
        final MainActivity activity = startMain();
        activity.settings();
        // The language entry's text includes the current choice, here system.
        choose(AppText.text("ui.language_769234") + LanguageChoice.title("system"));
        choose(LanguageChoice.title("de"));
        assertEquals("de", AppLanguage.choice(RuntimeEnvironment.getApplication()));
        assertEquals("de", AppText.locale().getLanguage());
        final MainActivity recreated = startMain();
        // A new activity takes the saved language, so its first button reads Live-Sender.
        assertEquals("Live-Sender", views(recreated.getWindow().getDecorView(), android.widget.Button.class).get(0).getText().toString());
        // Saves system again and asserts that it worked, so the language is back to its state
        // before the test.
        assertTrue(AppLanguage.save(RuntimeEnvironment.getApplication(), "system"));
    }

    @Test public void remoteCommandsReachTheOpenWindowMoveTheSelectionAndStartPlayback() throws Exception {
        provider("");
        Files.write(media.resolve("news.ts"), wav(1));
        final MainActivity activity = startMain();
        activity.receive(new JSONObject().put("mode", "xtream").put("server", provider("")).put("username", "demo")
                .put("password", "secret").toString());
        // Waits until the import has ended and the window's first row is loaded, so there is a
        // channel to select.
        await(() -> !activity.importing && activity.window != null && activity.window.peek(0) != null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // Opening phone remote control shows the pairing dialog and sets the token used for the
        // HTTP calls.
        choose(AppText.text("ui.phone_remote_control"));
        final String token = activity.server.token;
        final Dialog pairing = ShadowDialog.getLatestDialog();
        // Back closes the dialog on top, not the app: the pairing, then the first start's two consent questions.
        remote(token, "back");
        assertFalse(pairing.isShowing());
        remote(token, "back");
        remote(token, "back");
        // The menu's second entry (no channel selected): the programme guide.
        for (String command : new String[] {"menu", "down", "ok"}) remote(token, command);
        // The guide counts as open once focus in the latest dialog rests on a TimelineView.
        await(() -> ShadowDialog.getLatestDialog().getWindow().getDecorView().findFocus() instanceof TimelineView);
        final Dialog guide = ShadowDialog.getLatestDialog();
        remote(token, "back");
        assertFalse(guide.isShowing());
        // BACK closed only the guide; the activity keeps running.
        assertFalse(activity.isFinishing());
        // Two moves right select Aurora News, as GET /api/remote then reports.
        for (String command : new String[] {"right", "right"}) remote(token, command);
        final String[] state = new String[1];
        http("GET", "/api/remote", token, null, state);
        assertEquals("Aurora News", new JSONObject(state[0]).getString("selected"));
        remote(token, "ok");
        await(() -> activity.player.showing());
        http("GET", "/api/remote", token, null, state);
        // ok on that selection opens the player, and the remote state then reports the player
        // screen.
        assertEquals("player", new JSONObject(state[0]).getString("screen"));
    }

    /** A key from the phone's /remote page. */
    private static void remote(String token, String command) throws Exception {
        // Each command must get 200, and await is called once before the next one is sent.
        assertEquals(200, http("POST", "/api/remote", token, new JSONObject().put("command", command).toString(), null));
        await(() -> true);
    }

    @Test public void theUpdateCheckReportsTheEditionMismatch() {
        final MainActivity activity = startMain();
        activity.settings();
        choose(AppText.text("ui.app_updates"));
        // The mismatch is reported on the activity's status line.
        await(() -> AppText.text("ui.the_update_channel_does_not_match_the_installed_edition").equals(activity.status()));
    }
}
