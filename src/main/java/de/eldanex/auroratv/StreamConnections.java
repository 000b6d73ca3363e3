/*
 * Keeps stream connections of different sessions from overlapping, where a session is a generation
 * number. begin starts a new generation, which invalidates older requests and wakes their waiters.
 * acquire grants a Lease only while no lease of another generation is open. Every lease must be
 * handed back through closed so that waiters can proceed. All methods synchronize on the instance,
 * which is also the wait/notify monitor. SHARED is the process-wide instance, with a 20-second
 * wait limit.
 */
package de.eldanex.auroratv;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

final class StreamConnections {
    static final StreamConnections SHARED = new StreamConnections(20000);
    private final long timeoutMs;
    private final Set<Lease> active = new HashSet<>();
    private final Map<Long, Integer> waiting = new HashMap<>();
    /**
     * generation is the current session number; ids gives each lease a running number.
     */
    private long generation, ids;

    StreamConnections(long timeoutMs) { this.timeoutMs = timeoutMs; }

    /** Markiert Stream-Anfragen, die vor diesem Wechsel entstanden sind. */
    synchronized long begin() {
        generation++;
        notifyAll();
        return generation;
    }

    /**
     * Ends the given generation only if it is still current, so a stale cancel cannot abort a
     * newer session. Its waiters then leave acquire with the "replaced" error.
     */
    synchronized void cancel(long requestGeneration) {
        if (generation == requestGeneration) {
            generation++;
            notifyAll();
        }
    }

    synchronized boolean current(long requestGeneration) { return generation == requestGeneration; }

    /**
     * True while at least one thread is blocked in acquire for this generation.
     */
    synchronized boolean waiting(long requestGeneration) { return waiting.getOrDefault(requestGeneration, 0) > 0; }

    /** Wartet, bis keine Verbindung einer anderen Sitzung mehr offen ist. */
    synchronized Lease acquire(long requestGeneration) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        // The count is raised before waiting and lowered in finally on every exit path, so the
        // entry disappears when its last waiter leaves.
        waiting.put(requestGeneration, waiting.getOrDefault(requestGeneration, 0) + 1);
        try {
            while (requestGeneration == generation) {
                boolean foreign = false;
                // Leases of the same generation never block each other; a single open lease from
                // any other generation does.
                for (Lease lease : active) if (lease.session != requestGeneration) { foreign = true; break; }
                if (!foreign) {
                    Lease lease = new Lease(requestGeneration, ++ids);
                    active.add(lease);
                    return lease;
                }
                // The deadline is fixed on entry, so wakeups and repeated notifications never
                // extend the total wait beyond timeoutMs.
                long wait = deadline - System.nanoTime();
                if (wait <= 0) throw new ClosePendingException();
                try { TimeUnit.NANOSECONDS.timedWait(this, wait); }
                catch (InterruptedException interrupt) {
                    // Restores the interrupt flag before converting the interruption into an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Stream-Auftrag abgebrochen.");
                }
            }
            // Reached when begin or cancel moved the generation on while this thread was waiting.
            throw new InterruptedIOException("Stream-Auftrag ersetzt.");
        } finally {
            int count = waiting.get(requestGeneration) - 1;
            if (count == 0) waiting.remove(requestGeneration);
            else waiting.put(requestGeneration, count);
        }
    }

    /**
     * Every lease must be returned here, or waiters of other generations block until their
     * timeout. notifyAll makes them check again.
     */
    synchronized void closed(Lease lease) {
        active.remove(lease);
        notifyAll();
    }

    /**
     * session records the generation that acquired the lease. Equality is identity, since equals
     * is not overridden.
     */
    static final class Lease {
        final long session, id;
        Lease(long session, long id) { this.session = session; this.id = id; }
    }

    static final class ClosePendingException extends IOException {
        ClosePendingException() { super(AppText.text("ui.previous_stream_connection_has_not_closed_yet")); }
    }
}
