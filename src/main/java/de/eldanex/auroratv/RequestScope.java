package de.eldanex.auroratv;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Connections opened while a scope runs belong to it; close() disconnects them and closes its
 * children. The scope is bound to the thread by run(), so open/release need no receiver.
 */
final class RequestScope {
    private static final ThreadLocal<RequestScope> CURRENT = new ThreadLocal<>();
    // close() is called on the main thread; disconnecting may write to the socket, so it runs here.
    private static final Executor CANCELLER = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), task -> {
                Thread thread = new Thread(task, "Aurora-request-cancel");
                thread.setDaemon(true);
                return thread;
            });

    private final RequestScope parent;
    private final Set<RequestScope> children = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<HttpURLConnection> connections = Collections.newSetFromMap(new IdentityHashMap<>());
    private boolean closed;

    RequestScope() {
        this(null, false);
    }

    private RequestScope(RequestScope parent, boolean closed) {
        this.parent = parent;
        this.closed = closed;
    }

    /** A child is closed with its parent; a child of a closed scope starts closed. */
    synchronized RequestScope child() {
        RequestScope child = new RequestScope(this, closed);
        if (!closed) children.add(child);
        return child;
    }

    /** Runs the task with this scope current on the thread, then detaches it from its parent. */
    void run(Runnable task) {
        RequestScope previous = CURRENT.get();
        CURRENT.set(this);
        try {
            task.run();
        } finally {
            if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
            if (parent != null) parent.detach(this);
        }
    }

    /** Idempotent; cancels every open connection of this scope and its children. */
    void close() {
        List<RequestScope> closing;
        List<HttpURLConnection> open;
        synchronized (this) {
            if (closed) return;
            closed = true;
            closing = new ArrayList<>(children);
            open = new ArrayList<>(connections);
            children.clear();
            connections.clear();
        }
        for (RequestScope child : closing) child.close();
        if (parent != null) parent.detach(this);
        for (HttpURLConnection connection : open) CANCELLER.execute(() -> disconnect(connection));
    }

    /** Opens a connection in the thread's current scope; a closed scope refuses and interrupts. */
    static HttpURLConnection open(URL url) throws IOException {
        RequestScope scope = CURRENT.get();
        if (scope != null) {
            synchronized (scope) {
                if (!scope.closed) {
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    scope.connections.add(connection);
                    return connection;
                }
            }
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Anfrage beendet.");
        }
        return (HttpURLConnection) url.openConnection();
    }

    /** Unregisters and disconnects; safe to call twice. */
    static void release(HttpURLConnection connection) {
        if (connection == null) return;
        RequestScope scope = CURRENT.get();
        if (scope != null) {
            synchronized (scope) {
                scope.connections.remove(connection);
            }
        }
        disconnect(connection);
    }

    private synchronized void detach(RequestScope child) {
        children.remove(child);
    }

    private static void disconnect(HttpURLConnection connection) {
        try {
            connection.disconnect();
        } catch (RuntimeException ignored) {
        }
    }
}
