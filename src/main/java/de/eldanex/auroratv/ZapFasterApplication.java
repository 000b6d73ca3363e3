package de.eldanex.auroratv;

import android.app.Application;

/** The app's process: gives AppText its context before any screen or static text needs it. */
public final class ZapFasterApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        AppText.init(this);
    }
}
