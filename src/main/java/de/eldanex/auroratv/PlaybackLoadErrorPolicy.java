/*
 * Extends Media3's default load error policy and classifies playback failures into
 * `PlaybackRecovery.Failure` values with user-facing texts. `causeFailure` walks the cause chain,
 * and `getRetryDelayMsFor` uses its result to block retries for recognized failures other than
 * server errors and timeouts. `classify` prefers that cause-based result and falls back to the
 * `PlaybackException` error code. `message` maps the class to localized text.
 */
package de.eldanex.auroratv;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.net.SocketTimeoutException;

import javax.net.ssl.SSLException;

/**
 * Retries recognized load failures only for server errors and timeouts, and maps playback
 * failures to user-facing reasons.
 */
final class PlaybackLoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
    PlaybackLoadErrorPolicy() {
        // Minimum number of retries for a failed loadable.
        super(2);
    }

    /**
     * Returning `C.TIME_UNSET` tells Media3 not to retry this load. A null result means the cause
     * is unrecognized, so the default retry behaviour applies.
     */
    @Override public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo info) {
        PlaybackRecovery.Failure failure = causeFailure(info.exception);
        if (failure != null
                && failure != PlaybackRecovery.Failure.SERVER
                && failure != PlaybackRecovery.Failure.TIMEOUT) return C.TIME_UNSET;
        return super.getRetryDelayMsFor(info);
    }

    /**
     * A match in the cause chain overrides the error code. For example, a 503 response yields
     * SERVER even when the error code points to a network problem.
     */
    static PlaybackRecovery.Failure classify(PlaybackException error) {
        PlaybackRecovery.Failure failure = causeFailure(error);
        if (failure != null) return failure;
        switch (error.errorCode) {
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                return PlaybackRecovery.Failure.NETWORK;
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT:
                return PlaybackRecovery.Failure.TIMEOUT;
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
                return PlaybackRecovery.Failure.DECODER;
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES:
                return PlaybackRecovery.Failure.CODEC;
            default:
                return PlaybackRecovery.Failure.OTHER;
        }
    }

    static PlaybackRecovery.Failure causeFailure(Throwable cause) {
        // The walk stops after 16 levels, which bounds the loop even for very long or circular
        // cause chains.
        for (int depth = 0; cause != null && depth < 16; depth++, cause = cause.getCause()) {
            // A still-open previous connection is classed as OTHER, so `getRetryDelayMsFor` does
            // not retry it.
            if (cause instanceof StreamConnections.ClosePendingException) return PlaybackRecovery.Failure.OTHER;
            if (cause instanceof HttpDataSource.InvalidResponseCodeException)
                return httpFailure(((HttpDataSource.InvalidResponseCodeException) cause).responseCode);
            // TLS failures count as OTHER rather than NETWORK, so they are not retried either.
            if (cause instanceof SSLException) return PlaybackRecovery.Failure.OTHER;
            if (cause instanceof SocketTimeoutException) return PlaybackRecovery.Failure.TIMEOUT;
        }
        return null;
    }

    /**
     * Some examples: 401 gives AUTHENTICATION, 403 FORBIDDEN, 408 TIMEOUT, 500–599 SERVER, and
     * anything else, such as 404 or 410, gives UNAVAILABLE. Only SERVER and TIMEOUT are retried.
     */
    static PlaybackRecovery.Failure httpFailure(int code) {
        if (code == 401) return PlaybackRecovery.Failure.AUTHENTICATION;
        if (code == 403) return PlaybackRecovery.Failure.FORBIDDEN;
        if (code == 408) return PlaybackRecovery.Failure.TIMEOUT;
        return code >= 500 && code <= 599 ? PlaybackRecovery.Failure.SERVER : PlaybackRecovery.Failure.UNAVAILABLE;
    }

    static String message(PlaybackException error) {
        // This check runs before `classify` because `classify` would map the close-pending case to
        // OTHER and produce only the generic text.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof StreamConnections.ClosePendingException) {
                return AppText.text("ui.previous_stream_connection_still_open_please_wait_briefly_and");
            }
        }
        switch (classify(error)) {
            case AUTHENTICATION:
                return AppText.text("playlist.login_expired_or_credentials_invalid_check_playlist_access");
            case FORBIDDEN:
                return AppText.text("ui.the_provider_refused_access_check_your_permissions");
            case UNAVAILABLE:
                return AppText.text("ui.this_source_is_currently_unavailable");
            case CODEC:
                return AppText.text("ui.this_video_format_is_not_supported_by_the_tv");
            case DECODER:
                return AppText.text("ui.the_tv_decoder_could_not_play_this_source");
            // NETWORK reuses the import screen's no-route message text.
            case NETWORK:
                return AppText.text("ui.network_no_network_route_to_the_provider_available");
            case TIMEOUT:
                return AppText.text("ui.the_provider_did_not_respond_in_time");
            case SERVER:
                return AppText.text("ui.the_provider_reported_a_server_error");
            default:
                return AppText.text("ui.could_not_play_source");
        }
    }
}
