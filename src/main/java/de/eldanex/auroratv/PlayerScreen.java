/*
 * Runs one full-screen player dialog at a time and drives its lifetime. play checks the VPN and
 * picks a resume position from the account or local history; start then builds the views, and open
 * builds an ExoPlayer whose HTTP sources are wrapped in the VPN gate and a per-open connection
 * session. A one-second tick runs while a player exists: it asks PlaybackProgress about stalls,
 * and every ten seconds it logs a heartbeat and saves a movie position. Player errors and stalls
 * go through retry, which asks PlaybackRecovery for a delay and posts reconnect, and reconnect
 * reopens at position(). vpnChanged posts its work to the main handler because it may be called
 * from any thread.
 */
package de.eldanex.auroratv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.io.IOException;

/**
 * Full-screen player for a live channel, movie or episode: Media3 ExoPlayer on a SurfaceView in a
 * Dialog. Each open takes a new StreamConnections session; its sources pass the VPN gate and the
 * connection gate. Errors and stalls reconnect per PlaybackRecovery. Movies and episodes save
 * their position every 10 s and on stop, and offer to resume. Keys: BACK leaves, play/pause or OK
 * toggles (OK retries after the last retry failed), DPAD_UP marks a freeze in the playback log.
 */
final class PlayerScreen implements Player.Listener {
    /**
     * TICK_MS paces the tick loop. HEARTBEAT_MS is how often tick logs a heartbeat and, once the
     * player has been ready, saves the position without forcing it.
     */
    private static final long TICK_MS = 1000, HEARTBEAT_MS = 10_000;
    private final Activity activity;
    private final VpnMonitor monitor;
    private final MemberSync sync;
    private final PlaybackLog log;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Bytes read by the current player's sources; checked every second while buffering. */
    final PlaybackProgress progress = new PlaybackProgress();
    /**
     * Kept as one Runnable instance so that removeCallbacks(tick) in open and stop cancel the
     * exact callback that was posted; writing this::tick again would create a different object
     * that removeCallbacks does not match.
     */
    private final Runnable tick = this::tick;
    /**
     * position() is read when the callback runs, not when it is scheduled. release removes this
     * callback, so closing or reopening during the wait cancels a pending reconnect.
     */
    private final Runnable reconnect = () -> open(position());
    /**
     * Load errors are logged with their HTTP status, or -1 when the cause chain has none. Dropped
     * frames add up in dropped, which heartbeats and stats report and start resets to 0.
     */
    private final AnalyticsListener analytics = new AnalyticsListener() {
        @Override public void onLoadError(EventTime time, LoadEventInfo info, MediaLoadData data, IOException error, boolean canceled) {
            log.event("load_error", "http_status", http(error));
        }

        @Override public void onDroppedVideoFrames(EventTime time, int frames, long elapsedMs) {
            dropped += frames;
        }
    };
    /**
     * Null before start, after release and after a failed source build. tick, key, save and
     * vpnChanged check it before touching the player.
     */
    ExoPlayer player;
    private Dialog dialog;
    private SurfaceView surface;
    private TextView status;
    private String profile, buffer;
    private Channel channel;
    /**
     * session is the StreamConnections id of the current player. openedAt times the first frame.
     * bufferingSince is -1 except during a rebuffer. heartbeatAt holds the last heartbeat time, on
     * the elapsedRealtime clock.
     */
    private long session, openedAt, bufferingSince = -1, heartbeatAt;
    /**
     * attempt counts retries since the last READY state. rebuffers and dropped are reset only in
     * start, so they keep adding up across reconnects of one playback.
     */
    private int attempt, rebuffers, dropped;
    /**
     * ready turns true on a player's first READY and makes later BUFFERING count as a rebuffer.
     * gaveUp makes OK and the play keys reopen instead of toggling.
     */
    private boolean ready, gaveUp;

    /** sync may be null (no member account). */
    PlayerScreen(Activity activity, VpnMonitor monitor, MemberSync sync) {
        this.activity = activity;
        this.monitor = monitor;
        this.sync = sync;
        log = PlaybackLog.shared(activity);
    }

