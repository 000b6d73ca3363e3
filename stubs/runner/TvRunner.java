/*
 * Lets outside tools drive the app under Robolectric as a TV would. HTTP handler threads only
 * queue a command and wait up to 60 s for its answer, while the test thread runs the queued
 * commands one by one between ticks and writes the screen files after each one. Each tick advances
 * the main looper by the real time that has passed and notes the latest toast. It then starts any
 * activities and services the app asked for, drops finishing activities and resumes whichever
 * activity is then on top.
 */
package runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import input.TvInput;
import keystore.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the TV itself: runs the app under Robolectric as a Fire TV would. It installs the
 * AndroidKeyStore stand-in, launches CompatibilityActivity as the TV launcher does, keeps the main
 * looper running, takes remote-control keys over HTTP on loopback and, after each one, writes what
 * the TV shows (every window, dialogs included, and a toast while it would show) to screen.png and
 * screen.txt.
 *
 * Started by `mvn -Ptv test` (see README). Control channel, port -Dtv.port (8790):
 *   POST /key/NAME      a key by its KeyEvent name without KEYCODE_ (DPAD_DOWN, DPAD_CENTER, BACK,
 *                       MENU, MEDIA_PLAY_PAUSE, ...), through stubs/input/TvInput; answers with the text dump
 *   POST /text          the body is typed into the focused input field
 *   POST /launch        opens the app from the TV's launcher again, when it was closed
 *   GET  /screen        the text dump; GET /screen.png the picture
 *   POST /stop          ends the runner
 * -Dtv.device=other runs it as a device that is not a Fire TV; -Dtv.out names the output folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvRunner {
    private final BlockingQueue<Runnable> commands = new LinkedBlockingQueue<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final java.util.Map<Class<?>, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    private int serviceStarts;
    private final File out = new File(System.getProperty("tv.out", "target/tv"));
    private volatile boolean running = true;

    @Test public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        // A TV is driven by keys, so its windows are never in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        if ("other".equals(System.getProperty("tv.device"))) {
            ShadowBuild.setManufacturer("Google"); ShadowBuild.setModel("Chromecast");
        } else {
            ShadowBuild.setManufacturer("Amazon"); ShadowBuild.setModel("AFTKA");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature("amazon.hardware.fire_tv", true);
        }
        // The TV's own VPN consent screen, which the runner answers as a user pressing OK.
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        out.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.getInteger("tv.port", 8790)), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            CompletableFuture<byte[]> answer = new CompletableFuture<>();
            commands.add(() -> {
                try {
                    if (path.startsWith("/key/")) key(path.substring(5));
                    else if (path.equals("/text")) type(new String(body, StandardCharsets.UTF_8));
                    else if (path.equals("/stop")) running = false;
                    // The launcher resumes a running app; a closed one starts again with its data.
                    else if (path.equals("/launch") && stack.isEmpty()) start(launch());
                    settle(400);
                    answer.complete(path.equals("/screen.png") ? png() : dump().getBytes(StandardCharsets.UTF_8));
                } catch (Throwable e) {
                    answer.completeExceptionally(e);
                }
            });
            byte[] reply;
            int status = 200;
            try {
                reply = answer.get(60, TimeUnit.SECONDS);
            } catch (Exception e) {
                status = 500; reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream stream = exchange.getResponseBody()) { stream.write(reply); }
        });
        server.start();
        start(launch());
        settle(1000);
        write();
        System.out.println("TV running; control on http://127.0.0.1:" + server.getAddress().getPort() + "/ , screens in " + out);
        try {
            while (running) {
                Runnable command = commands.poll(50, TimeUnit.MILLISECONDS);
                if (command != null) { command.run(); write(); }
                tick();
            }
        } finally {
            server.stop(0);
        }
    }

    /** The TV launcher's intent for the app. */
    private static Intent launch() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "de.eldanex.auroratv.CompatibilityActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** The latest toast and until when the TV shows it (2 s, or 3.5 s for a long one). */
    private static int toasts;
    private static String toast;
    private static long toastUntil;

    /** Runs the main looper with its clock kept at real time, and follows started activities. */
    private long last = System.nanoTime();
    private void tick() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
        last = now;
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            toast = ShadowToast.getTextOfLatestToast();
            toastUntil = System.currentTimeMillis() + (ShadowToast.getLatestToast().getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
        }
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            start(next);
        }
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            startService(next);
        }
        ActivityController<? extends Activity> shown = stack.isEmpty() ? null : top();
        for (int index = stack.size() - 1; index >= 0; index--) {
            if (stack.get(index).get().isFinishing()) stack.remove(index).pause().stop().destroy();
        }
        if (!stack.isEmpty() && top() != shown) top().restart().start().resume().visible().topActivityResumed(true);
    }

    private void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    private ActivityController<? extends Activity> top() { return stack.get(stack.size() - 1); }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            for (ActivityController<? extends Activity> controller : stack) {
                // Of the launch flags, only FLAG_ACTIVITY_CLEAR_TOP is looked at, and the kept
                // activity gets onNewIntent. Android instead finishes and recreates it when it has
                // the standard launch mode and FLAG_ACTIVITY_SINGLE_TOP is not set. Android also
                // honours launch modes and tasks, which every other start here ignores by pushing
                // a new instance.
                if (controller.get().getClass() == type && !controller.get().isFinishing()
                        && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    while (top() != controller) stack.remove(stack.size() - 1).pause().stop().destroy();
                    controller.newIntent(intent);
                    return;
                }
            }
            // The old top is stopped before the new activity is even created, whereas Android only
            // pauses it first and stops it once the new one is shown.
            if (!stack.isEmpty()) top().pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            controller.setup();
        } catch (ClassNotFoundException e) {
            if ("com.android.vpndialogs".equals(intent.getComponent().getPackageName()) && !stack.isEmpty()) {
                System.out.println("VPN consent: approved");
                ShadowVpnService.setPrepareResult(null);
                shadowOf(top().get()).receiveResult(intent, Activity.RESULT_OK, null);
            } else {
                System.out.println("Not an activity of this app: " + intent);
            }
        }
    }

    /** Runs a started service of the app, as the TV's system does. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) services.put(type, controller = Robolectric.buildService(type, intent).create());
            // A single start counter is shared by all services and the flags are always 0, whereas
            // Android numbers startId separately for each service.
            controller.withIntent(intent).startCommand(0, ++serviceStarts);
        } catch (ClassNotFoundException e) {
            System.out.println("Not a service of this app: " + intent);
        }
    }

    private void key(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key " + name);
        TvInput.key(code);
    }

    private void type(String text) {
        View root = TvInput.focusedRoot();
        View focused = root == null ? null : root.findFocus();
        if (focused instanceof EditText) ((EditText) focused).append(text);
        else throw new IllegalStateException("no input field has the focus");
    }

    private void write() {
        try {
            Files.write(new File(out, "screen.txt").toPath(), dump().getBytes(StandardCharsets.UTF_8));
            try (FileOutputStream stream = new FileOutputStream(new File(out, "screen.png"))) { stream.write(png()); }
        } catch (Exception e) {
            System.out.println("Could not write the screen: " + e);
        }
    }

    private static byte[] png() {
        List<View> roots = TvInput.roots();
        int width = 960, height = 540;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : roots) {
            if (root.getWidth() == 0 || root.getHeight() == 0) continue;
            boolean dialog = root.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) root.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            canvas.save();
            if (dialog) {
                canvas.drawColor(0x99000000);
                canvas.translate(Math.max(0, (width - root.getWidth()) / 2f), Math.max(0, (height - root.getHeight()) / 2f));
            }
            root.draw(canvas);
            canvas.restore();
        }
        if (toastShown()) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(18);
            float textWidth = Math.min(paint.measureText(toast), width - 80), left = (width - textWidth) / 2f;
            paint.setColor(0xEE333333);
            canvas.drawRect(left - 16, height - 88, left + textWidth + 16, height - 48, paint);
            paint.setColor(Color.WHITE);
            canvas.drawText(toast, left, height - 62, paint);
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    private static String dump() {
        StringBuilder text = new StringBuilder();
        for (View root : TvInput.roots()) {
            text.append("== window ").append(root.getClass().getSimpleName()).append('\n');
            dump(root, 0, text);
        }
        if (toastShown()) text.append("Toast: ").append(toast.replace('\n', ' ')).append('\n');
        return text.length() == 0 ? "(nothing shown)\n" : text.toString();
    }

    private static boolean toastShown() {
        return toast != null && System.currentTimeMillis() < toastUntil;
    }

    private static void dump(View view, int depth, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        String content = view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
        if (view instanceof EditText && content.isEmpty()) content = "hint: " + ((EditText) view).getHint();
        if (!content.isEmpty() || view.isFocused() || view.isSelected() || !(view instanceof ViewGroup)) {
            text.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
            if (view.isFocused()) text.append(" [focused]");
            if (view.isSelected()) text.append(" [selected]");
            if (!content.isEmpty()) text.append(": ").append(content.replace('\n', ' '));
            text.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) dump(group.getChildAt(index), depth + 1, text);
        }
    }
}
