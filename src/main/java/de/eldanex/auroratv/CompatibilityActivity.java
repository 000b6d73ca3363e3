/*
 * Checks at launch whether the device meets the app's requirements and either forwards to
 * MainActivity or shows a full-screen notice with an exit button built in code.
 */
package de.eldanex.auroratv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shows a requirement notice on unsupported devices; otherwise forwards to MainActivity. */
public final class CompatibilityActivity extends Activity {
    /**
     * The base context is wrapped before any resources are looked up, so getString below resolves
     * through the wrapped context.
     */
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(AppLanguage.wrap(base)); }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Fire TV feature flag is only one input; DeviceCompatibility also matches
        // manufacturer and model.
        final boolean fireTv = getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
        if (DeviceCompatibility.isSupported(Build.VERSION.SDK_INT, fireTv, Build.MANUFACTURER, Build.MODEL,
                BuildConfig.FIRE_TV_INTERNAL, BuildConfig.FIRE_TV_MIN_SDK)) {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on the task, and finish
            // removes this activity from the back stack.
            final Intent launch = new Intent(this, MainActivity.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(launch); finish(); return;
        }
        // The unsupported path builds its layout programmatically: a centred vertical column of
        // title, description and button on a dark background.
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setGravity(android.view.Gravity.CENTER);
        root.setPadding(64, 48, 64, 48); root.setBackgroundColor(Color.rgb(20, 20, 22));
        final TextView title = new TextView(this);
        title.setText(getString(R.string.firetv6_internal_requirement)); title.setTextColor(Color.WHITE);
        title.setTextSize(28); title.setGravity(android.view.Gravity.CENTER); root.addView(title);
        final TextView description = new TextView(this);
        description.setText(getString(R.string.firetv6_internal_description)); description.setTextColor(Color.rgb(210, 207, 204));
        description.setTextSize(18); description.setGravity(android.view.Gravity.CENTER); description.setPadding(0, 32, 0, 32);
        root.addView(description);
        final Button exit = new Button(this); exit.setText(AppText.text("ui.exit"));
        // Focus goes to the exit button so a remote's select key can close the notice right away.
        exit.setOnClickListener(view -> finish()); root.addView(exit); setContentView(root); exit.requestFocus();
    }
}
