package de.eldanex.auroratv;

/** The player's reconnect rule: which failures are retried, after how long, and when to give up. */
final class PlaybackRecovery {
    /** Failure classes from PlaybackLoadErrorPolicy.classify. */
    enum Failure { AUTHENTICATION, FORBIDDEN, UNAVAILABLE, CODEC, DECODER, NETWORK, TIMEOUT, SERVER, OTHER }

    private PlaybackRecovery() {}

    /**
     * Delay before the given reconnect attempt (1 for the first), or -1 to give up. Access, format
     * and unknown failures never retry; a decoder failure retries once; network, timeout, server
     * and unavailable retry three times after 2, 4 and 8 s.
     */
    static long retryDelayMs(Failure failure, int attempt) {
        if (attempt < 1) return -1;
        switch (failure) {
            case NETWORK: case TIMEOUT: case SERVER: case UNAVAILABLE:
                return attempt <= 3 ? 2000L << (attempt - 1) : -1;
            case DECODER:
                return attempt == 1 ? 2000L : -1;
            default:
                return -1;
        }
    }
}
