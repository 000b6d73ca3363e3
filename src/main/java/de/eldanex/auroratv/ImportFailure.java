/*
 * Turns an exception from an import step, together with the step's name, into one localized
 * message through AppText. A failed "Speichern" step always gets a fixed storage message, whatever
 * the exception. Otherwise `describe` walks the cause chain and returns on the first known cause
 * type. A `Playlist.SourceException` carries a reason string, which `sourceReason` translates. If
 * nothing matches, the message names the step and the exception's simple class name.
 */
package de.eldanex.auroratv;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/** Turns raw import failures into concise, actionable diagnostics. */
final class ImportFailure {
    static String describe(Exception exception, String operation) {
        if ("Speichern".equals(operation))
            return AppText.text("ui.storage_could_not_save_channels_encrypted_on_this_tv");
        // Each cause is checked against every type before moving inward, so an outer wrapper that
        // matches wins over a deeper cause.
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof Playlist.SourceException) {
                return sourceReason(((Playlist.SourceException) cause).safeReason);
            }
            if (cause instanceof UnknownHostException) {
                return AppText.text("ui.dns_the_tv_could_not_resolve_the_server_name");
            }
            if (cause instanceof SocketTimeoutException) {
                return AppText.text("ui.timeout_the_provider_responds_too_slowly_or_sends_no");
            }
            if (cause instanceof SSLException) {
                return AppText.text("ui.tls_the_tv_rejected_the_https_connection_or_server");
            }
            if (cause instanceof ConnectException) {
                return AppText.text("ui.connection_the_tv_cannot_reach_the_server_or_port");
            }
            if (cause instanceof NoRouteToHostException) {
                return AppText.text("ui.network_no_network_route_to_the_provider_available");
            }
        }
        // This is reached only when no cause in the chain matched a known type.
        if ("Playlist lesen".equals(operation)) {
            return AppText.text("ui.format_the_response_contains_no_readable_m3u_channel_list");
        }
        // The fallback is the translated prefix, the translated step name, a closing quote and the
        // simple class name, e.g. "… (IOException).".
        return AppText.text("ui.import_error_during_step")
                + AppText.text(operation)
                + "“ ("
                + exception.getClass().getSimpleName()
                + ").";
    }

    private static String sourceReason(String reason) {
        // A result that differs from the input is taken as a real translation and returned
        // unchanged.
        String translated = AppText.text(reason);
        if (!translated.equals(reason)) return translated;
        // Keep the HTTP status prefix and translate only the text after it.
        if (reason.startsWith("HTTP ")) {
            int separator = reason.indexOf(": ");
            if (separator > 0) {
                // For "HTTP 404: Not Found" the separator is at 8 and the text starts at 10, so
                // "HTTP 404: " is kept and only "Not Found" goes through AppText.
                int text = separator + 2;
                return reason.substring(0, text) + AppText.text(reason.substring(text));
            }
        } else if (reason.startsWith("DATEIGRÖSSE")) {
            return AppText.text("ui.the_source_exceeds_the_allowed_file_size");
        } else if (reason.startsWith("GESAMTZEIT") || reason.startsWith("ZEITLIMIT")) {
            return AppText.text("ui.the_download_exceeded_the_time_limit");
        } else if (reason.startsWith("WEITERLEITUNG")) {
            return AppText.text("ui.unsafe_or_invalid_provider_redirect");
        } else if (reason.startsWith("METADATEN")) {
            return AppText.text("ui.external_metadata_api_disabled");
        }
        // This is reached by an "HTTP " reason without ": " or by an unknown prefix, and it
        // returns the untranslated reason.
        return translated;
    }
}