    /** Plays the channel full screen; buffer is the profile's "fast", "balanced" or "more". */
    void play(String profileId, String buffer, Channel channel) {
        // Closing first saves and ends any previous playback, so one PlayerScreen never holds two
        // players.
        close();
        // refresh comes before allowed so the check sees the current VPN state rather than a stale
        // one.
        monitor.refresh();
        if (!monitor.allowed()) {
            Toast.makeText(activity, AppText.text("player.playback_blocked_please_connect_your_vpn_app_first"), Toast.LENGTH_LONG).show();
            return;
        }
        profile = profileId;
        this.buffer = buffer;
        this.channel = channel;
        // The account's position wins over the local one; 0 from the account means start over.
        long synced = vod() && sync != null ? sync.resume(profileId, channel) : -1;
        WatchHistory.Entry saved = vod() ? WatchHistory.shared(activity).find(profileId, channel) : null;
        // Example: account returns 0 while local history has 90 000 → start at 0. The account has
        // no value (-1) and local has 90 000 → offer to resume at 90 000. The account has 120 000
        // → offer 120 000.
        long position = synced > 0 ? synced : synced < 0 && saved != null ? saved.position : 0;
        if (position <= 0) {
            start(0);
            return;
        }
        // formatElapsedTime takes seconds; for example, 3 723 000 ms becomes 3723 s and is shown
        // as 1:02:03.
        String at = DateUtils.formatElapsedTime(position / 1000);
        // Item 0 resumes at position and item 1 starts at 0. The labels use the synced texts only
        // when the account supplied the position. Cancelling the chooser starts nothing.
        new AlertDialog.Builder(activity).setTitle(channel.name).setItems(new String[]{
                AppText.text(synced > 0 ? "sync.resume_synced_playback_at" : "ui.resume_at") + at,
                AppText.text(synced > 0 ? "sync.start_synced_playback_from_beginning" : "ui.start_from_beginning")},
                (choice, which) -> start(which == 0 ? position : 0)).show();
    }

    /** Call from VpnMonitor's changed callback (any thread): stops the stream when the VPN is gone. */
    void vpnChanged() {
        main.post(() -> {
            if (player == null || monitor.allowed()) return;
            // save must run before release, because it reads the player's position and release
            // sets player to null.
            save(true);
            release();
            show(AppText.text("player.playback_stopped_no_vpn_detected_for_zapfaster_iptv"));
        });
    }

    boolean showing() {
        return dialog != null && dialog.isShowing();
    }

    /** The text on the player's status line, "" when hidden. */
    String status() {
        return status == null ? "" : status.getText().toString();
    }

    /** Stops playback, saves the position and leaves the player. */
    void close() {
        // A local copy is needed because stop sets dialog to null. The dismiss listener then sees
        // dialog != owned and does not run stop a second time.
        Dialog owned = dialog;
        if (owned == null) return;
        stop();
        owned.dismiss();
    }

    private boolean vod() {
        // Any other kind is treated as live: it has no resume, no saved position, and reconnects
        // at 0.
        return "MOVIE".equals(channel.kind) || "SERIES".equals(channel.kind);
    }

    private void start(long position) {
        if (sync != null) sync.started(profile, channel, position, true);
        // open does not reset these counters, so only a new start clears the retry count and the
        // rebuffer and dropped-frame totals.
        attempt = rebuffers = dropped = 0;
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(activity);
        surface.setKeepScreenOn(true);
        root.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        status = new TextView(activity);
        status.setTextColor(Color.WHITE);
        status.setTextSize(18);
        status.setBackgroundColor(0xAA000000);
        // 12 dp converted to pixels; at density 2.0 that gives 24 px, with 12 px vertical padding
        // and 48 px margins.
        int pad = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        status.setPadding(pad, pad / 2, pad, pad / 2);
        FrameLayout.LayoutParams bottom = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        bottom.setMargins(pad * 2, pad * 2, pad * 2, pad * 2);
        root.addView(status, bottom);
        Dialog owned = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        owned.setContentView(root);
        // Only key-down events reach key. Because key returns false for BACK, the dialog's default
        // handling dismisses it.
        owned.setOnKeyListener((value, code, event) -> event.getAction() == KeyEvent.ACTION_DOWN && key(code));
        // BACK dismisses the dialog; the listener runs later, so it checks the dialog is still ours.
        owned.setOnDismissListener(value -> {
            if (dialog == owned) stop();
        });
        // Assigned before show and open, so that the dismiss listener and showing() refer to this
        // dialog.
        dialog = owned;
        owned.show();
        owned.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        try {
            // A RuntimeException here comes from building the player or its media source.
            open(position);
        } catch (RuntimeException error) {
            // No media source for this URL (HLS without its module, say): the player shows why; BACK leaves.
            release();
            show(AppText.text("ui.could_not_play_source"));
        }
    }

