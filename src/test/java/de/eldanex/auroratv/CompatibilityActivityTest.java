/*
 * Checks the start-up gate activity under Robolectric in two cases. When the package manager
 * reports a particular system feature, the activity forwards to MainActivity and finishes itself.
 * When only a different manufacturer and model are set, it stays open and shows a notice with the
 * requirement text and an exit button.
 */
package de.eldanex.auroratv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class CompatibilityActivityTest {
    @Test public void fireTvGoesOnToTheMainScreen() {
        // The feature is declared on the shadow package manager before the activity is built,
        // because setup() runs onCreate, where the check happens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        CompatibilityActivity activity = Robolectric.buildActivity(CompatibilityActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The forwarding intent must carry FLAG_ACTIVITY_SINGLE_TOP; masking the bit lets the test
        // pass whatever other flags are also set.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test public void otherDevicesSeeTheRequirementAndCanExit() {
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Chromecast");
        CompatibilityActivity activity = Robolectric.buildActivity(CompatibilityActivity.class).setup().get();
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // The notice is read by position: child 0 of the content root is the notice group, and
        // inside it child 0 holds the requirement text and child 2 the exit button. Reordering
        // that layout breaks these casts.
        ViewGroup notice = (ViewGroup) root.getChildAt(0);
        assertEquals(activity.getString(R.string.firetv6_internal_requirement), ((TextView) notice.getChildAt(0)).getText().toString());
        Button exit = (Button) notice.getChildAt(2);
        assertEquals(AppText.text("ui.exit"), exit.getText().toString());
        exit.performClick();
        assertTrue(activity.isFinishing());
        // Exit only finishes the activity and starts nothing else.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
