/*
 * For each of four languages, saves the choice, starts the main screen and checks the first
 * button, the layout direction and the setup page. The first button must show the translated
 * live-channels text, and the layout must be right-to-left only for Arabic. The setup page served
 * over HTTP must declare the same lang attribute, and its script must also load. The activity's
 * server is stopped at the end of each round before the next activity starts.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class LanguageTest extends TvTest {
    @Test public void theTvAndTheSetupPageFollowTheChosenLanguage() throws Exception {
        final String english = AppText.text("ui.live_channels");
        for (String language : List.of("de", "tr", "ar", "ru")) {
            assertTrue(AppLanguage.save(RuntimeEnvironment.getApplication(), language));
            final MainActivity activity = startMain();
            final String live = views(activity.getWindow().getDecorView(), android.widget.Button.class).get(0).getText().toString();
            // The English text is read before any language is saved, and each translation must
            // differ from it; the language code serves as the assertion message.
            assertNotEquals(language, english, live);
            assertEquals(language, AppText.text("ui.live_channels"), live);
            assertEquals(language, "ar".equals(language) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR,
                    activity.getWindow().getDecorView().getLayoutDirection());
            // Shows the pairing screen with an empty first argument and a text key; the requests
            // below then reach the activity's server.
            activity.pairing("", "ui.or_use_your_phone_scan_the_qr_code_and");
            final String[] page = new String[1];
            assertEquals(200, http("GET", "/", "", null, page));
            // On failure the message shows the language and the first 80 characters of the page
            // that was served.
            assertTrue(language + page[0].substring(0, 80), page[0].contains("lang=\"" + language + "\""));
            assertEquals(200, http("GET", "/setup.js", "", null, null));
            activity.server.stop();
        }
    }
}
