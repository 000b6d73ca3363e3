package de.eldanex.auroratv;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks whether a live stream is still consuming media or filling the decoder
 * buffer.
 */
final class PlaybackProgress {
    /**
     * Cumulative byte count; check compares it with the value seen at its previous call.
     */
    final AtomicLong bytes = new AtomicLong();
    private long seen;
    private long lastProgressAt;
    private long startedAt = -1;

    void reset() {
        startedAt = -1;
        // Snapshots the counter so bytes that arrive between episodes do not count as progress.
        seen = bytes.get();
    }

    /** Elapsed time without new bytes; zero while no buffering episode is tracked. */
    long idleMs(long now) {
        return startedAt < 0 ? 0 : Math.max(0, now - lastProgressAt);
    }

    /** Wall-clock duration since the current buffering episode began. */
    long bufferingMs(long now) {
        return startedAt < 0 ? 0 : Math.max(0, now - startedAt);
    }

    /** Returns a short reason for an indefinite playback stall. */
    String check(long now, boolean buffering, boolean lowLatency) {
        long total = bytes.get();
        if (!buffering) {
            reset();
            return "";
        }
        if (startedAt < 0) {
            startedAt = now;
            lastProgressAt = now;
            seen = total;
            return "";
        }
        if (total != seen) {
            seen = total;
            lastProgressAt = now;
        }
        // Report a stall when no bytes arrive for too long, or when buffering
        // lasts too long overall.
        if (idleMs(now) >= (lowLatency ? 8_000 : 15_000)) return "no_load_progress";
        if (bufferingMs(now) >= 45_000) return "no_playable_progress";
        return "";
    }
}
