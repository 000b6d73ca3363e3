package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTextTest {
    @Test public void keysResolveUnknownKeysStayAndPluralsPick() {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ui_exit), AppText.text("ui.exit"));
        assertNotEquals("ui.exit", AppText.text("ui.exit"));
        assertEquals("HTTP 500: Fehler", AppText.text("HTTP 500: Fehler"));
        assertNotEquals(AppText.count("count.episodes", 1).replace("1", ""), AppText.count("count.episodes", 2).replace("2", ""));
        assertEquals(AppText.text("ui.all"), AppText.group("Alle"));
        assertEquals("Provider group", AppText.group("Provider group"));
    }
}