    /** Builds a player for a new session; a previous player and its session end first. */
    private void open(long position) {
        // release cancels a pending reconnect and ends the old session before the old player is
        // dropped.
        release();
        ready = gaveUp = false;
        bufferingSince = -1;
        // Every open, reconnects included, takes a fresh session.
        long session = StreamConnections.SHARED.begin();
        this.session = session;
        // Resetting here means stall checks count only bytes read by this player's sources.
        progress.reset();
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true)
                .setTransferListener(new TransferListener() {
                    @Override public void onTransferInitializing(DataSource source, DataSpec spec, boolean network) {}
                    @Override public void onTransferStart(DataSource source, DataSpec spec, boolean network) {}
                    @Override public void onBytesTransferred(DataSource source, DataSpec spec, boolean network, int bytes) {
                        // Transfer callbacks arrive on loading threads, which is why the count
                        // goes through addAndGet.
                        progress.bytes.addAndGet(bytes);
                    }
                    @Override public void onTransferEnd(DataSource source, DataSpec spec, boolean network) {}
                });
        // The session is captured here, so sources of an older player never take a newer one.
        DataSource.Factory sources = () -> new GuardedStreamSource(
                new VpnDataSource(http.createDataSource(), monitor::allowed, monitor::refresh), StreamConnections.SHARED, session, log);
        // Any buffer value other than "fast" or "more" uses the Media3 defaults. The four values
        // are the minimum buffer, the maximum buffer, the buffer needed to start, and the buffer
        // needed after a rebuffer. For example, "fast" starts after 1 s, resumes after 2 s, and
        // keeps 15–30 s.
        boolean fast = "fast".equals(buffer), more = "more".equals(buffer);
        DefaultLoadControl control = new DefaultLoadControl.Builder().setBufferDurationsMs(
                fast ? 15_000 : more ? 60_000 : DefaultLoadControl.DEFAULT_MIN_BUFFER_MS,
                fast ? 30_000 : more ? 120_000 : DefaultLoadControl.DEFAULT_MAX_BUFFER_MS,
                fast ? 1_000 : more ? 5_000 : DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS,
                fast ? 2_000 : more ? 10_000 : DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS).build();
        player = new ExoPlayer.Builder(activity)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(sources).setLoadErrorHandlingPolicy(new PlaybackLoadErrorPolicy()))
                .setLoadControl(control).build();
        player.addListener(this);
        player.addAnalyticsListener(analytics);
        player.setVideoSurfaceView(surface);
        // A position of 0 leaves the start to the media item's default, which is the live edge for
        // live streams.
        if (position > 0) player.setMediaItem(MediaItem.fromUri(channel.url), position);
        else player.setMediaItem(MediaItem.fromUri(channel.url));
        player.prepare();
        player.play();
        // Both use the same start time, so the first heartbeat comes about ten seconds after each
        // open.
        openedAt = heartbeatAt = SystemClock.elapsedRealtime();
        show(AppText.text("ui.loading_channel"));
        // Removing first keeps reconnects from stacking a second tick loop.
        main.removeCallbacks(tick);
        main.postDelayed(tick, TICK_MS);
    }

    /** Where a reconnect starts: the current position for movies and episodes, the live edge otherwise. */
    private long position() {
        return player != null && vod() ? player.getCurrentPosition() : 0;
    }

    private void release() {
        // Order: first cancel the pending reconnect, then end the session so the gate refuses
        // sources that are still running, and only then release the player.
        main.removeCallbacks(reconnect);
        StreamConnections.SHARED.cancel(session);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void stop() {
        main.removeCallbacks(tick);
        save(true);
        release();
        // Clearing dialog makes showing() false and makes the dismiss listener skip stop.
        dialog = null;
    }

    /** Saves a movie's or episode's position locally and, with a member account, to the account. */
    private void save(boolean force) {
        if (player == null || !vod()) return;
        // An unknown duration, such as C.TIME_UNSET, is negative and is clamped to 0.
        long position = player.getCurrentPosition(), duration = Math.max(0, player.getDuration());
        WatchHistory.shared(activity).save(profile, channel, position, duration);
        // force is true on stop, on the end of playback and on VPN loss, and false from the
        // heartbeat.
        if (sync != null) sync.progress(profile, channel, position, duration, player.getPlaybackState() == Player.STATE_ENDED, force);
    }

    private void tick() {
        if (player == null) return;
        long now = SystemClock.elapsedRealtime();
        // check returns "" when there is no stall and a reason otherwise; the fast profile is
        // passed along to it.
        String stall = progress.check(now, player.getPlaybackState() == Player.STATE_BUFFERING, "fast".equals(buffer));
        if (!stall.isEmpty()) {
            log.event("buffering_timeout", "reason", stall, "buffer_ms", player.getTotalBufferedDuration(), "duration_ms", progress.bufferingMs(now));
            retry(PlaybackRecovery.Failure.TIMEOUT, AppText.text("player.playback_has_stalled"));
        }
        // Example: if openedAt was 5 000 ms, the heartbeat fires at the first tick at or after 15
        // 000 ms.
        if (now - heartbeatAt >= HEARTBEAT_MS) {
            heartbeatAt = now;
            log.event("heartbeat", "buffer_ms", player.getTotalBufferedDuration(), "frames_dropped", dropped, "network", network());
            // A stream that never reached READY saves nothing from the heartbeat.
            if (ready) save(false);
        }
        // The loop ends once player is null, because the next tick returns before posting again.
        main.postDelayed(tick, TICK_MS);
    }

    /** Schedules a reconnect by the rule for this failure, or shows that playback gave up. */
    private void retry(PlaybackRecovery.Failure failure, String message) {
        // The player is stopped but kept, so position() can still read where it stopped.
        player.stop();
        progress.reset();
        // The first failure asks for attempt 1. For a network failure, attempts 1, 2 and 3 wait 2
        // 000, 4 000 and 8 000 ms, and attempt 4 gets -1, which means give up.
        long delay = PlaybackRecovery.retryDelayMs(failure, ++attempt);
        if (delay < 0) {
            gaveUp = true;
            show(message + "\n" + AppText.text("ui.loading_failed_ok_to_retry"));
            return;
        }
        log.event("reconnect_scheduled", "attempt", attempt, "duration_ms", delay);
        // Whole seconds via integer division; for example, 4000 ms shows as 4.
        show(message + "\n" + AppText.text("ui.retrying_in") + delay / 1000 + " s");
        main.postDelayed(reconnect, delay);
    }

    private boolean key(int code) {
        if (player == null) return false;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Resetting attempt gives a manual retry the full series of automatic retries
                // again.
                if (gaveUp) {
                    attempt = 0;
                    open(position());
                } else {
                    // PLAY always plays and PAUSE always pauses. OK, ENTER and PLAY_PAUSE toggle,
                    // because && binds tighter than ||.
                    player.setPlayWhenReady(code == KeyEvent.KEYCODE_MEDIA_PLAY || code != KeyEvent.KEYCODE_MEDIA_PAUSE && !player.getPlayWhenReady());
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Only logs a marker with buffer and network state; playback is unchanged.
                log.event("user_freeze_marker", "buffer_ms", player.getTotalBufferedDuration(), "network", network());
                return true;
            default:
                return false;
        }
    }

    @Override public void onPlaybackStateChanged(int state) {
        long now = SystemClock.elapsedRealtime();
        // BUFFERING before the first READY is the initial load and is not counted as a rebuffer.
        if (state == Player.STATE_BUFFERING && ready) {
            bufferingSince = now;
            rebuffers++;
            show(AppText.text("ui.loading"));
        } else if (state == Player.STATE_READY) {
            if (bufferingSince >= 0) log.event("rebuffer_end", "duration_ms", now - bufferingSince, "buffer_ms", player.getTotalBufferedDuration());
            bufferingSince = -1;
            ready = true;
            // Reaching READY restores the full retry budget for later failures.
            attempt = 0;
            // The status line is hidden while playing, and stats are shown while paused.
            show(player.getPlayWhenReady() ? "" : stats());
        } else if (state == Player.STATE_ENDED) {
            save(true);
            show(AppText.text("player.playback_ended"));
        }
    }

    @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // Before READY or after giving up, the loading or failure text stays and is not replaced.
        if (ready && !gaveUp) show(playWhenReady ? "" : stats());
    }

    @Override public void onRenderedFirstFrame() {
        // openedAt is reset by every open, so after a reconnect this measures from the reopen.
        log.event("first_frame", "first_frame_ms", SystemClock.elapsedRealtime() - openedAt);
    }

    @Override public void onPlayerError(PlaybackException error) {
        log.event("player_error", "error_code", error.getErrorCodeName(), "http_status", http(error));
        // classify picks the retry rule; message supplies the text shown above the retry or
        // give-up line.
        retry(PlaybackLoadErrorPolicy.classify(error), PlaybackLoadErrorPolicy.message(error));
    }

    private String stats() {
        // The buffered duration is passed in seconds as a double, for example 12 345 ms as 12.345.
        return AppText.format("ui.s_buffer_1f_s_rebuffers_d_dropped_frames_d", AppText.text(player.getPlayWhenReady() ? "ui.playing" : "ui.paused"),
                player.getTotalBufferedDuration() / 1000.0, rebuffers, dropped);
    }

    private void show(String text) {
        status.setText(text);
        status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The HTTP status in the cause chain, or -1 (dropped by the diagnostics projector). */
    private static int http(Throwable error) {
        // Walks the whole cause chain, so a status wrapped inside a PlaybackException or another
        // IOException is still found.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) return ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
        }
        return -1;
    }

    private String network() {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        Network active = manager.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
        if (capabilities == null) return "offline";
        // Wi-Fi is checked first, so a network with both Wi-Fi and Ethernet transports reports
        // "wifi"; any other transport reports "other".
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
    }
}
