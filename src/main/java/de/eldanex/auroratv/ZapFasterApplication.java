package de.eldanex.auroratv;

import android.app.Application;

/** The app's process: gives AppText its context before any screen or static text needs it. */
public final class ZapFasterApplication extends Application {
    private WireGuardController wireGuard;

    @Override public void onCreate() {
        super.onCreate();
        AppText.init(this);
    }

    /** The process's one WireGuard controller, made on first use; callable from any thread. */
    synchronized WireGuardController wireGuard() {
        if (wireGuard == null) wireGuard = new WireGuardController(this);
        return wireGuard;
    }
}
