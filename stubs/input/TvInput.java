package input;

import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.FocusFinder;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TV's input system, which Robolectric does not have: a key injected by the app
 * (Instrumentation.sendKeySync, as the phone remote does) or pressed on the runner's remote goes to
 * the app's focused, topmost window on the main thread. An arrow that no view takes moves the focus,
 * and with nothing focused gives it to the window's default view, as the window's input stage does
 * on the TV. Registered for the tests and the runner in src/test/resources/robolectric.properties;
 * the rest of Robolectric's InputManagerGlobal shadow stays as it is.
 */
@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class TvInput extends ShadowInputManagerGlobal {
    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) {
        if (!(event instanceof KeyEvent)) return false;
        // Delivered on the main thread; the injecting thread does not wait for it here.
        new Handler(Looper.getMainLooper()).post(() -> dispatch((KeyEvent) event));
        return true;
    }

    /** A key, down and up, as the TV's remote gives it (on the main thread). */
    public static void key(int code) {
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) dispatch(new KeyEvent(time, time, action, code, 0));
    }

    private static void dispatch(KeyEvent event) {
        View root = focusedRoot();
        if (root == null) return;
        boolean handled = root.dispatchKeyEvent(event);
        int code = event.getKeyCode();
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (handled || direction == 0 || event.getAction() != KeyEvent.ACTION_DOWN) return;
        View focused = root.findFocus();
        if (focused == null) {
            root.restoreDefaultFocus();
            return;
        }
        View next = FocusFinder.getInstance().findNextFocus((ViewGroup) root, focused, direction);
        if (next != null) next.requestFocus(direction);
    }

    /** The windows shown, bottom to top. */
    public static List<View> roots() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View view = windows.getRootView(name);
            if (view != null && view.isShown()) roots.add(view);
        }
        return roots;
    }

    /** The topmost window, which gets the keys as on the TV. */
    public static View focusedRoot() {
        List<View> roots = roots();
        return roots.isEmpty() ? null : roots.get(roots.size() - 1);
    }
}
